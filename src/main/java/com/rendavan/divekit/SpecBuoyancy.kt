/*
 * Pairs empty and full buoyancy values with a flag marking estimates.
 */
package com.rendavan.divekit

data class SpecBuoyancy(val empty: Double, val full: Double, val estimated: Boolean)
