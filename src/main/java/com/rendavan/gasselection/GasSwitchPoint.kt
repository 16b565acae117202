package com.rendavan.gasselection

/** A depth at which to switch to the chosen gas. */
data class GasSwitchPoint(val depth: Double, val choice: GasChoice)
