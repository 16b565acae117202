/*
 * Serializable CCR model record whose computed properties default a missing custom flag to false,
 * build an asset name from the id, and read setpoints by position from the optional sp list.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
data class CCRModel(
    var id: String,
    var brand: String,
    var model: String,
    var type: CCRType,
    var mount: CCRMount,
    var status: CCRStatus = CCRStatus.current,
    var sp: List<Double>? = null,
    var o2L: Double? = null,
    var dilL: Double? = null,
    var logo: String? = null,
    var custom: Boolean? = null,
) {
    val isCustom: Boolean
        get() = custom ?: false

    val assetName: String
        get() = "ccr-model-$id"

    val lowSetpoint: Double?
        get() = sp?.getOrNull(0)

    /**
     * Null when sp is null or has fewer than two entries; [0.7, 1.3] gives 1.3.
     */
    val highSetpoint: Double?
        get() {
            val sp = sp ?: return null
            if (sp.size < 2) return null
            return sp[1]
        }

}
