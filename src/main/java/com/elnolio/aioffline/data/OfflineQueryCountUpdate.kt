/*
 * Merges a reported query count into a preferences edit: on the stored date the count only rises,
 * and on any other date both count and date are replaced.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.MutablePreferences

/** Updates offline query counter. */
internal fun MutablePreferences.applyOfflineQueryCount(
        date: String,
        count: Int
) {
    val currentCount = this[PreferenceManager.OFFLINE_QUERY_COUNT] ?: 0
    val lastDate = this[PreferenceManager.LAST_QUERY_DATE] ?: ""

    if (date == lastDate) {
        // With 3 stored, reporting 2 keeps 3 and reporting 5 stores 5.
        if (count > currentCount) {
            this[PreferenceManager.OFFLINE_QUERY_COUNT] = count
        }
    } else {
        this[PreferenceManager.OFFLINE_QUERY_COUNT] = count
        this[PreferenceManager.LAST_QUERY_DATE] = date
    }

}
