/*
 * Renders the action controls for a live blend session, choosing them from the session's phase: a
 * start or advance button when ready, a stop button while filling, and a top-up and advance pair
 * once stopped. Every control calls straight into LiveBlendSession. Actions that move to another
 * step or add a top-up are followed by the save callback, while start and stop are not. The hold
 * countdown and the temperature lock are judged against the nowMillis the caller passes in, so
 * they change only when a new time arrives.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the live stage buttons for the current step and phase of a blend session.
@Composable
fun LiveStageButtons(app: AppSettings, session: LiveBlendSession, nowMillis: Long, save: () -> Unit) {
    // Without a current step there is nothing to act on, so nothing is drawn in any phase.
    val current = session.current ?: return
    when (val phase = session.phase) {
        LiveBlendSession.Phase.Ready -> {
            // A full-drain step has no start or stop: its single button moves straight to the next
            // step and then persists the session.
            if (LiveBlendSession.isFullDrain(current)) {
                BlendWideButton(loc("\u653e\u5b8c\u4e86\uff0c\u4e0b\u4e00\u6b65"), AppColors.caution) {
                    session.next()
                    save()
                }
            } else {
                // Drain and fill steps share this button, and only its label and color depend on
                // isDrain.
                BlendWideButton(
                    if (current.isDrain) "\u25b6\ufe0e " + loc("\u5f00\u9600\u653e\u6c14") else "\u25b6\ufe0e " + loc("\u5f00\u59cb\u5145\u6c14"),
                    if (current.isDrain) AppColors.caution else AppColors.success,
                    active = true
                ) { session.start() }
            }
        }
        is LiveBlendSession.Phase.Filling -> {
            // The hold counts only while nowMillis is before its end. For example, with an end of
            // 10000, a time of 9500 gives a hold and a time of 10000 gives null.
            val hold = session.fillHoldEnd()?.takeIf { nowMillis < it }
            // Drain steps never produce a temperature, so only the hold can lock them.
            val temp = if (current.isDrain) null else session.filling(nowMillis)?.state?.gasC
            // Stopping is blocked while the gas is at or above 55 degrees.
            val tooHot = temp != null && temp >= 55.0
            // Being locked only dims the button and ignores plain taps; a long press still reaches
            // session.stop().
            val locked = hold != null || tooHot
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // pointerInput is keyed on locked so the gesture handler restarts whenever the
                // lock changes; without the key, onTap would keep the lock value from the first
                // composition.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(Color.Red.copy(alpha = if (locked) 0.35f else 1f), RoundedCornerShape(12.dp))
                        .pointerInput(locked) {
                            // A long press always stops; a tap stops only when not locked.
                            detectTapGestures(
                                onLongPress = { session.stop() },
                                onTap = { if (!locked) session.stop() },
                            )
                        }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (current.isDrain) "\u25a0 " + loc("\u5173\u9600") else "\u25a0 " + loc("\u505c\u6b62\u5145\u6c14"),
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // When both causes apply, the hold caption is shown instead of the temperature
                // caption, and the long-press hint appears for either cause.
                if (locked) {
                    if (hold != null) Caption(loc("\u5012\u8ba1\u65f6\u7ed3\u675f\u540e\u624d\u80fd\u505c\u6b62"))
                    else if (temp != null) Caption(locf("\u6c14\u4f53\u7ea6 %@\uff0c\u964d\u5230 %@ \u4ee5\u4e0b\u624d\u80fd\u505c", app.temperature(temp), app.temperature(55.0)))
                    Caption(loc("\u957f\u6309\u53ef\u5f3a\u5236\u505c\u6b62"))
                }
            }
        }
        is LiveBlendSession.Phase.Stopped -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Calls topUpMore and then saves. It shares the row with the advance button in a 1 to
            // 1.4 width split.
            OutlinedButton(
                onClick = { session.topUpMore(); save() },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                FitText(
                    text = if (current.isDrain) loc("\u518d\u653e\u4e00\u70b9") else loc("\u7ee7\u7eed\u8865\u4e00\u70b9"),
                    color = AppColors.accent,
                    fontSize = 15f,
                    minFontSize = 9f,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // With no upcoming step the button shows the finish label. Otherwise it names the
            // upcoming card number and the gas verb, or a drain label when the step has no gas.
            val upcoming = session.upcoming
            val upcomingTitle = if (upcoming == null) {
                loc("\u5b8c\u6210")
            } else {
                // Only cards numbered above zero are grouped, so card 0 steps never get a position
                // suffix.
                val sameCardSteps = session.steps.filter { it.card == upcoming.card && upcoming.card > 0 }
                val baseTitle = locf("\u5f00\u59cb\u7b2c %d \u6b65 \u00b7 %@", upcoming.card, upcoming.gas?.let { BlendText.verb(it) } ?: loc("\u653e\u6c14"))
                // Several steps share this card: show the position within them after the card number.
                val title = if (sameCardSteps.size > 1)
                    // For example, if the upcoming step is the second of three steps on card 4,
                    // the first standalone 4 in the title becomes "4 (2/3)". The word boundaries
                    // keep a 4 inside 14 from matching.
                    baseTitle.replaceFirst(Regex("\\b${upcoming.card}\\b"), "${upcoming.card} (${sameCardSteps.indexOf(upcoming) + 1}/${sameCardSteps.size})")
                else baseTitle
                "\u25b6\ufe0e $title"
            }
            // The button color marks the last step; a tap advances and then saves.
            Box(Modifier.weight(1.4f)) {
                BlendWideButton(
                    upcomingTitle,
                    if (session.isLast) AppColors.accent else AppColors.success,
                ) { session.next(); save() }
            }
        }
        // A finished session needs no controls.
        LiveBlendSession.Phase.Done -> Unit
    }
}
