/*
 * Lists the serializable dive segment kinds, including gas switches.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
enum class SegmentKind { descent, level, ascent, stop, gasSwitch }
