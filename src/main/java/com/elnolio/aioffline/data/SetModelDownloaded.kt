/*
 * Stores the downloaded flag under MODEL_DOWNLOADED in these preferences, replacing any earlier
 * value.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setModelDownloaded(downloaded: Boolean) {
    this[PreferenceManager.MODEL_DOWNLOADED] = downloaded
}
