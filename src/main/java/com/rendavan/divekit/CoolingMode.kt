/*
 * How a cylinder is cooled while it is filled, with the outside heat-transfer coefficient that the
 * thermal model uses for it and the coefficient that older cool samples were learned against.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/** Cylinder cooling while filling. Serialized by its case name. */
@Serializable
enum class CoolingMode(
    /** Outside heat-transfer coefficient, W/(m²·K). */
    val hOut: Double,
    /** The coefficient used before cool samples became ratios against [hOut]. */
    val legacyHOut: Double,
) {
    air(8.0, 6.0),
    water(300.0, 150.0),
    fan(25.0, 18.0),
}
