package com.rendavan.app

import androidx.compose.ui.graphics.Color
import com.rendavan.divekit.GasClass

/** Matching "on" color for a gas class. */
val GasClassOnColor: (GasClass) -> Color = { it.onColor }
