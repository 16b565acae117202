/*
 * Holds a serializable, fully mutable brand record. It derives the logo asset name from the id and
 * computes short uppercase initials from the name as a fallback.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/**
 * Equipment brand catalog entry, with an initials generator.
 * Logo: asset name `ccr-brand-<id>`.
 */
@Serializable
data class CCRBrand(
    var id: String,
    var name: String,
    var company: String? = null,
    var country: String? = null,
    var web: String? = null,
    var logo: String? = null,
    var color: String? = null,
    var custom: Boolean? = null,
) {
    /**
     * A missing custom flag counts as not custom.
     */
    fun isCustom(): Boolean = custom ?: false

    /** Asset name `ccr-brand-<id>`. */
    val assetName: String get() = "ccr-brand-$id"

    /**
     * Fallback initials: if the first word of `name` already looks like an acronym
     * (2-4 chars, all caps, contains a letter) → use it as-is; else combine the initials of the
     * first and second words; else the first two alphanumeric characters, uppercased.
     */
    fun getInitials(): String {
        // Splits on runs of anything but letters and digits and drops empty pieces, so "Foo-Bar 2"
        // gives Foo, Bar, 2.
        val parts = name.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        val first = parts.firstOrNull()
        // A name like "ABC" is kept whole, but "12" is rejected because it has no letter.
        if (first != null && first.length in 2..4 && first == first.uppercase()
            && first.any { it.isLetter() }) return first
        // Requires two words, at least one longer than one character: "Deep Dive" gives DD, but "A
        // B" falls through.
        if (parts.size >= 2 && (parts[0].length > 1 || parts[1].length > 1))
            return ("${parts[0][0]}${parts[1][0]}").uppercase()
        // Takes the first two letters or digits of the whole name: "Xylo" gives XY, and an empty
        // name gives an empty string.
        return name.filter { it.isLetterOrDigit() }.take(2).uppercase()
    }
}
