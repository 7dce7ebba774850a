/*
 * Stores the ready flag under MODEL_READY in these preferences, replacing any earlier value.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setModelReady(ready: Boolean) {
    this[PreferenceManager.MODEL_READY] = ready
}
