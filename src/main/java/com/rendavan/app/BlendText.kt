/*
 * Picks a short verb label for adding a gas during blending.
 */
package com.rendavan.app

import com.rendavan.divekit.Gas
import kotlin.math.abs

object BlendText {

    /** Short flow label: 加氦 / 加氧 / 补空气 / 加 <gas>. */
    fun verb(g: Gas): String = when {
        g.he > 0.995 -> loc("加氦")
        g.o2 > 0.995 -> loc("加氧")
        // Air means O2 within 0.005 of 0.21 and helium under 0.001; for example, 0.209 O2 with no
        // helium counts.
        abs(g.o2 - 0.21) < 0.005 && g.he < 0.001 -> loc("补空气")
        else -> locf("加 %@", g.badge)
    }
}
