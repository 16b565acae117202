/*
 * Serializable mirror of BlendSupply in which every field is nullable and defaults to null, so
 * data missing any field still decodes.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
internal class BlendSupplySurrogate(
    val id: String? = null, val o2: Double? = null, val he: Double? = null, val kind: String? = null,
    val pressure: Double? = null, val volume: Double? = null,
    val enabled: Boolean? = null, val tankID: String? = null,
    val outletC: Double? = null,
)
