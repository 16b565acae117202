/*
 * Renders the bottom action area of the blend steps screen, choosing one button by session state:
 * a completion button when the live session is Done, stage buttons for any other live session,
 * confirm-and-start while confirming, and begin otherwise. Screen state arrives as constructor
 * fields, mostly MutableState holders handed to the button actions, so the confirming flag and the
 * confirmed plan steer the next composition.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rendavan.divekit.BlendPlan

/** 底部按钮:阶段感知 */
class BlendStepsScreenContent(
    private val live: LiveBlendSession?,
    private val library: LibraryStore,
    private val store: BlenderStore,
    private val app: AppSettings,
    private val confirmedPlan: BlendPlan?,
    private val cylinder: BlendCylinder?,
    private val plan: BlendPlan,
    private val finalO2: MutableState<Double>,
    private val finalHe: MutableState<Double>,
    private val doneMsg: MutableState<String?>,
    private val now: MutableState<Long>,
    private val confirming: MutableState<Boolean>,
    private val pressure: MutableState<Double>,
    private val o2: MutableState<Double>,
    private val he: MutableState<Double>,
) {
    @Composable
    operator fun invoke() {
        // Background comes before navigationBarsPadding, so the colour also fills the system
        // bar inset while the buttons sit above it with 16dp side and 8dp vertical padding.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(AppColors.background)
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Order matters: Done is tested before the plain non-null case, or a finished
            // session would still show stage buttons; confirming is read only when there is no
            // live session.
            when {
                live != null && live.phase is LiveBlendSession.Phase.Done -> {
                    BlendWideButton(loc("完成 · 更新气瓶"), AppColors.success) {
                        complete(library, store, app, finalO2, finalHe, doneMsg, live)
                    }
                }

                live != null -> {
                    // Reading now.value during composition ties this scope to that state, so
                    // the stage buttons are redrawn each time now changes.
                    LiveStageButtons(
                        app = app,
                        session = live,
                        nowMillis = now.value,
                        save = {
                            saveCalibration(store, live)
                        },
                    )
                }

                confirming.value -> {
                    // The step number is that of the confirmed plan's first card, or 1 with no
                    // plan or no cards; a first card numbered 3 labels the button with step 3.
                    val first = confirmedPlan?.let { BlendCard.cards(it).firstOrNull() }
                    val step = first?.number ?: 1
                    BlendWideButton(
                        title = locf("确认 · 开始第 %d 步", step),
                        enabled = confirmedPlan != null,
                    ) {
                        startSession(confirmedPlan, store, cylinder, pressure, confirming)
                    }
                }

                else -> {
                    BlendWideButton(loc("开始 · 确认起始")) {
                        beginConfirm(plan, o2, he, pressure, confirming)
                    }
                }
            }
        }
    }
}
