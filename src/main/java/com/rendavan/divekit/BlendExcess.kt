/*
 * Records a blend component that overshoots its target, giving actual and aimed fractions plus a
 * minimum fraction.
 */
package com.rendavan.divekit

/**
 * A component of the blend that ends up over its target.
 */
public data class BlendExcess(
    var component: Component,
    /** The fraction that's there. */
    var current: Double,
    /** The fraction the gas was aiming for. */
    var target: Double,
    var minFraction: Double,
) {
    public enum class Component { oxygen, helium, nitrogen }
}
