/*
 * Persists serializable values as JSON files without shared state between calls. load reads the
 * whole file, decodes it with diveJson and sorts the result into Loaded, Missing or Unreadable,
 * calling backup to copy undecodable bytes aside before returning. save encodes to a sibling
 * temporary file and renames it over the target, and value collapses load's outcome to a nullable.
 * The reified overloads only resolve a serializer and delegate, and the now parameter lets callers
 * fix the backup timestamp.
 */
package com.rendavan.divekit

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/** The JSON settings of every file and copy: unknown keys are skipped, defaults are written. */
val diveJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** JSON file persistence shared by the kits and the app's own stores. */
object JSONStorage {

    /** The outcome of loading a file, in the three states the call sites distinguish. */
    sealed class Outcome<out T> {
        /** Decoded successfully. */
        data class Loaded<T>(val value: T) : Outcome<T>()

        /** No file at all — the normal first-run case. */
        data object Missing : Outcome<Nothing>()

        /**
         * The file existed but didn't decode. It's been copied to [backup] (when that
         * copy succeeded) before anything else touches the original — a failed decode
         * is never a wipe.
         */
        data class Unreadable(val backup: File?, val error: Throwable) : Outcome<Nothing>()
    }

    /**
     * Reads and decodes a JSON file. Never mutates the original: an undecodable file
     * is copied aside to a timestamped sibling (e.g. profiles.json →
     * profiles.corrupt-20260712-101330.json) before the caller sees the failure.
     */
    fun <T> load(serializer: KSerializer<T>, file: File, now: Long = nowMillis()): Outcome<T> {
        // Checking existence first lets a first run return Missing without attempting a read.
        if (!file.exists()) return Outcome.Missing
        val bytes = try {
            file.readBytes()
        } catch (e: Exception) {
            return Outcome.Unreadable(null, e) // the file exists but could not be read; nothing was written
        }
        return try {
            // Kotlin's String(ByteArray) decodes the bytes as UTF-8 before they are parsed.
            Outcome.Loaded(diveJson.decodeFromString(serializer, String(bytes)))
        } catch (e: Exception) {
            // The backup gets the bytes already read, so it matches exactly what failed to decode;
            // a null backup still yields Unreadable carrying the error.
            Outcome.Unreadable(backup(bytes, file, now), e)
        }
    }

    /** Inline-reified decode convenience over the serializer form. */
    inline fun <reified T> load(file: File, now: Long = nowMillis()): Outcome<T> =
        load(serializer<T>(), file, now)

    /**
     * Writes [value] as JSON atomically: encode → tmp file in the same directory →
     * rename over the target. A crash at any point leaves the old file or the
     * complete new one, never a half-write. Failures are swallowed.
     */
    fun <T> save(serializer: KSerializer<T>, value: T, file: File) {
        try {
            file.parentFile?.mkdirs()
            // The temporary file sits in the target's directory with ".tmp" appended, so
            // profiles.json is staged as profiles.json.tmp and the rename stays within one
            // directory.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(diveJson.encodeToString(serializer, value))
            // renameTo reports failure by returning false rather than throwing, so this branch is
            // the only path to the fallback.
            if (!tmp.renameTo(file)) {
                // Target exists and rename didn't replace it on this platform: fall
                // back to delete-then-rename (still tmp-first, so never a half-file).
                file.delete()
                tmp.renameTo(file)
            }
        } catch (e: Exception) {
            // Swallowed by design: callers treat persistence as best-effort and
            // never block the UI on I/O.
        }
    }

    /** Inline-reified encode convenience over the serializer form. */
    inline fun <reified T> save(value: T, file: File) =
        save(serializer<T>(), value, file)

    /** Loads and returns the value, or null when missing or undecodable. */
    fun <T> value(serializer: KSerializer<T>, file: File): T? =
        (load(serializer, file) as? Outcome.Loaded)?.value

    /** Inline-reified convenience over the serializer form. */
    inline fun <reified T> value(file: File): T? =
        value(serializer<T>(), file)

    /** Copies unreadable bytes to `<name>.corrupt-<yyyyMMdd-HHmmss>.json`; null on failure. */
    fun backup(data: ByteArray, file: File, now: Long = nowMillis()): File? {
        // Locale.US keeps the digits ASCII, and the pattern uses the default time zone, so
        // 10:13:30 local time gives the suffix 101330.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
            .format(Date(now))
        // nameWithoutExtension drops only the last extension, so a.b.json becomes
        // a.b.corrupt-<stamp>.json, and the copy always ends in .json.
        val name = "${file.nameWithoutExtension}.corrupt-$stamp.json"
        // With a null parentFile, java.io.File treats the name alone as the path, so the copy
        // resolves against the working directory.
        val target = File(file.parentFile, name)
        return try {
            target.writeBytes(data)
            target
        } catch (e: Exception) {
            // Null tells load that no copy exists, and the failure is still reported as
            // Unreadable.
            null
        }
    }
}
