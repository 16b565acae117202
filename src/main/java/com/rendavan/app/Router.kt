/*
 * Holds navigation as Compose state so views recompose when it changes; only the chosen module
 * survives restarts, through the "settings" preferences, while the planner tab and every Nav stack
 * start fresh with each Router.
 */
package com.rendavan.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/// Root router: which module the home pane shows, plus per-module in-tab navigation.
class Router(private val context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /// The home-pane module; null when none is chosen. Restored from the last opened
    /// module; a stored `blender2` value maps to `blender`.
    var module by mutableStateOf(
        prefs.getString("lastModule", null)?.let { raw ->
            val name = if (raw == "blender2") "blender" else raw
            // An unknown module name yields null instead of failing, leaving no module chosen.
            AppModule.entries.firstOrNull { it.name == name }
        },
    )

    /// The planner's current tab; not persisted, starts at the first tab.
    var plannerTab by mutableStateOf(PlannerTab.entries.first())

    /// One Nav per planner tab — switching tabs preserves each tab's own stack.
    val tabNav: Map<PlannerTab, Nav> = PlannerTab.entries.associateWith { Nav() }

    /// The blender module's navigation stack.
    val blenderNav = Nav()

    val sheets = Nav()

    /// Switch the home pane to a module and persist the choice.
    fun open(m: AppModule) {
        module = m
        // module is set before the preference write, so the UI updates at once while apply stores
        // the name asynchronously.
        prefs.edit().putString("lastModule", m.name).apply()
    }
}
