/*
 * Decodes a JSON version feed into optional per-platform entries and compares dotted version
 * strings to decide whether to offer an update. parse produces a Latest whose Entry values carry a
 * version, an optional URL and localized notes. shouldPrompt calls compare, which turns both
 * strings into integer lists through parts.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Decodes the version feed (served at a static URL) and does the small amount of version math
 * an update checker needs.
 *
 * Index keys: "android" | "ios" | "mac".
 */
object UpdateCheck {
    /** Version feed location. */
    const val LATEST_URL: String = "https://downloads.example/app/latest.json"

    @Serializable
    data class Entry(
        val version: String,
        val url: String? = null,
        /** Locale -> note body. */
        val notes: Map<String, String>? = null,
    ) {
        /** Pick the best notes body for a language tag: exact match, then English, then
         *  "zh-Hans", then whichever exists. */
        fun notes(lang: String): String? {
            val n = notes ?: return null
            // With lang "de" and notes holding only "fr" and "en", the "en" body is returned; an
            // empty map falls through to null.
            return n[lang] ?: n["en"] ?: n["zh-Hans"] ?: n.values.firstOrNull()
        }
    }

    @Serializable
    data class Latest(
        val android: Entry? = null,
        val ios: Entry? = null,
        val mac: Entry? = null,
    )

    /**
     * ignoreUnknownKeys lets the feed carry extra platforms or fields without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Decode the index; returns null on any parse failure (leniently). */
    fun parse(text: String): Latest? = runCatching { json.decodeFromString<Latest>(text) }.getOrNull()

    /** Numeric component list, e.g. "1.2.25" -> [1,2,25]. Tolerates a leading "v" and pre-release
     *  suffixes ("2.0.0-beta" -> [2,0,0]). */
    private fun parts(v: String): List<Int> =
        v.trim().removePrefix("v").split('.').map { p ->
            p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }

    /** -1 / 0 / 1 semantic-ish compare (missing trailing components = 0). */
    fun compare(a: String, b: String): Int {
        val pa = parts(a); val pb = parts(b)
        // Non-numeric components become 0, so "2.0.0-beta" compares equal to "2.0.0", and "1.2"
        // equals "1.2.0".
        for (i in 0 until maxOf(pa.size, pb.size)) {
            // The comparison is numeric per component, so "1.10" vs "1.9" gives 10 vs 9 and a
            // positive result.
            val c = (pa.getOrElse(i) { 0 }).compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /** Should we prompt? Only when `latest` is newer than the running `current` and isn't the
     *  version the user already skipped. */
    fun shouldPrompt(current: String, latest: String, skipped: String?): Boolean {
        if (compare(latest, current) <= 0) return false
        // The skipped version is compared numerically, so a stored "v1.3" also suppresses a feed
        // value of "1.3.0".
        if (skipped != null && compare(skipped, latest) == 0) return false
        return true
    }
}
