/*
 * Serializable choice of gas calculation model, each with a display title; virial has no
 * calculation of its own and resolves to pengRobinson.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
enum class GasModel {
  ideal,
  vanDerWaals,
  redlichKwong,
  soaveRedlichKwong,
  pengRobinson,
  virial,
  gerg2008;

  val title: String
    get() = when (this) {
      ideal -> "理想气体"
      vanDerWaals -> "Van der Waals"
      redlichKwong -> "Redlich–Kwong"
      soaveRedlichKwong -> "Soave–Redlich–Kwong"
      pengRobinson -> "Peng–Robinson"
      virial -> "Virial (B, C)"
      gerg2008 -> "GERG-2008"
    }

  /**
   * Only virial is remapped; every other case returns itself.
   */
  val effective: GasModel
    get() = if (this == virial) pengRobinson else this

  /**
   * Non-null only for virial, the one case whose effective model differs.
   */
  val fallbackNote: String?
    get() = if (effective == this) null else "${title} 尚未单独实现，当前按 Peng–Robinson 计算。"
}
