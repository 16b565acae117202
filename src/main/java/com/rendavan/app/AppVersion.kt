/*
 * Builds the version label by filling a localized format with fixed values.
 */
package com.rendavan.app

/** The app's version label: version name and build number. */
object AppVersion {
    val label: String
        get() = locf("版本 %@（%@）", "2.0.7", "153")
}
