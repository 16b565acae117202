/*
 * The tank library's gas / volume filter: an optional gas class and an optional cylinder volume.
 * Each row's options come from the tanks that match the other row's choice, so every offered
 * combination holds at least one tank.
 */
package com.rendavan.divekit

/** Library filter; null means all. */
internal data class CylinderFilter(
    val gasClass: GasClass? = null,
    val volume: CylinderVolume? = null,
) {
    fun matches(t: Tank): Boolean =
        (gasClass == null || t.gasClass == gasClass) && (volume == null || CylinderVolume(t) == volume)

    fun apply(tanks: List<Tank>): List<Tank> = tanks.filter { matches(it) }

    fun gasClassOptions(tanks: List<Tank>): List<GasClass> =
        gasClasses(tanks.filter { volume == null || CylinderVolume(it) == volume })

    fun volumeOptions(tanks: List<Tank>): List<CylinderVolume> =
        volumes(tanks.filter { gasClass == null || it.gasClass == gasClass })

    /** Drops a choice that no tank in [tanks] has any more. */
    fun normalized(tanks: List<Tank>): CylinderFilter = CylinderFilter(
        gasClass?.takeIf { it in gasClasses(tanks) },
        volume?.takeIf { it in volumes(tanks) },
    )

    companion object {
        fun gasClasses(tanks: List<Tank>): List<GasClass> = tanks.map { it.gasClass }.distinct().sorted()
        fun volumes(tanks: List<Tank>): List<CylinderVolume> = tanks.map { CylinderVolume(it) }.distinct().sorted()
    }
}
