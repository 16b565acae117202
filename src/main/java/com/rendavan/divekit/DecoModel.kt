package com.rendavan.divekit

import kotlinx.serialization.Serializable

/**
 * Bühlmann ZH-L16 variant used for the decompression calculation.
 */
@Serializable
enum class DecoModel {
    /** Bühlmann ZH-L16B. */
    zhl16b,
    /** Bühlmann ZH-L16C. */
    zhl16c;

    /** User-facing name, e.g. "ZHL-16B". */
    val title: String get() = if (this == zhl16b) "ZHL-16B" else "ZHL-16C"

    /** Per-compartment nitrogen "a" coefficient table for this model. */
    internal val n2A: DoubleArray
        get() = if (this == zhl16b) ZHL16C.n2A_B else ZHL16C.n2A
}
