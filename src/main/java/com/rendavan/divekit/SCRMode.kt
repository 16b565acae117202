/*
 * Lists the two serializable SCR modes, active and passive.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
enum class SCRMode { active, passive }
