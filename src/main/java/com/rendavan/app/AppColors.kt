/*
 * Holds the fixed Compose colours used by the dark appearance; every entry is a read-only val, so
 * screens read these shared constants directly.
 */
package com.rendavan.app

import androidx.compose.ui.graphics.Color

/**
 * App colour palette (dark appearance).
 */
object AppColors {
    val accent = Color(0xFF2EC4FF)
    val onAccent = Color(0xFF001826)
    val danger = Color(0xFFFF453A)
    val caution = Color(0xFFFF9F0A)
    val success = Color(0xFF30D158)

    val background = Color.Black
    val card = Color(0xFF1C1C1E)
    val cardRaised = Color(0xFF2C2C2E)
    /**
     * inputFill currently equals cardRaised but is a separate constant, so each can change
     * independently.
     */
    val inputFill = Color(0xFF2C2C2E)
    val separator = Color(0xFF38383A)

    // Label colours at 60 % / 30 % opacity.
    val secondary = Color(0x99EBEBF5)
    val tertiary = Color(0x4DEBEBF5)

    val teal = Color(0xFF40C8E0)
    val blue = Color(0xFF0A84FF)
    val purple = Color(0xFFBF5AF2)
    val pink = Color(0xFFFF375F)
}
