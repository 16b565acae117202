/*
 * Remembers the last chosen plan bottom tank id in preferences.
 */
package com.rendavan.app

/// 记住上次选的计划底部气瓶，落 SharedPreferences。
object PlanBottomTank {
    private const val KEY = "lastPlanBottomTank"
    fun last(state: AppState): String? = state.prefs.getString(KEY, null)
    /**
     * A null id clears the stored value, and apply saves asynchronously.
     */
    fun set(state: AppState, id: String?) { state.prefs.edit().putString(KEY, id).apply() }
}
