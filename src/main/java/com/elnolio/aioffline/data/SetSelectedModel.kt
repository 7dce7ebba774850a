/*
 * Stores the given model path under SELECTED_MODEL, replacing any earlier value.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setSelectedModel(modelPath: String) {
    this[PreferenceManager.SELECTED_MODEL] = modelPath
}
