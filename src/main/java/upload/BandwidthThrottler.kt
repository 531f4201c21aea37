/*
 * Tells the uploader, before each round, whether today's upload allowance is used up.
 */
package upload

import storage.ConfigStorage
import storage.SharedPrefsStorage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Counts the bytes uploaded on the day of its "upload-history" entry, stored as "date|bytes". The
 * daily limit is spent once today's bytes reach [dailyLimitBytes].
 */
internal class BandwidthThrottler(
    val storage: ConfigStorage,
    val enabled: Boolean = true,
    private val dailyLimitBytes: Int = 50 * 1024 * 1024,
) {
    companion object {
        val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }

    /**
     * Read fresh on every access; storage must be a SharedPrefsStorage, or this cast throws.
     */
    private val history get() = (storage as SharedPrefsStorage).preferences.getString("upload-history", null)

    val uploadDate: String? get() = history?.substringBefore('|')

    /**
     * Parsed once at construction; a missing entry or a bad number gives 0.
     */
    var uploadedBytes: Int = history?.substringAfter('|')?.toIntOrNull() ?: 0

    /**
     * Needs all three: enabled, a stored date equal to today in the default time zone, and bytes
     * at or over the limit. E.g. "2000-01-01|1000000" is not limited today, while today's date
     * with 52428800 bytes is.
     */
    fun isLimitReached() =
        enabled && uploadDate == DATE_FORMAT.format(Date()) && uploadedBytes >= dailyLimitBytes
}
