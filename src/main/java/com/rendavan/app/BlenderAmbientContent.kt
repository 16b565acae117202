/*
 * Renders the ambient temperature row. The settings hold ambientC, and QuantityRow gets three
 * remembered lambdas: display turns the held value into the chosen temperature unit, input turns
 * an entered value back with toCelsius, and setValue writes a value into ambientC through
 * editSettings. display and input are keyed on the unit and setValue on the store instance. The
 * raw value, the unit symbol, the range and the label travel alongside.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.TemperatureUnit
import kotlin.ranges.ClosedFloatingPointRange

internal class BlenderAmbientContent(
    private val settings: BlenderSettings,
    private val unit: TemperatureUnit,
    private val store: BlenderStore,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(
            composer,
            "C758@40883L18,758@40903L20,758@40954L53,758@40835L172:GasBlender.kt#cbr536"
        )
        if (((changed and 0x3) != 2) || (!composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    93199816,
                    changed,
                    0xFFFFFFFF.toInt(),
                    "com.rendavan.app.BlenderSettingsView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GasBlender.kt:758)"
                )
            }
            val label: String = loc("环境温度")
            // The stored value is passed as is; any conversion for showing happens through the
            // display lambda.
            val value: Double = settings.ambientC
            val symbol: String = unit.symbol
            // The three remember groups run in the same order on every composition; remembered
            // values are read back by position, so making one of them conditional would shift
            // which cached lambda each group receives.
            composer.startReplaceGroup(993918888)
            sourceInformation(composer, "CC(remember):GasBlender.kt#9igjgp")
            val displayChanged = composer.changed(this.unit)
            val displayUnit: TemperatureUnit = this.unit
            var rememberedValue = composer.rememberedValue()
            // When the unit changes, composer.changed reports it and the lambda is rebuilt, so
            // display never converts with a stale unit.
            if (displayChanged || rememberedValue === Composer.Empty) {
                rememberedValue = { d: Double -> displayUnit.display(d) }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val display = rememberedValue as (Double) -> Double
            composer.endReplaceGroup()
            composer.startReplaceGroup(993919530)
            sourceInformation(composer, "CC(remember):GasBlender.kt#9igjgp")
            val inputChanged = composer.changed(this.unit)
            val inputUnit: TemperatureUnit = this.unit
            var rememberedValue2 = composer.rememberedValue()
            // Keyed the same way as display, so after a unit switch both conversions are rebuilt
            // together and always agree on the unit.
            if (inputChanged || rememberedValue2 === Composer.Empty) {
                rememberedValue2 = { d: Double -> inputUnit.toCelsius(d) }
                composer.updateRememberedValue(rememberedValue2)
            }
            @Suppress("UNCHECKED_CAST")
            val input = rememberedValue2 as (Double) -> Double
            composer.endReplaceGroup()
            // The range comes straight from InputRange.ambientC with no unit conversion applied
            // here.
            val range: ClosedFloatingPointRange<Double> = InputRange.ambientC
            composer.startReplaceGroup(993921195)
            sourceInformation(composer, "CC(remember):GasBlender.kt#9igjgp")
            val storeChanged = composer.changedInstance(this.store)
            val store = this.store
            var rememberedValue3 = composer.rememberedValue()
            if (storeChanged || rememberedValue3 === Composer.Empty) {
                // No conversion happens in this lambda: the argument is copied into ambientC
                // unchanged, so the unit is not a key for this cache.
                rememberedValue3 = { d: Double ->
                    store.editSettings { it.copy(ambientC = d) }
                }
                composer.updateRememberedValue(rememberedValue3)
            }
            @Suppress("UNCHECKED_CAST")
            val setValue = rememberedValue3 as (Double) -> Unit
            composer.endReplaceGroup()
            QuantityRow(label, value, symbol, display, input, 0, range, setValue, composer, 0, 32)
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        // Skipped path: the previous row output and all three cached lambdas are kept.
        composer.skipToGroupEnd()
    }
}
