/*
 * Builds the user-facing text for a gas blending screen: a preview row with a gas pill, a caption
 * and a pressure, and a function that explains a failed BlendSolution and suggests a next step.
 * reason switches on the solution's status and reads only the field that status fills (failure,
 * excess, shortages or reach). It returns an empty string when that field is null or the status is
 * not covered. Pressures and volumes are formatted through AppSettings.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.BlendExcess
import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.BlendSolution
import com.rendavan.divekit.Gas
import com.rendavan.divekit.format

// 一行预览：气体标签、说明文字和压力。
@Composable
private fun PreviewRow(app: AppSettings, gas: Gas, text: String, pressure: Double) {
    FormRow {
        GasPill(gas)
        Spacer(Modifier.width(10.dp))
        // The weight lets the caption take the remaining width, which pushes the pressure to the
        // row's end.
        Text(text, modifier = Modifier.weight(1f))
        Text(app.pressure(pressure))
    }
}

// MARK: - Contextual advice
//
// 说明配不出目标气体的原因，并给出可执行的下一步。
private fun reason(solution: BlendSolution, problem: BlendProblem, app: AppSettings): String {
    // 百分比保留一位小数，整数时不带小数。
    fun pct(d: Double): String {
        // Rounds a fraction to tenths of a percent, e.g. 0.2149 → 214.9 → 215 → 21.5, while 0.21 →
        // 210 → 21.0 becomes "21%".
        val pct = Math.round(d * 1000) / 10.0
        return if (pct == Math.rint(pct)) "${pct.toInt()}%" else "%.1f%%".format(pct)
    }

    return when (solution.status) {
        BlendSolution.Status.equalisation -> {
            val msg = BlendResultSummary.failureText(solution.failure ?: return "", app)
            val drainTo = solution.drainTo
            // The drain hint is added only when a drain pressure exists and draining is switched
            // off; otherwise the bare failure text is returned.
            if (drainTo != null && !problem.allowDrain) {
                "$msg\n${locf("先放气到 %@ 就能配：打开「允许放气」即可。", app.pressure(drainTo))}"
            } else msg
        }
        BlendSolution.Status.cannotDrain -> {
            val x = solution.excess ?: return loc("只往里加气配不出目标气体。")
            val name = when (x.component) {
                BlendExcess.Component.helium -> "He"
                BlendExcess.Component.oxygen -> "O₂"
                else -> "N₂"
            }
            locf("瓶里的 %@ 已有 %@，目标只需要 %@。只往里加气，%@ 比例最低只能到 %d%%。",
                name, app.pressure(x.current), app.pressure(x.target), name,
                Math.round(x.minFraction * 100).toInt())
        }
        // Each short gas gets its own line.
        BlendSolution.Status.shortage -> solution.shortages.joinToString("\n") { s ->
            if (s.missing) {
                locf("没有 %@ 气源。", s.gas.badge)
            } else {
                val base = locf(
                    "%@ 不够：还差约 %@（%@）。",
                    s.gas.badge, app.pressure(s.bar), app.gasVolume(s.liters),
                )
                // Names the supplies whose pressure is not above the booster suction pressure, so
                // the user knows which cylinders are stuck.
                if (s.unusable.isNotEmpty()) {
                    base + "\n" + locf(
                        "%@ 不高于 Booster 最低吸入压力 %@，抽不出气。",
                        s.unusable.joinToString("、") { supplyTitle(it) },
                        app.pressure(s.suction),
                    )
                } else base
            }
        }
        BlendSolution.Status.unreachable -> {
            val r = solution.reach ?: return ""
            val t = r.target
            val o2 = r.o2
            // With no O₂ range, the helium target itself is out of reach, so only the He bounds
            // are reported.
            if (o2 == null) {
                locf(
                    "现有气源（含瓶内余气）的 He 在 %@–%@ 之间，配不出 He %@。",
                    pct(r.he.lowerBound), pct(r.he.upperBound), pct(t.he),
                )
            } else if (t.o2 < o2.lowerBound) {
                locf(
                    "He %@ 时，现有气源（含瓶内余气）最低只能配到 O₂ %@，配不出 O₂ %@。要更低的 O₂，需要提高 He 比例或加纯氮 / 低氧稀释气。",
                    pct(t.he), pct(o2.lowerBound), pct(t.o2),
                )
            } else {
                // Any target not below the lower bound falls here and is reported against the
                // upper bound.
                locf(
                    "He %@ 时，现有气源（含瓶内余气）最高只能配到 O₂ %@，配不出 O₂ %@。需要含氧更高的气源（如纯氧）。",
                    pct(t.he), pct(o2.upperBound), pct(t.o2),
                )
            }
        }
        else -> ""
    }
}
