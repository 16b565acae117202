/*
 * Maps divekit tank colours and gas classes to Compose colours and display titles, and builds the
 * app's dark Material 3 colour scheme from AppColors. Tank colours come from a hex value that is
 * forced opaque. Gas classes reuse the tank palette by resolving a representative mix through
 * TankColor.of. AppTheme wraps its content in MaterialTheme using this scheme and default
 * typography.
 */
package com.rendavan.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.rendavan.divekit.Gas
import com.rendavan.divekit.GasClass
import com.rendavan.divekit.TankColor

/**
 * The OR forces the alpha byte to full, so 0x00FF00 becomes 0xFF00FF00 (opaque green), and a value
 * whose alpha bits are partly set still ends up fully opaque.
 */
fun hexColor(hex: Long) = Color(hex or 0xFF000000L)

val TankColor.color: Color get() = hexColor(hex)
val TankColor.title: String get() = when (this) {
    TankColor.purple -> loc("紫"); TankColor.green -> loc("绿"); TankColor.white -> loc("白"); TankColor.grey -> loc("灰")
    TankColor.yellow -> loc("黄"); TankColor.orange -> loc("橙"); TankColor.red -> loc("红"); TankColor.pink -> loc("粉")
    TankColor.blue -> loc("蓝"); TankColor.cyan -> loc("青"); TankColor.brown -> loc("棕"); TankColor.black -> loc("黑")
    TankColor.indigo -> loc("靛蓝")
}
/**
 * Chooses black or white text for contrast with the tank fill, based only on prefersDarkText.
 */
val TankColor.textColor: Color get() = if (prefersDarkText) Color.Black else Color.White

val GasClass.title: String get() = loc(when (this) {
    GasClass.trimix -> "三混"; GasClass.nitrox -> "高氧"; GasClass.air -> "空气"; GasClass.oxygen -> "氧气"
})
/**
 * Fixed example mixes (trimix 21/35, nitrox 32) stand for each class, so a class's colour is
 * whatever TankColor.of picks for that mix.
 */
private fun GasClass.sample(): Gas = when (this) {
    GasClass.trimix -> Gas.trimix(21.0, 35.0); GasClass.nitrox -> Gas.nitrox(32.0)
    GasClass.air -> Gas.air; GasClass.oxygen -> Gas.oxygen
}
val GasClass.color: Color get() = TankColor.of(sample()).color
val GasClass.onColor: Color get() = TankColor.of(sample()).textColor

/** Dark look. Brand colours come from [AppColors]. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Default and low surface containers share the card colour, while high and highest share the
    // raised-card colour.
    val scheme = darkColorScheme(
        primary = AppColors.accent, onPrimary = AppColors.onAccent,
        secondary = AppColors.accent,
        background = AppColors.background, onBackground = Color.White,
        surface = AppColors.background, onSurface = Color.White,
        surfaceVariant = AppColors.card, onSurfaceVariant = AppColors.secondary,
        error = AppColors.danger,
        outline = AppColors.separator, outlineVariant = AppColors.separator,
        surfaceContainer = AppColors.card,
        surfaceContainerHigh = AppColors.cardRaised, surfaceContainerHighest = AppColors.cardRaised,
        surfaceContainerLow = AppColors.card,
    )
    MaterialTheme(colorScheme = scheme, typography = Typography(), content = content)
}
