/*
 * Creates the settings and local stores once per process and runs saved-profile migrations in
 * init, before any caller receives the instance. Settings must exist first, because BlenderStore
 * takes it and two of the backfills read its planner defaults. Two backfills rerun their check on
 * every launch and rewrite only when some profile still lacks the value. The deco ascent-rate
 * migration runs once, guarded by a flag kept in the shared "settings" preferences.
 */
package com.rendavan.app

import android.content.Context
import android.content.SharedPreferences
import com.rendavan.divekit.DiveProfile

/** Process-wide app state: preferences + local stores, reached from any screen via
 *  [AppState.get]. The named accessors `settings` / `library` / `router` / ... keep
 *  call sites concise. */
class AppState private constructor(context: Context) {
    /**
     * Declared first so it is built before blender and before init reads settings.planner.
     */
    val settings = AppSettings(context)
    val library = LibraryStore(context)
    val router = Router(context)
    val blender = BlenderStore(context, settings)
    val ccrCatalog = CCRCatalogStore(context)

    /** Raw prefs, also used for one-shot migration flags. */
    val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Runs after every property initializer above, so library, settings and prefs are all ready
     * here.
     */
    init {
        // Backfill the water type: saved profiles without a stored water get the global
        // planner default. Idempotent (only touches items still lacking it), so no flag is needed.
        if (library.profiles.any { it.waterType == null }) {
            library.setProfiles(
                DiveProfile.migratingWater(library.profiles, settings.planner.environment.water),
            )
        }
        // Backfill the floor PO2: saved profiles without a stored floor get the current
        // global planner default, so a plan keeps its own floor instead of following later
        // global edits. Idempotent (only touches items still lacking it).
        if (library.profiles.any { it.minPPO2Value == null }) {
            library.setProfiles(
                DiveProfile.migratingMinPPO2(library.profiles, settings.planner.minPPO2),
            )
        }
        // Deco ascent-rate migration of saved profiles and machines. One-shot, guarded by a flag.
        if (!prefs.getBoolean("migration.decoAscentRate10", false)) {
            library.setProfiles(DiveProfile.migratingDecoAscentRate(library.profiles))
            library.setMachines(DiveProfile.migratingDecoAscentRate(library.machines))
            // The flag is written only after both stores have been rewritten.
            prefs.edit().putBoolean("migration.decoAscentRate10", true).apply()
        }
    }

    companion object {
        /**
         * Volatile lets the unlocked first check see an instance published by another thread.
         */
        @Volatile private var instance: AppState? = null

        /** The single shared instance / 返回程序拥有的唯一 App 状态对象。 */
        fun get(context: Context): AppState =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two racing threads from both
                // constructing; applicationContext keeps the singleton from holding an Activity.
                instance ?: AppState(context.applicationContext).also { instance = it }
            }
    }
}
