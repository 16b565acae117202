/*
 * Holds a serializable catalogue of rebreather brands and models, with id lookups and a fuzzy
 * matcher that turns free-text names into brand and model ids. Models link to brands through their
 * brand field, so display names and match keys both resolve the brand via brand(). All comparisons
 * made while matching pass through norm, so case, spaces and punctuation never decide a match.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/**
 * Catalogue of CCR (rebreather) manufacturers and models. Each brand/model has an `id`
 * that identifies it; models refer to their brand by that id.
 *
 * `version`, `updated` and `notes` are optional in the JSON; `brands` and `models` are required.
 */
@Serializable
data class CCRCatalog(
    var version: Int = 1,
    var updated: String? = null,
    var notes: String? = null,
    var brands: List<CCRBrand>,
    var models: List<CCRModel>,
) {
    /**
     * A null id returns null without searching; if ids repeat, the first entry in list order wins.
     */
    fun brand(id: String?): CCRBrand? = id?.let { k -> brands.firstOrNull { it.id == k } }

    fun model(id: String?): CCRModel? = id?.let { k -> models.firstOrNull { it.id == k } }

    /**
     * Compares the raw brand id exactly, without norm, unlike match.
     */
    fun models(of: String): List<CCRModel> = models.filter { it.brand == of }

    /** Full display name for a model, e.g. "Poseidon MK10" for brand Poseidon + model "MK10". */
    fun displayName(m: CCRModel): String {
        val b = brand(m.brand) ?: return m.model
        // Avoids doubling the brand: brand "Poseidon" with model "Poseidon MK10" normalises to
        // "poseidonmk10", which starts with "poseidon", so the model name is returned unchanged.
        return if (norm(m.model).startsWith(norm(b.name))) m.model else "${b.name} ${m.model}"
    }

    /**
     * Guess a rebreather from a free-text name. Keys tried (all via [norm]): each model's model
     * name and id, and "brand name + model" / "brand id + model" joins.
     *
     * 1) A model whose key equals the normalised name exactly; several ⇒ ambiguous ⇒ null.
     * 2) Otherwise the models with a key (at least 3 chars) contained in the name, keeping those
     *    whose longest such key is the longest overall. One ⇒ that model; several of the same
     *    brand ⇒ that brand only; several brands ⇒ null.
     * 3) Otherwise a brand whose name/id (at least 2 chars) is contained in the name, when exactly
     *    one brand matches ⇒ that brand only.
     *
     * Returns a (brandId, modelId) pair or null.
     */
    fun match(name: String): Pair<String?, String?>? {
        val n = norm(name)
        // Input with no letters or digits, such as " - ", normalises to empty and matches nothing.
        if (n.isEmpty()) return null
        // 1) Exact key match.
        models.filter { m -> n in matchKeys(m) }.let { cands ->
            if (cands.size == 1) return cands[0].brand to cands[0].id
            if (cands.size > 1) return null
        }
        // 2) Most-specific substring match: models sharing the longest contained key.
        var best = mutableListOf<CCRModel>()
        var bestLen = 0
        for (m in models) {
            // For n = "poseidonmk15se", the key "poseidonmk15" (12 chars) outranks another model's
            // "mk15" (4 chars), so the more specific model wins.
            val len = matchKeys(m).filter { it.length >= 3 && it in n }.maxOfOrNull { it.length } ?: 0
            if (len > 0) {
                if (len > bestLen) {
                    best = mutableListOf(m)
                    bestLen = len
                } else if (len == bestLen) {
                    best.add(m)
                }
            }
        }
        if (best.size == 1) return best[0].brand to best[0].id
        if (best.size > 1) {
            val brandIds = best.map { it.brand }.toSet()
            // Ties within one brand give the brand id with a null model.
            return if (brandIds.size == 1) brandIds.first() to null else null
        }
        // 3) Brand fallback: exactly one brand name/id matches ⇒ brand only (model unknown).
        brands.filter { b -> listOf(b.name, b.id).any { k -> norm(k).let { it.length >= 2 && it in n } } }
            .let { if (it.size == 1) return it[0].id to null }
        return null
    }

    /** Every key that could identify this model, lightly normalised. */
    private fun matchKeys(m: CCRModel): List<String> = buildList {
        add(norm(m.model))
        add(norm(m.id))
        // Brand-joined keys are added only when the model's brand id resolves.
        brand(m.brand)?.let { b ->
            add(norm(b.name) + norm(m.model)) // "poseidon" + "mk15" -> "poseidonmk15"
            add(norm(b.id) + norm(m.model))
        }
    }

    companion object {
        /** Canonical empty catalogue. */
        val empty = CCRCatalog(brands = emptyList(), models = emptyList())
        fun decode(text: String): CCRCatalog = diveJson.decodeFromString(serializer(), text)

        /** Lowercase + alphanumerics only, so matching is robust to case / spaces / dashes. */
        fun norm(s: String): String = buildString {
            // isLetterOrDigit keeps Unicode letters too, so "MK-10 Pro" becomes "mk10pro".
            for (c in s.lowercase()) if (c.isLetterOrDigit()) append(c)
        }
    }
}

/*
 * Fills a dive profile's closed-circuit rebreather fields from a catalog model, and runs a
 * one-time migration that marks CC profiles as checked and infers their brand and model from the
 * profile name.
 */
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
        oxygen = oxygen?.copy(waterVolume = volume)
            ?: Tank(name = oxygenName, o2 = 100.0, waterVolume = volume, workingPressure = 200.0)
    }
    m.dilL?.let { l ->
        val volume = InputRange.clamp(l, InputRange.tankVolume)
        diluent = diluent?.copy(waterVolume = volume)
            ?: Tank(name = diluentName, o2 = 21.0, waterVolume = volume, workingPressure = 200.0)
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
