package com.rendavan.divekit

/** User gas recipes and starred entries brought over by a legacy import. */
data class LegacyImport(
    val user: List<GasRecipe>,
    val starred: Set<String>
)
