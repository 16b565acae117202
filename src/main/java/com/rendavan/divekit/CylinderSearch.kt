/*
 * Free-text search of a spec table, e.g. "12L 232bar steel" or a maker's name. Every word must
 * match: "12L" the water volume, "232bar" the working pressure, a material word the material, and
 * any other word a part of the brand (or one of its aliases), name, variant or part number. A
 * leading doubles marker (2x, 2×, D) makes the matches twinsets.
 */
package com.rendavan.divekit

import kotlin.math.abs

object CylinderSearch {
    fun search(text: String, table: List<CylinderSpec> = CylinderSpec.builtIn): List<SpecMatch> {
        // "12 L" and "232 bar" count as one word each
        val words = text.trim().replace(Regex("(?<=\\d)\\s+(?=(?i)(l|bar)\\b)"), "").split(Regex("\\s+")).filter { it.isNotEmpty() }.map { CylinderSpecParser.normalize(it) }
        if (words.isEmpty()) return emptyList()
        // A 2X or D doubles marker, taken as CylinderSpecParser takes it, on the first word or
        // standing alone before it: the rest is searched and the matches are twinsets.
        val peeled = (1..2).firstNotNullOfOrNull { n ->
            val head = words.take(n).joinToString("")
            (CylinderSpecParser.reDoubles.find(head) ?: CylinderSpecParser.reD.find(head))?.let { listOf(it.groupValues[1]) + words.drop(n) }
        }
        val terms = peeled ?: words
        return table.filter { spec -> terms.all { matches(it, spec) } }.map { SpecMatch(it, peeled != null, false, true) }
    }

    private fun matches(word: String, spec: CylinderSpec): Boolean {
        reLitres.find(word)?.let { m -> return abs(spec.waterVolume - (swiftDouble(m.groupValues[1]) ?: return false)) < 0.05 }
        reBar.find(word)?.let { m -> return abs(spec.workingPressure - (swiftDouble(m.groupValues[1]) ?: return false)) < 0.5 }
        materials[word]?.let { return spec.material == it }
        return (CylinderSpec.brandNames(spec.brand) + listOf(spec.name, spec.variant, spec.partNumber))
            .any { CylinderSpecParser.normalize(it).contains(word) }
    }

    private val reLitres = Regex("^(\\d+(?:\\.\\d+)?)L$")
    private val reBar = Regex("^(\\d+(?:\\.\\d+)?)BAR$")
    private val materials = mapOf(
        "STEEL" to TankMaterial.steel, "钢" to TankMaterial.steel,
        "ALU" to TankMaterial.aluminum, "ALUMINUM" to TankMaterial.aluminum, "ALUMINIUM" to TankMaterial.aluminum, "铝" to TankMaterial.aluminum,
        "CARBON" to TankMaterial.carbon, "碳纤维" to TankMaterial.carbon,
    )
}
