/*
 * Stores the completion flag under SETUP_COMPLETED in these preferences, replacing any earlier
 * value.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setSetupCompleted(completed: Boolean) {
    this[PreferenceManager.SETUP_COMPLETED] = completed
}
