package com.rendavan.app

import androidx.compose.ui.graphics.Color
import com.rendavan.divekit.GasClass

/** Theme color for a gas class. */
val GasClassColor: (GasClass) -> Color = { it.color }
