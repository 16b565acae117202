/*
 * Keeps per-language string tables read from a JSON asset and the chosen language, held as Compose
 * state so readers of lookup recompose when it changes; load must run before applyLanguage, which
 * relies on the context load stores.
 */
package com.rendavan.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Strings {
    var language by mutableStateOf(AppLanguage.system)
        private set

    private var tables: Map<String, Map<String, String>> = emptyMap()
    private lateinit var appContext: Context
    private const val PREFS = "settings"
    private const val KEY = "appLanguage"

    /** Loads the string tables from assets and restores the saved language. */
    fun load(context: Context) {
        // Stored so applyLanguage can reach preferences later; calling applyLanguage before load
        // throws because this lateinit is still unset.
        appContext = context.applicationContext
        val json = context.assets.open("strings.json").bufferedReader().use { it.readText() }
        val root = Json.parseToJsonElement(json).jsonObject
        // Each top-level entry must be an object whose values are all primitives; any other shape
        // throws here.
        tables = root.mapValues { (_, langObj) ->
            (langObj as JsonObject).mapValues { (_, v) -> v.jsonPrimitive.content }
        }
        language = AppLanguage.of(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        )
    }

    fun applyLanguage(lang: AppLanguage) {
        language = lang
        // apply() writes the preference asynchronously, while the in-memory language changes at
        // once.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, lang.raw).apply()
    }

    /** Return the translated string for [key], falling back to the key itself. */
    fun lookup(key: String): String =
        tables[language.resolved]?.get(key) ?: key
}
