/*
 * Draws the icon for a blending gas supply and builds the one-line subtitle shown with it. The
 * icon picks artwork by supply kind and tints it with the body colour that TankColor derives from
 * the supply's gas. Cylinders reuse the upright tank art, turned to lie on its side. The subtitle
 * pairs volume with pressure, and for cylinders it puts the matching library tank's details in
 * front.
 */
package com.rendavan.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.TankColor
import com.rendavan.divekit.TankIconKind

@Composable
internal fun SupplyIcon(supply: BlendSupply, size: Dp = 34.dp) {
    val bodyColor = TankColor.of(supply.gas).bodyColor
    // Every kind gets the same slot, 1.15 times as wide as it is tall, so size 34 dp gives a 39.1
    // × 34 dp box.
    Box(modifier = Modifier.width(size * 1.15f).height(size), contentAlignment = Alignment.Center) {
        when (supply.kind) {
            BlendSupply.Kind.cylinder -> {
                // Cylinder drawn from the 12 L tank artwork, laid on its side.
                val kind = TankIconKind.standard
                Box(modifier = Modifier.size(width = size * kind.artAspect, height = size), contentAlignment = Alignment.Center) {
                    // The art is laid out upright, size wide and size × artAspect tall.
                    // requiredSize keeps the parent's smaller bounds from squashing it, and
                    // rotate(90f) turns it only when drawn. That way it exactly covers the
                    // sideways footprint that the enclosing box reserves.
                    Box(
                        modifier = Modifier.requiredSize(width = size, height = size * kind.artAspect).rotate(90f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The tinted body is drawn first and the untinted detail layer goes on
                        // top; only the body has a description, so the tank is announced once.
                        Image(
                            painter = painterResource(id = R.drawable.tank_12l_body),
                            contentDescription = loc(supply.kind.title),
                            contentScale = ContentScale.FillBounds,
                            colorFilter = ColorFilter.tint(bodyColor),
                            modifier = Modifier.fillMaxSize(),
                        )
                        Image(
                            painter = painterResource(id = R.drawable.tank_12l_detail),
                            contentDescription = null,
                            contentScale = ContentScale.FillBounds,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
            BlendSupply.Kind.bottle -> Icon(
                painter = painterResource(id = R.drawable.ic_source_storage),
                contentDescription = loc(supply.kind.title),
                tint = bodyColor,
                modifier = Modifier.size(width = size * 1.02f, height = size),
            )
            BlendSupply.Kind.compressor -> Icon(
                painter = painterResource(id = R.drawable.ic_source_compressor),
                contentDescription = loc(supply.kind.title),
                tint = bodyColor, modifier = Modifier.size(width = size * 1.12f, height = size),
            )
        }
    }
}

private fun supplySubtitle(app: AppSettings, library: LibraryStore, s: BlendSupply): String {
    // A compressor shows only its pressure through the localized template, with no volume.
    if (s.isCompressor) return locf("最高 %@", app.pressure(s.pressure))
    val base = "${gNumber(s.volume)} L · ${app.pressure(s.pressure)}"
    if (s.kind != BlendSupply.Kind.cylinder) return base
    // Bottles, and cylinders whose tankID matches no library tank, fall back to the plain volume
    // and pressure text.
    val tank = library.tanks.firstOrNull { it.id == s.tankID } ?: return base
    // The tank's spec and, if it has one, its note; empty parts are dropped.
    val nameless = listOf(locTokens(tank.spec), if (tank.hasNote) loc(tank.name) else "")
        .filter { it.isNotEmpty() }.joinToString(" · ")
    // A spec with no note gives "spec · volume L · pressure". If both parts are empty, only base
    // is returned.
    return if (nameless.isEmpty()) base else "$nameless · $base"
}
