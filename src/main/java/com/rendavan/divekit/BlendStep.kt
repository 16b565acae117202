/*
 * Holds one planned fill step: the component and gas added, the amount added, the pressure
 * reached, the resulting mix and the liters.
 */
package com.rendavan.divekit

/**
 * One step of a planned fill. `mixAfter` is the resulting gas inside the tank.
 */
data class BlendStep(
    val component: Component,
    val gas: Gas,
    val added: Double,
    val resultingPressure: Double,
    val mixAfter: Gas,
    val liters: Double,
    val name: String = "",
    val exceedsSource: Boolean = false,
) {
    enum class Component { helium, oxygen, topGas, premix }
}
