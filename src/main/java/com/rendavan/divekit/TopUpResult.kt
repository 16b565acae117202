package com.rendavan.divekit

/** The mix a top-up produces plus how much was added and its resulting MOD. */
data class TopUpResult(val mix: Gas, val added: Double, val mod: Double)
