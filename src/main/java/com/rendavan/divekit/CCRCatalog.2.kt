/*
 * Fills a dive profile's closed-circuit rebreather fields from a catalog model, and runs a
 * one-time migration that marks CC profiles as checked and infers their brand and model from the
 * profile name.
 */
package com.rendavan.divekit

/**
 * Applies a catalog model to this profile: brand, id, type, mount, clamped
 * setpoints (electronic types only) and clamped tank volumes. Missing tanks
 * are created with the given names.
 */
fun DiveProfile.applyModel(m: CCRModel, oxygenName: String = "O₂", diluentName: String = "Diluent") {
    ccrBrandID = m.brand
    ccrModelID = m.id
    ccrType = m.type
    ccrMount = m.mount
    // Other types leave the profile's setpoints untouched.
    if (m.type.hasElectronicSetpoints) {
        m.lowSetpoint?.let { lowSetpoint = InputRange.clamp(it, InputRange.setpoint) }
        m.highSetpoint?.let { highSetpoint = InputRange.clamp(it, InputRange.setpoint) }
    }
    m.o2L?.let { l ->
        val volume = InputRange.clamp(l, InputRange.tankVolume)
        // An existing tank keeps its name, O₂ fraction and pressure and only gets the clamped
        // volume; a missing one is created at 200.
        oxygen = oxygen?.copy(volume = volume)
            ?: Tank(name = oxygenName, o2 = 100.0, notes = "", volume = volume, pressure = 200.0)
    }
    m.dilL?.let { l ->
        val volume = InputRange.clamp(l, InputRange.tankVolume)
        diluent = diluent?.copy(volume = volume)
            ?: Tank(name = diluentName, o2 = 21.0, notes = "", volume = volume, pressure = 200.0)
    }
}

fun DiveProfile.isManualCCR(): Boolean = ccrType == CCRType.mCCR

/**
 * One-shot migration: CC profiles not yet checked are marked checked, and
 * those without a brand are matched against the catalog by their name.
 * The brand is stored on any match; model id, type and mount only when the
 * matched model exists in the catalog.
 *
 * @param machines Device profiles to migrate (CC ones only — checked).
 * @param catalog Merged catalog.
 * @return Migrated copies (idempotent — a checked profile is skipped).
 */
fun migratingCCRCatalog(machines: List<DiveProfile>, catalog: CCRCatalog): List<DiveProfile> =
    machines.map { dp ->
        var item = dp
        // A null ccrChecked counts as unchecked, so profiles with no flag are migrated once.
        if (item.kind == ProfileKind.cc && item.ccrChecked != true) {
            // The copy is what gets mutated below, leaving the input profile unchanged.
            item = item.copy(ccrChecked = true)
            if (item.ccrBrandID == null) {
                catalog.match(item.name)?.let { (bid, mid) ->
                    item.ccrBrandID = bid
                    val model = catalog.model(mid)
                    // A name that matches only a brand, or a model id absent from the catalog,
                    // sets the brand alone.
                    if (mid != null && model != null) {
                        item.ccrModelID = mid
                        item.ccrType = model.type
                        item.ccrMount = model.mount
                    }
                }
            }
        }
        item
    }
