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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rendavan.divekit.BlendPlan

/** 底部按钮:阶段感知 */
private class BlendStepsScreenContent(
    private val live: LiveBlendSession?,
    private val library: LibraryStore,
    private val store: BlenderStore,
    private val app: AppSettings,
    private val confirmedPlan: BlendPlan?,
    private val cylinder: BlendCylinder?,
    private val plan: BlendPlan,
    private val finalO2: MutableState<Double>,
    private val finalHe: MutableState<Double>,
    private val updated: MutableState<String?>,
    private val now: MutableState<Long>,
    private val confirming: MutableState<Boolean>,
    private val pressure: MutableState<Double>,
    private val o2: MutableState<Double>,
    private val he: MutableState<Double>,
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C311@15312L823:BlendSteps.kt#cbr536")
        // When the low two bits of $changed equal 0b10 and the composer allows skipping, the whole
        // group is skipped and the previous output stays on screen.
        if (`$changed` and 0b0011 == 0b0010 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    794704452, `$changed`, -1,
                    "com.rendavan.app.BlendStepsScreen.<anonymous> (BlendSteps.kt:311)",
                )
            }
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
                val live0 = live
                // Order matters: Done is tested before the plain non-null case, or a finished
                // session would still show stage buttons; confirming is read only when there is no
                // live session.
                when {
                    live0 != null && live0.phase is LiveBlendSession.Phase.Done -> {
                        BlendWideButton(loc("完成 · 更新气瓶"), AppColors.success) {
                            complete(library, store, app, finalO2, finalHe, updated, live0)
                        }
                    }

                    live0 != null -> {
                        // Reading now.value during composition ties this scope to that state, so
                        // the stage buttons are redrawn each time now changes.
                        val nowV =
                            run {
                                now.value
                            }
                        LiveStageButtons(
                            app = app,
                            s = live0,
                            now = nowV,
                            onCalibrate = {
                                saveCalibration(store, live0)
                            },
                        )
                    }

                    confirming.value -> {
                        // The step number is that of the confirmed plan's first card, or 1 with no
                        // plan or no cards; a first card numbered 3 labels the button with step 3.
                        val first = confirmedPlan?.let { BlendCard.cards(it).firstOrNull() }
                        val step = first?.number ?: 1
                        BlendWideButton(
                            label = locf("确认 · 开始第 %d 步", step),
                            busy = confirmedPlan != null,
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
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
