/*
 * Turns free-text cylinder descriptions into catalogue matches or synthesized specs. After
 * normalizing the text and peeling off a 2X or D doubles marker, the remainder is expanded into
 * alternate spellings and compared against each spec's names, part number and brand forms. Table
 * hits and specs of equal water volume win; failing that, a bare litre figure or an LP/HP/AL/S
 * cubic-foot figure becomes a new spec. parse keeps only the first result.
 */
package com.rendavan.divekit

import kotlin.math.abs

object CylinderSpecParser {

    const val lowPressure = 182.0
    const val standardImperial = 207.0
    const val defaultMetric = 232.0
    const val highPressure = 237.0

    /**
     * Makes matching ignore case and spaces and treats ×, * and X alike, so "2 × 12" and "2*12"
     * both become "2X12".
     */
    internal fun normalize(s: String): String =
        s.uppercase().replace(" ", "").replace("×", "X").replace("*", "X")

    fun matches(text: String, table: List<CylinderSpec> = CylinderSpec.builtIn): List<SpecMatch> {
        val raw = normalize(text.trim())
        if (raw.isEmpty()) return emptyList()

        var rest = raw
        var doubles = false
        // 2X is tried before D, so "D12L" leaves "12L", while a D followed by anything but a
        // number is left untouched.
        reDoubles.find(rest)?.let { m ->
            doubles = true
            rest = m.groupValues[1]
        } ?: reD.find(rest)?.let { m ->
            doubles = true
            rest = m.groupValues[1]
        }

        val variants = mutableListOf(rest)
        // Lets a bare "12" also hit a spec stored as "12L".
        if (!rest.endsWith("L") && swiftDouble(rest) != null) variants += "${rest}L"
        val altVariants = mutableListOf<String>()
        // AL80 and S80 are tried as each other's spelling only when swiftDouble accepts the part
        // after the prefix.
        if (rest.startsWith("AL")) {
            val suf = rest.substring(2)
            if (swiftDouble(suf) != null) altVariants += "S${rest.substring(2)}"
        }
        if (rest.startsWith("S")) {
            val suf = rest.substring(1)
            if (swiftDouble(suf) != null) altVariants += "AL${rest.substring(1)}"
        }

        val primary = variants.matching()
        val alt = altVariants.matching()
        val hasAL = table.any { primary(it) }
        // An AL spelling that matched directly suppresses the alternate S spelling.
        var matched = table.filter { primary(it) || (!(rest.startsWith("AL") && hasAL) && alt(it)) }

        // Accepts "12" or "12L"; any spec within 0.05 L of that volume is appended once, after the
        // name matches.
        val litersOnly = reLitres.find(rest)?.let { swiftDouble(it.groupValues[1]) }
        if (litersOnly != null && litersOnly > 0) {
            matched = matched + table.filter {
                abs(it.waterVolume - litersOnly) < 0.05 && matched.none { m -> m.id == it.id }
            }
        }

        if (matched.isNotEmpty()) return matched.map { SpecMatch(it, doubles, false, true) }

        // Reached only when nothing in the table matched; values above 50 L produce no litre spec.
        if (litersOnly != null && litersOnly > 0 && litersOnly <= 50) {
            val spec = CylinderSpec(
                name = "${litersOnly.fmt()} L",
                waterVolume = litersOnly,
                workingPressure = defaultMetric,
                material = TankMaterial.steel,
            )
            return listOf(SpecMatch(spec, doubles, false, false))
        }

        // For example, HP100 gives 237 and steel, while AL80 and S80 both take the else branch
        // with 207 and aluminium; the litres are kept to one decimal.
        reCuft.find(rest)?.let { m ->
            val value = swiftDouble(m.groupValues[2])
            if (value == null || value <= 0) return emptyList()
            val family = m.groupValues[1]
            val (pressure, material) = when (family) {
                "LP" -> lowPressure to TankMaterial.steel
                "HP" -> highPressure to TankMaterial.steel
                else -> standardImperial to TankMaterial.aluminum
            }
            val liters = VolumeUnit.waterLiters(value, pressure)
            val spec = CylinderSpec(
                name = "$family${value.fmt()}",
                waterVolume = (liters * 10).rounded() / 10,
                workingPressure = pressure,
                material = material,
            )
            return listOf(SpecMatch(spec, doubles, true, false))
        }
        return emptyList()
    }

    /**
     * The first result of [matches] as a [ParsedCylinder], or `null` when nothing matched.
     */
    fun parse(text: String, table: List<CylinderSpec> = CylinderSpec.builtIn): ParsedCylinder? {
        val m = matches(text, table).firstOrNull() ?: return null
        return ParsedCylinder(m.spec.displayName, m.spec.waterVolume, m.spec.workingPressure, m.isApproximate, m.doubles)
    }

    internal fun Double.fmt(): String =
        if (this == rounded()) toLong().toString() else format("%g", this)

    internal val reDoubles = Regex("^2X(.+)$")
    internal val reD = Regex("^D(\\d+(?:\\.\\d+)?L?)$")
    private val reLitres = Regex("^(\\d+(?:\\.\\d+)?)L?$")
    private val reCuft = Regex("^(LP|HP|AL|S)(\\d+(?:\\.\\d+)?)$")

    /**
     * Checks every spelling against the spec's name, display name, non-empty variant and part
     * number, the part number prefixed by the brand, and each brand name prefixed to the name.
     */
    private fun List<String>.matching(): (CylinderSpec) -> Boolean = { spec ->
        val name = normalize(spec.name)
        val disp = normalize(spec.displayName)
        val variant = normalize(spec.variant)
        val pn = normalize(spec.partNumber)
        any { it == name || it == disp || (variant.isNotEmpty() && it == variant) } ||
            (pn.isNotEmpty() && (any { it == pn } || any { it == normalize(spec.brand) + pn })) ||
            CylinderSpec.brandNames(spec.brand).any { any { sku -> sku == normalize(it) + name } }
    }
}
