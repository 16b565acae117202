/*
 * Lists the rebreather control types, each with a display title and a flag for electronic
 * setpoints.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
enum class CCRType {
    eCCR,
    mCCR,
    hybrid;

    val title: String get() = when (this) {
        eCCR -> "eCCR"
        mCCR -> "mCCR"
        hybrid -> "Hybrid"
    }

    /** Whether this CCR type uses electrically controlled setpoints */
    val hasElectronicSetpoints: Boolean get() = this != mCCR
}
