/*
 * Number helpers that the kits share: rounding to the nearest whole number with halves away from
 * zero, ceiling and floor as Double, a strict decimal parse, and printf-style formatting that takes
 * %@ for a string argument and prints %g without trailing zeros.
 */
package com.rendavan.divekit

import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sign

/** Nearest whole number; halves go away from zero (2.5 → 3, −2.5 → −3). */
fun Double.rounded(): Double = sign * floor(abs(this) + 0.5)

fun Double.roundedUp(): Double = ceil(this)

fun Double.roundedDown(): Double = floor(this)

/** Decimal number or null; unlike toDoubleOrNull, no blanks and no f/d type suffix. */
fun swiftDouble(s: String): Double? =
    if (s.any { it.isWhitespace() || it in "fFdD" }) null else s.toDoubleOrNull()

private val spec = Regex("%([-+ 0#,(]*)(\\d+)?(\\.\\d+)?([a-zA-Z@%])")

/** printf-style formatting in a fixed locale; %@ takes any value as text, %g drops trailing zeros. */
fun format(pattern: String, vararg args: Any?): String {
    var i = 0
    val out = ArrayList<Any?>()
    val fixed = spec.replace(pattern) { m ->
        val conv = m.groupValues[4]
        if (conv == "%" || conv == "n") return@replace m.value
        val arg = args.getOrNull(i++)
        when {
            conv == "@" -> { out += arg?.toString(); "%" + m.groupValues[1] + m.groupValues[2] + "s" }
            conv == "g" && arg is Number -> {
                val digits = m.groupValues[3].drop(1).toIntOrNull()?.coerceAtLeast(1) ?: 6
                out += BigDecimal(arg.toDouble()).round(MathContext(digits)).stripTrailingZeros().toPlainString()
                "%" + m.groupValues[1] + m.groupValues[2] + "s"
            }
            else -> { out += arg; m.value }
        }
    }
    return String.format(Locale.US, fixed, *out.toTypedArray())
}

@JvmName("roundedOf")
fun rounded(x: Double): Double = x.rounded()

@JvmName("roundedUpOf")
fun roundedUp(x: Double): Double = x.roundedUp()

@JvmName("roundedDownOf")
fun roundedDown(x: Double): Double = x.roundedDown()
