/*
 * Merges legacy saved recipes into a recipe list, skipping invalid or duplicate gases and
 * gathering the ids of starred records as favorites.
 */
package com.rendavan.divekit

import kotlin.math.abs

fun GasRecipes.importLegacy(records: List<BlendRecipeRecord>, into: List<GasRecipe>): LegacyImport {
    val used = into.toMutableList()
    val favorites = mutableSetOf<String>()
    records.forEach {
        if (!it.target.isValid) return@forEach
        val builtIn = builtIns.firstOrNull { recipe -> recipe.sameGas(it.target) }
        if (builtIn != null) { if (it.starred) favorites.add(builtIn.id); return@forEach }
        val pressure = rounded(it.targetPressure * 10) / 10
        // A duplicate needs the same gas and a pressure within 0.5 of the rounded one.
        val existing = used.firstOrNull { recipe -> recipe.sameGas(it.target) && abs((recipe.pressure ?: -1.0) - pressure) < .5 }
        if (existing != null) { if (it.starred) favorites.add(existing.id); return@forEach }
        // Fractions become percentages at one decimal. A pressure of zero or below is stored as
        // null.
        val imported = GasRecipe(id = it.id, o2 = rounded(it.target.o2 * 1000) / 10, he = rounded(it.target.he * 1000) / 10, pressure = pressure.takeIf { value -> value > 0 })
        used.add(imported)
        if (it.starred) favorites.add(imported.id)
    }
    return LegacyImport(used, favorites)
}
