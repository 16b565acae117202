/*
 * Maps each selectable language to a stored raw code, a display title and a resolved concrete
 * code; of() turns a stored code back into an entry.
 */
package com.rendavan.app

import java.util.Locale

/**
 * In-app language override. `system` follows the device locale.
 */
enum class AppLanguage(val raw: String) {
    system("system"),
    zhHans("zh-Hans"),
    zhHant("zh-Hant"),
    en("en"),
    ja("ja"),
    ko("ko"),
    de("de"),
    fr("fr"),
    es("es"),
    it("it");

    /**
     * Each language's name in its own form; only "system" is localized.
     */
    val title: String
        get() = when (this) {
            system -> loc("跟随系统")
            zhHans -> "简体中文"
            zhHant -> "繁體中文"
            en -> "English"
            ja -> "日本語"
            ko -> "한국어"
            de -> "Deutsch"
            fr -> "Français"
            es -> "Español"
            it -> "Italiano"
        }

    /** The concrete code `system` maps to on this device. */
    val resolved: String
        get() {
            if (this != system) return raw
            val locale = Locale.getDefault()
            if (locale.language == "zh") {
                // For example, zh with script Hant, or zh in TW, HK or MO, gives zh-Hant, while
                // zh_CN or bare zh gives zh-Hans.
                val hant = locale.script == "Hant" ||
                    locale.country in setOf("TW", "HK", "MO")
                return if (hant) "zh-Hant" else "zh-Hans"
            }
            // First supported language matching the device language; unknown
            // locales fall back to English.
            return entries.firstOrNull { it != system && it.raw == locale.language }?.raw ?: "en"
        }

    companion object {
        /**
         * Null or unrecognised codes fall back to system instead of throwing.
         */
        fun of(raw: String?): AppLanguage = entries.firstOrNull { it.raw == raw } ?: system
    }
}
