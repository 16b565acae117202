/*
 * Declares alveolarWaterVapor as a top-level compile-time constant for the whole package.
 */
package com.rendavan.divekit

const val alveolarWaterVapor = 0.0627
