/*
 * Holds the display units, planner defaults and altitude as Compose observable state, loads them
 * once from a single JSON string in SharedPreferences, and writes all three back together on every
 * update. The init block decodes the saved blob, sets an undecodable one aside under its own key,
 * then migrates whatever values result, defaults included. The formatting helpers read the current
 * units on each call, so their output follows the latest update.
 */
package com.rendavan.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PlannerSettings
import com.rendavan.divekit.Tank
import com.rendavan.divekit.UnitPreferences
import com.rendavan.divekit.diveJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * App-wide preferences: display units, planner defaults and altitude, kept as one
 * observable store and persisted as one JSON blob under SharedPreferences.
 *
 * - [update] persists the new values.
 * - On load it migrates older saved settings + keeps the "volume = cubic feet" toggle coherent.
 */
class AppSettings(context: Context) {

    /**
     * The on-disk shape: all three values travel in one string, so a single write covers them, and
     * a required field that an older blob lacks makes decoding fail and take the corrupt-blob
     * path.
     */
    @Serializable
    private data class Stored(
        val units: UnitPreferences,
        val planner: PlannerSettings,
        val altitude: Double,
    )

    /**
     * AppState opens this same "settings" file for its migration flags, so keys written here share
     * one namespace with those.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Defaults apply when nothing is saved or decoding fails; being Compose state, assigning them
     * recomposes every reader.
     */
    var units by mutableStateOf(UnitPreferences.metric)
    var planner by mutableStateOf(PlannerSettings())
    var altitude by mutableStateOf(0.0)

    init {
        val raw = prefs.getString(KEY, null)
        /**
         * runCatching turns any decode exception into null, so a bad blob falls back to defaults
         * instead of crashing at startup.
         */
        val stored = raw?.let { runCatching { diveJson.decodeFromString<Stored>(it) }.getOrNull() }
        // A saved blob that no longer decodes is kept aside instead of being lost.
        if (raw != null && stored == null) {
            // The main key is left untouched until the next update overwrites it with a fresh
            // blob.
            prefs.edit().putString("$KEY.corrupt", raw).apply()
        }
        if (stored != null) {
            units = stored.units
            planner = stored.planner
            altitude = stored.altitude
        }
        // One-time migration of older saved settings: move a stored max gas density,
        // clamped to the supported range, into the density limit and clear the old field.
        planner.maxDensity?.let { saved ->
            planner = planner.copy(maxDensity = null, maxDensityOC = saved.coerceIn(InputRange.densityLimit))
        }
        // Keep "volume = cubic feet" coherent: a cubic-feet volume unit forces the cu-ft
        // in/out toggle, so the gas-volume readouts can never contradict it.
        if (units != units.unifyingVolume()) units = units.unifyingVolume()
    }

    /**
     * Defaults take the current values, so update(altitude = 1500.0) keeps units and planner as
     * they are.
     */
    fun update(
        units: UnitPreferences = this.units,
        planner: PlannerSettings = this.planner,
        altitude: Double = this.altitude,
    ) {
        // State is assigned before the write, so observers see the new values at once even though
        // apply() persists asynchronously.
        this.units = units
        this.planner = planner
        this.altitude = altitude
        val stored = Stored(units, planner, altitude)
        prefs.edit().putString(KEY, diveJson.encodeToString(stored)).apply()
    }

    // MARK: - Unit-helper forwards. Delegate to `units`.
    fun depth(m: Double): String = units.formatDepth(m)
    fun pressure(bar: Double): String = units.formatPressure(bar)
    fun p1(bar: Double): String = units.p1(bar)
    fun p1n(bar: Double): String = units.p1n(bar)
    fun p1d(bar: Double): String = units.p1d(bar)
    fun gasVolume(l: Double): String = units.formatGasVolume(l)
    fun gasAmount(l: Double): String = units.gasAmount(l)
    fun rmv(lpm: Double): String = units.formatRMV(lpm)
    fun tankVolume(t: Tank): String = units.formatTankVolume(t)
    fun weight(kg: Double): String = units.formatWeight(kg)
    fun buoyancy(kg: Double): String = units.formatBuoyancy(kg)
    fun temperature(c: Double): String = units.formatTemperature(c)
    /** Tank spec line: volume · working pressure. */
    fun tankSize(t: Tank): String = "${tankVolume(t)} · ${pressure(t.workingPressure)}"
    /** Tank selector summary: volume · pressure · gas · note, skipping empty parts. */
    fun tankSummary(t: Tank, pressure: Double? = null, plan: Boolean = false): String {
        val gas = if (plan) t.planGasLabel else t.gasLabel
        // The this. prefix reaches the formatter because the parameter named pressure shadows it;
        // a passed pressure overrides the working pressure, and empty parts such as a missing note
        // are dropped, so no " ·  · " appears.
        return listOf(tankVolume(t), this.pressure(pressure ?: t.workingPressure), gas, tankNote(t))
            .filter { it.isNotEmpty() }.joinToString(" · ")
    }
    /**
     * Returns an empty string when there is no note, which tankSummary then filters out.
     */
    fun tankNote(t: Tank): String = if (t.hasNote) loc(t.name) else ""
    /** A tank's display title: its noted name, or its spec / size label. */
    fun tankTitle(t: Tank): String {
        if (t.hasNote) return loc(t.name)
        val spec = t.spec.trim()
        // A blank spec falls back to volume, pressure and material; otherwise the spec text leads,
        // followed by the volume.
        val parts = if (spec.isEmpty()) {
            listOf(tankVolume(t), pressure(t.workingPressure), t.material.title)
        } else {
            listOf(locTokens(spec), tankVolume(t))
        }
        return parts.joinToString(" · ")
    }

    /**
     * The corrupt-blob key is derived from this one as "appSettings.v2.corrupt".
     */
    companion object { private const val KEY = "appSettings.v2" }
}
