/*
 * Holds the achievable O2 and helium percentage ranges for a target gas.
 */
package com.rendavan.divekit

data class BlendReach(
  var target: Gas,
  var o2: DoubleRange?, // minimum and maximum percent mol achievable, given start content and O2 fill constraints
  var he: DoubleRange, // same, for Helium
)
