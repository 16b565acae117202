/*
 * Merges user edits into a base catalog: applied builds the merged brand and model lists, and
 * visible then filters that result by hiddenModels, so callers run applied first and pass its
 * output to visible.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/**
 * Edit layer: brand/model overrides and hidden models on top of a base
 * catalog. Edits win on id conflict.
 */
@Serializable
data class CCRCatalogEdits(
    var brands: List<CCRBrand> = emptyList(),
    @Serializable(with = LossyModelListSerializer::class)
    var models: List<CCRModel> = emptyList(),
    var hiddenModels: Set<String> = emptySet(),
) {
    /** Base merged with these edits (edits win on id conflict). */
    fun applied(base: CCRCatalog): CCRCatalog {
        // An edit whose id already exists keeps that entry's position; a new id is appended in
        // edit order, and a later edit with the same id replaces an earlier one.
        val mergedBrands = base.brands.toMutableList()
        for (b in brands) {
            val idx = mergedBrands.indexOfFirst { it.id == b.id }
            if (idx >= 0) mergedBrands[idx] = b else mergedBrands.add(b)
        }
        val mergedModels = base.models.toMutableList()
        for (m in models) {
            val idx = mergedModels.indexOfFirst { it.id == m.id }
            if (idx >= 0) mergedModels[idx] = m else mergedModels.add(m)
        }
        return base.copy(brands = mergedBrands, models = mergedModels)
    }

    /** The merged catalog without the hidden models; the edits themselves keep them. */
    fun visible(merged: CCRCatalog): CCRCatalog =
        merged.copy(models = merged.models.filterNot { hiddenModels.contains(it.id) })
}
