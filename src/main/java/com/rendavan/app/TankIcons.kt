/*
 * Draws side-view tank icons in Compose by stacking a body drawable tinted with the gas color
 * under an untinted detail drawable. Both are stretched to a box whose height comes from each
 * kind's art aspect. Volume and gas text is then laid over the body at positions derived from
 * per-kind body-center fractions. The geometry helpers are public, so other code can reuse the
 * same points. The file also maps a cylinder spec's brand to a logo drawable and draws it, and
 * draws a small arrow rising from a line on a Canvas.
 */
package com.rendavan.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.Tank
import com.rendavan.divekit.TankColor
import com.rendavan.divekit.TankIconKind

// --- Side-view tank artwork ----------------------------------------------------------
// Each tank is drawn as two layers: a body layer tinted with the gas color, and a
// detail layer drawn on top of it untinted.

private val TankIconKind.sideBody: Int get() = when (this) {
    // The when has no else branch, so every TankIconKind needs a case here; a new kind fails to
    // compile until its body art is mapped.
    TankIconKind.oneL -> R.drawable.tank_1l_body
    TankIconKind.twoL -> R.drawable.tank_2l_body
    TankIconKind.threeL -> R.drawable.tank_3l_body
    TankIconKind.slim -> R.drawable.tank_6l_slim_body
    TankIconKind.standard -> R.drawable.tank_12l_body
    TankIconKind.twinset -> R.drawable.tank_twinset_body
    TankIconKind.aqualungJP8 -> R.drawable.tank_aqualungjp_8l_body
    TankIconKind.aqualungJP10 -> R.drawable.tank_aqualungjp_10l_body
    TankIconKind.aqualungJP12 -> R.drawable.tank_aqualungjp_12l_body
    TankIconKind.aqualungJP14 -> R.drawable.tank_aqualungjp_14l_body
}

/**
 * Detail art is stretched into the same box as the body art with FillBounds, so each pair must
 * share the same framing to line up.
 */
private val TankIconKind.sideDetail: Int get() = when (this) {
    TankIconKind.oneL -> R.drawable.tank_1l_detail
    TankIconKind.twoL -> R.drawable.tank_2l_detail
    TankIconKind.threeL -> R.drawable.tank_3l_detail
    TankIconKind.slim -> R.drawable.tank_6l_slim_detail
    TankIconKind.standard -> R.drawable.tank_12l_detail
    TankIconKind.twinset -> R.drawable.tank_twinset_detail
    TankIconKind.aqualungJP8 -> R.drawable.tank_aqualungjp_8l_detail
    TankIconKind.aqualungJP10 -> R.drawable.tank_aqualungjp_10l_detail
    TankIconKind.aqualungJP12 -> R.drawable.tank_aqualungjp_12l_detail
    TankIconKind.aqualungJP14 -> R.drawable.tank_aqualungjp_14l_detail
}

/** height/length of the source art: width = length, height = length × this. */
val TankIconKind.artAspect: Float get() = when (this) {
    // For example, standard at 100dp long is 34.9dp tall.
    TankIconKind.oneL -> 0.529f
    TankIconKind.twoL -> 0.416f
    TankIconKind.threeL -> 0.321f
    TankIconKind.slim -> 0.298f
    TankIconKind.standard -> 0.349f
    TankIconKind.twinset -> 0.658f
    TankIconKind.aqualungJP8 -> 0.48f
    TankIconKind.aqualungJP10 -> 0.42f
    TankIconKind.aqualungJP12 -> 0.371f
    TankIconKind.aqualungJP14 -> 0.335f
}

/** Body center as fractions of the art: (height from the bottom, width). */
private val TankIconKind.bodyCenter: Pair<Float, Float> get() = when (this) {
    // The first value counts from the bottom of the art, which is why sideBodyCenter flips it to a
    // top-based y.
    TankIconKind.oneL -> 0.686f to 0.633f
    TankIconKind.twoL -> 0.683f to 0.605f
    TankIconKind.threeL -> 0.682f to 0.580f
    TankIconKind.slim -> 0.624f to 0.569f
    TankIconKind.standard -> 0.600f to 0.578f
    TankIconKind.twinset -> 0.710f to 0.597f
    // All four JP kinds share one body center.
    TankIconKind.aqualungJP8, TankIconKind.aqualungJP10,
    TankIconKind.aqualungJP12, TankIconKind.aqualungJP14 -> 0.500f to 0.600f
}

/** Art-relative height of a tank rendered `length` wide. */
fun TankIconKind.sideHeight(length: Dp): Dp = length * artAspect

/** Center of the body cylinder as (x, y) for a tank rendered `length` wide. */
fun TankIconKind.sideBodyCenter(length: Dp): Pair<Dp, Dp> {
    val h = sideHeight(length)
    // Standard at 100dp: h = 34.9dp, x = 100 × 0.578 = 57.8dp, y = 34.9 × (1 − 0.600) ≈ 13.96dp
    // from the top.
    return Pair(length * bodyCenter.second, h * (1f - bodyCenter.first))
}

/** The vertical center of the label field; the twinset uses its lower label line. */
fun TankIconKind.sideFieldCenterY(length: Dp): Dp =
    if (this == TankIconKind.twinset) sideHeight(length) * 0.71f else sideBodyCenter(length).second

/**
 * ORing in 0xFF000000 forces full alpha, so a bodyHex given as plain RRGGBB still draws opaque.
 */
val TankColor.bodyColor: Color get() = Color(bodyHex or 0xFF000000L)

/** Side view of a tank, tinted with its gas color and labelled with volume and gas. */
@Composable
fun SideTankIcon(app: AppSettings, tank: Tank, kind: TankIconKind, length: Dp) {
    val t = TankColor.of(tank.gas)
    val height = kind.sideHeight(length)
    val badge = tank.gas.badge
    // A badge starting with "TX " loses those three characters; any other badge is shown
    // unchanged.
    val gasName = if (badge.startsWith("TX ")) badge.drop(3) else badge
    // Every " L" becomes "L", for example "12 L" to "12L", which saves label width.
    val volumeText = app.tankVolume(tank).replace(" L", "L")
    val labelColor = if (t.bodyTextIsBlack) Color.Black else Color.White

    // TopStart alignment means the label offsets below are measured from the box's top-left
    // corner.
    Box(Modifier.size(length, height), contentAlignment = Alignment.TopStart) {
        // The body is drawn first so the detail layer covers it; swapping the two would hide the
        // detail under the tint.
        Image(painterResource(kind.sideBody), null, Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds, colorFilter = ColorFilter.tint(t.bodyColor))
        Image(painterResource(kind.sideDetail), null, Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds)
        val (cx, cy) = kind.sideBodyCenter(length)
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // JP tanks and the twinset put volume and gas on two separate lines;
        // the other kinds share a single line.
        if (kind.isAqualungJP) {
            // Both lines sit 5.5dp either side of cy. They are centered at 34.5% of the length
            // rather than at cx, within 27% of the length. They start at 10sp below 100dp long,
            // otherwise 11sp, and never go below 7sp.
            label(cx, length, measurer, density, labelColor, volumeText,
                cy - 5.5f.dp, length * 0.345f, length * 0.27f, if (length < 100.dp) 10f else 11f, 7f)
            label(cx, length, measurer, density, labelColor, gasName,
                cy + 5.5f.dp, length * 0.345f, length * 0.27f, if (length < 100.dp) 10f else 11f, 7f)
        } else if (kind == TankIconKind.twinset) {
            // The twinset lines sit at 29% and 71% of the height from the top, using the default
            // width and cx.
            label(cx, length, measurer, density, labelColor, volumeText, 0.290f * height)
            label(cx, length, measurer, density, labelColor, gasName, 0.710f * height)
        } else {
            // Two spaces separate volume and gas on the single shared line.
            label(cx, length, measurer, density, labelColor, "$volumeText  $gasName", cy)
        }
    }
}

/**
 * Places one line of text centered on (labelCenterX, centerY), shrinking it to fit width.
 */
@Composable
private fun label(
    cx: Dp, length: Dp, measurer: TextMeasurer, density: Density, color: Color,
    text: String, centerY: Dp, labelCenterX: Dp = cx, width: Dp = length * 0.60f,
    startSize: Float = 13f, floorSize: Float = 8f,
) {
    // Shrink the font so the single-line text fits the available width, but not below floorSize.
    val fontSize = measurer.measure(
        text,
        style = TextStyle(fontSize = startSize.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.sp),
        softWrap = false,
        maxLines = 1,
    ).size.width.let { natural ->
        val available = with(density) { width.toPx() }
        // The measured width is first taken at startSize. If it overflows, the size scales by
        // available/natural with a 3% margin. For example, 13sp measuring 200px against 150px
        // gives 13 × 0.75 × 0.97 ≈ 9.46sp. The natural > 0 check guards the division.
        if (natural > available && natural > 0)
            maxOf(floorSize, startSize * available / natural * 0.97f)
        else startSize
    }
    // The x offset of labelCenterX − width/2 centers the fixed-width text box on labelCenterX. The
    // text's top is placed 8dp above centerY.
    Text(text, Modifier.width(width).offset(x = labelCenterX - width / 2, y = centerY - 8.dp),
        color = color, fontSize = fontSize.sp, fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center, letterSpacing = 0.sp, lineHeight = 14.sp,
        softWrap = false, maxLines = 1)
}

/** Drawable of the cylinder maker's logo, or null when there is none. */
fun cylinderBrandLogo(spec: CylinderSpec): Int? {
    // The literal "none" turns the logo off regardless of brand.
    if (spec.logo == "none") return null
    // Normalizing case, whitespace and trailing dots makes "PowerGX Inc." match "powergx inc".
    val brand = spec.brand.trim().lowercase().trimEnd('.')
    return when {
        brand == "powergx" || brand == "powergx inc" -> R.drawable.brand_powergx
        // Any known alias of the Japan Aqualung brand matches case-insensitively.
        CylinderSpec.brandNames(CylinderSpec.japanAqualung).any { it.lowercase() == brand } ->
            R.drawable.brand_aqualungjp
        else -> null
    }
}

@Composable
fun CylinderBrandLogo(spec: CylinderSpec, size: Dp = 18.dp) {
    val height = size
    // Nothing is drawn when the spec has no logo.
    val logo = cylinderBrandLogo(spec) ?: return
    if (logo == R.drawable.brand_aqualungjp) {
        // 6dp is the 3dp top and bottom padding, so an 18dp tall badge holds a 12dp × 60dp logo
        // area.
        val logoBox = height - 6.dp
        Box(Modifier
            .height(height)
            .background(Color.White, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 3.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(painterResource(logo), spec.brand,
                Modifier.size(logoBox * 5f, logoBox),
                contentScale = ContentScale.Fit)
        }
    } else {
        // Logos other than Aqualung JP draw without a backing, about 1.085 times as wide as tall:
        // roughly 19.5dp at the default 18dp.
        Image(
            painterResource(logo), spec.brand,
            Modifier.size(height * 1.0847458f, height),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
fun UpFromLineArrow(color: Color, height: Dp = 10.dp) {
    // The canvas is 80% as wide as it is tall, so the default 10dp is 8dp wide.
    androidx.compose.foundation.Canvas(Modifier.size(height * 0.8f, height)) {
        val s = size.height
        // The stroke is 13% of the height in pixels, with a 1.5px minimum so small arrows stay
        // visible.
        val stroke = (height.toPx() * 0.13f).coerceAtLeast(1.5f)
        val x = size.width / 2f
        val head = size.width * 0.45f
        // The baseline spans the full width along the bottom edge.
        drawLine(color, Offset(0f, s), Offset(size.width, s), stroke, StrokeCap.Round)
        // The shaft starts 22% of the height above the baseline, leaving a gap, and runs to the
        // apex at the top.
        drawLine(color, Offset(x, s - s * 0.22f), Offset(x, 0f), stroke, StrokeCap.Round)
        // Each arm moves head across and head down from the apex, so both sit at 45°; at 8dp wide,
        // head is 3.6dp.
        drawLine(color, Offset(x - head, head), Offset(x, 0f), stroke, StrokeCap.Round)
        drawLine(color, Offset(x + head, head), Offset(x, 0f), stroke, StrokeCap.Round)
    }
}
