package com.rendavan.divekit

import kotlinx.serialization.Serializable

/** How partial-pressure blending plans the fill. */
@Serializable
enum class BlendStrategy { leastHelium, simplest, custom }
