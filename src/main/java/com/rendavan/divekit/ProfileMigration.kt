/*
 * Result of ProfileLibrary.migrate, holding library profiles and machine profiles as separate
 * lists.
 */
package com.rendavan.divekit

data class ProfileMigration(val profiles: List<DiveProfile>, val machines: List<DiveProfile>)
