/*
 * Breathing-loop kinds with uppercase display titles, serialized through ProfileKindSerializer.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable(ProfileKindSerializer::class)
enum class ProfileKind { oc, cc, sc;
    val title: String
        get() = when (this) {
            oc -> "OC"
            cc -> "CC"
            sc -> "SC"
        }
}
