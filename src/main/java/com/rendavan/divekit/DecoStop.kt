package com.rendavan.divekit

/**
 * One stage of the ascent, used to draw a deco profile.
 *
 * @property depth       depth this stage applies at.
 * @property minutes     time spent at this stage (min).
 * @property runtime     cumulative dive time for this stage (min).
 * @property gas         the gas breathed during this stage.
 * @property isLoop      true if [gas] is the closed-circuit loop.
 * @property ppO2        oxygen partial pressure during the stage (bar).
 * @property gf          the gradient-factor value applied here.
 * @property setpoint    the loop setpoint (bar) in effect, if any.
 * @property switchMinutes minutes spent after a gas switch within this stage (0 if none).
 */
data class DecoStop(
    var depth: Double,
    var minutes: Double,
    var runtime: Double,
    var gas: Gas,
    var isLoop: Boolean = false,
    var ppO2: Double = 0.0,
    var gf: Double = 0.0,
    var setpoint: Double? = null,
    var switchMinutes: Double = 0.0,
)
