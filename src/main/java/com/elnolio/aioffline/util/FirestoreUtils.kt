/*
 * Reads loosely typed values out of document maps, falling back to defaults, and builds Timestamps
 * from the current time or from epoch milliseconds.
 */
package com.elnolio.aioffline.util

import com.google.firebase.Timestamp
import java.util.Date

object FirestoreUtils {

    fun getDateAsLong(data: Map<String, Any?>, key: String, default: Long = 0L): Long {
        // A Timestamp becomes epoch milliseconds; Long is matched before Number so it passes
        // through unchanged, while an Integer or Double is converted, a Double truncated toward
        // zero.
        return when (val value = data[key]) {
            is Timestamp -> value.toDate().time
            is Long -> value
            is Number -> value.toLong()
            else -> default
        }
    }

    fun now(): Timestamp =
        Timestamp(Date())

    fun toTimestamp(millis: Long): Timestamp =
        Timestamp(Date(millis))

    /**
     * Returns the first value that is a non-blank String, skipping missing, non-string and blank
     * entries; for keys [a, b] with a = " " and b = "x", the result is "x".
     */
    fun getStringSafe(data: Map<String, Any?>, keys: List<String>, defaultValue: String = "") =
        keys.firstNotNullOfOrNull { (data[it] as? String)?.takeIf { value -> value.isNotBlank() } } ?: defaultValue

    /**
     * Keys are tried in order; a Boolean or a case-insensitive "true"/"false" string decides, and
     * any other value falls through to the next key.
     */
    fun getBooleanSafe(data: Map<String, Any?>, keys: List<String>, defaultValue: Boolean = false): Boolean {
        for (key in keys) {
            val raw = data[key]
            when (raw) {
                is Boolean -> return raw
                is String -> {
                    if (raw.equals("true", ignoreCase = true)) return true
                    if (raw.equals("false", ignoreCase = true)) return false
                }
            }
        }
        return defaultValue
    }
}
