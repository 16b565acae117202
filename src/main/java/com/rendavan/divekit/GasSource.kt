/*
 * Describes a cylinder or mix the diver owns, stored as O2 and He percentages with a pressure and
 * on/off flag, and serializable. The gas property converts those percentages through Gas.percent
 * on every read, so edits to o2 or he show up at once.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/**
 * 已拥有并可用于潜水方案的气瓶/混合气。
 */
@Serializable
data class GasSource(
    override var id: String = newId(),
    var name: String,
    /** 氧气百分比，0..100 */
    var o2: Double,
    /** 氦气百分比，0..100 */
    var he: Double = 0.0,
    /** 气瓶压力（bar） */
    var pressure: Double,
    var enabled: Boolean = true,
    /** 气瓶角色 */
    var role: Role = Role.premix,
) : Identifiable {

    /**
     * The role is stored apart from o2 and he, and nothing here checks that a source's role
     * matches its percentages.
     */
    @Serializable
    enum class Role { air, oxygen, helium, premix }

    /** 由百分比折算出的气体。 */
    val gas: Gas
        get() = Gas.percent(o2, he)

    companion object {
        /** 默认气源：空气、氧气、氦气，每次取用都是新实例。 */
        val defaults: List<GasSource>
            get() = listOf(
                GasSource(name = "空气", o2 = 21.0, pressure = 300.0, role = Role.air),
                GasSource(name = "氧气", o2 = 100.0, pressure = 200.0, role = Role.oxygen),
                GasSource(name = "氦气", o2 = 0.0, he = 100.0, pressure = 200.0, role = Role.helium),
            )
    }
}
