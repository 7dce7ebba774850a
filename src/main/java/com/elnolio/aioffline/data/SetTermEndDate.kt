/*
 * Stores the given Long under TERM_END_DATE, replacing any earlier value.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setTermEndDate(expiry: Long) {
    this[PreferenceManager.TERM_END_DATE] = expiry
}
