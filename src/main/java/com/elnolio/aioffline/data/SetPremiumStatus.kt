/*
 * Stores the premium flag under IS_PREMIUM in these preferences, replacing any earlier value.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setPremiumStatus(isPremium: Boolean) {
    this[PreferenceManager.IS_PREMIUM] = isPremium
}
