/*
 * Tank paint colours: the swatch and body tint as RGB hex, whether text on them reads better in
 * black, and the default colour a gas gets from its display class.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/** Cylinder colour. Serialized by its case name. */
@Serializable
enum class TankColor(val hex: Long, val bodyHex: Long, val prefersDarkText: Boolean) {
    purple(0x8E44AD, 0x7D3C98, false),
    green(0x2ECC71, 0x27AE60, true),
    white(0xF2F2F2, 0xE0E0E0, true),
    grey(0x8E8E93, 0x7A7A80, true),
    yellow(0xFFD60A, 0xF1C40F, true),
    orange(0xFF9F0A, 0xE67E22, true),
    red(0xE74C3C, 0xC0392B, false),
    pink(0xFF6FAE, 0xE8609C, true),
    blue(0x2E86DE, 0x2471A3, false),
    cyan(0x40C8E0, 0x17A2B8, true),
    brown(0x8D6E63, 0x795548, false),
    black(0x2C2C2E, 0x1C1C1E, false),
    indigo(0x5856D6, 0x4B49B8, false);

    /** Text drawn on the tank body is black exactly when it is on the swatch. */
    val bodyTextIsBlack: Boolean get() = prefersDarkText

    companion object {
        /** The default colour of the gas's display class. */
        fun of(gas: Gas): TankColor = GasClass.of(gas).defaultColor
    }
}
