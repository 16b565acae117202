package com.rendavan.divekit

import kotlinx.serialization.Serializable

/**
 * The unit presets. Preferences that match neither [metric] nor [imperial]
 * report [custom].
 */
@Serializable
enum class UnitPreset { metric, imperial, custom }
