/*
 * Errors a blend can raise as exceptions; all but NeedsBleed are singletons carrying no data.
 */
package com.rendavan.divekit

public sealed class BlendError: Exception() {
    public data object InvalidGas:         BlendError()
    public data object InvalidPressure:    BlendError()
    public data object ImpossibleWithTopGas: BlendError()
    /** The cylinder needs bleeding down to `to` bar. */
    public data class NeedsBleed(val to: Double): BlendError()
}
