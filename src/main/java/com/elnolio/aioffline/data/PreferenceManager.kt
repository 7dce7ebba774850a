/*
 * Keeps onboarding, model, subscription, guest-mode and daily offline-query state in one
 * Preferences DataStore. Each read is a Flow mapped from the store's data stream, so it emits
 * again after every edit, even an edit of an unrelated key. Missing boolean, int and long keys
 * fall back to defaults, while missing string keys come back as null. Each setter is a suspend
 * function that runs one edit transaction, and two of them write a pair of keys in a single
 * transaction.
 */
package com.elnolio.aioffline.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's one preferences store. */
val Context.dataStore by preferencesDataStore(name = "zexa_preferences")

/**
 * Any Context will do here, because the top-level preferencesDataStore delegate hands back one
 * store per process for that file name, which is what the library requires.
 */
class PreferenceManager(private val context: Context) {

    // These are cold flows: collecting one reads the stored file and then follows later writes, so
    // collectors may see the same value repeated.
    val isSetupCompleted: Flow<Boolean> = context.dataStore.data
        .map { preferences -> preferences[SETUP_COMPLETED] ?: false }

    val isLevelSelected: Flow<Boolean> = context.dataStore.data
        .map { preferences -> preferences[LEVEL_SELECTED] ?: false }

    val isModelDownloaded: Flow<Boolean> = context.dataStore.data
        .map { preferences -> preferences[MODEL_DOWNLOADED] ?: false }

    val educationLevel: Flow<String?> = context.dataStore.data
        .map { preferences -> preferences[EDUCATION_LEVEL] }

    val contentLevel: Flow<String?> = context.dataStore.data
        .map { preferences -> preferences[CONTENT_LEVEL] }

    val selectedModel: Flow<String?> = context.dataStore.data
        .map { preferences -> preferences[SELECTED_MODEL] }

    val isModelReady: Flow<Boolean> = context.dataStore.data
        .map { preferences -> preferences[MODEL_READY] ?: false }

    val isPremium: Flow<Boolean> = context.dataStore.data
        .map { preferences -> preferences[IS_PREMIUM] ?: false }

    // With no count stored yet, readers get 0.
    val offlineQueryCount: Flow<Int> = context.dataStore.data
        .map { preferences -> preferences[OFFLINE_QUERY_COUNT] ?: 0 }

    val lastQueryDate: Flow<String?> = context.dataStore.data
        .map { preferences -> preferences[LAST_QUERY_DATE] }

    // Until setDailyLimit runs, the limit reads as 3, and this default is never written to disk.
    val dailyLimit: Flow<Int> = context.dataStore.data
        .map { preferences -> preferences[DAILY_LIMIT] ?: 3 }

    // 0L is both the default and the value clearSubscription writes, so a cleared term cannot be
    // told apart from one that was never set.
    val termEndDate: Flow<Long> = context.dataStore.data
        .map { preferences -> preferences[TERM_END_DATE] ?: 0L }

    val isGuestMode: Flow<Boolean> = context.dataStore.data
        .map { preferences -> preferences[IS_GUEST_MODE] ?: false }

    // Read in call form by the screens and ZexaQueryManager
    @JvmName("isPremiumFlow") fun isPremium(): Flow<Boolean> = IsPremiumFlow(context.dataStore.data)
    // The JvmName annotations give these functions their own bytecode names, since each would
    // otherwise have the same JVM signature as the getter of the matching property above
    // (isPremium() for both, for example).
    @JvmName("isLevelSelectedFlow") fun isLevelSelected(): Flow<Boolean> = LevelSelectedFlow(context.dataStore.data)
    @JvmName("isModelDownloadedFlow") fun isModelDownloaded(): Flow<Boolean> = ModelDownloadedFlow(context.dataStore.data)
    @JvmName("offlineQueryCountFlow") fun getOfflineQueryCount(): Flow<Int> = OfflineQueryCountFlow(context.dataStore.data)
    @JvmName("lastQueryDateFlow") fun getLastQueryDate(): Flow<String> = LastQueryDateFlow(context.dataStore.data)
    @JvmName("dailyLimitFlow") fun getDailyLimit(): Flow<Int> = DailyLimitFlow(context.dataStore.data)

    suspend fun setSetupCompleted(completed: Boolean) {
        // edit applies the block as one atomic read-modify-write and suspends until the change is
        // persisted; a failed write surfaces as an exception from this call.
        context.dataStore.edit { preferences ->
            preferences[SETUP_COMPLETED] = completed
        }
    }

    suspend fun setLevelSelected(selected: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[LEVEL_SELECTED] = selected
        }
    }

    suspend fun setModelDownloaded(downloaded: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[MODEL_DOWNLOADED] = downloaded
        }
    }

    suspend fun setEducationLevel(level: String) {
        context.dataStore.edit { preferences ->
            preferences[EDUCATION_LEVEL] = level
        }
    }

    suspend fun setContentLevel(level: String) {
        context.dataStore.edit { preferences ->
            preferences[CONTENT_LEVEL] = level
        }
    }

    suspend fun setSelectedModel(model: String) {
        context.dataStore.edit { preferences ->
            preferences[SELECTED_MODEL] = model
        }
    }

    suspend fun setModelReady(ready: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[MODEL_READY] = ready
        }
    }

    suspend fun setPremiumStatus(premium: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[IS_PREMIUM] = premium
        }
    }

    suspend fun setDailyLimit(limit: Int) {
        context.dataStore.edit { preferences ->
            preferences[DAILY_LIMIT] = limit
        }
    }

    suspend fun setTermEndDate(endDate: Long) {
        context.dataStore.edit { preferences ->
            preferences[TERM_END_DATE] = endDate
        }
    }

    // Both subscription keys change inside one transaction, so a collector never sees premium off
    // with an old end date still present.
    suspend fun clearSubscription() {
        context.dataStore.edit { preferences ->
            preferences[IS_PREMIUM] = false
            preferences[TERM_END_DATE] = 0L
        }
    }

    suspend fun setGuestMode(isGuest: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[IS_GUEST_MODE] = isGuest
        }
    }

    // Count and date are written together, so readers of offlineQueryCount and lastQueryDate
    // always see a matching pair from the same update.
    suspend fun updateOfflineQueryCount(count: Int, date: String) {
        context.dataStore.edit { preferences ->
            preferences[OFFLINE_QUERY_COUNT] = count
            preferences[LAST_QUERY_DATE] = date
        }
    }
    // The strings are the names persisted on disk, so renaming a key, or changing its type, leaves
    // the old value unreadable under the new key.
    companion object {
        val SETUP_COMPLETED = booleanPreferencesKey("setup_completed")
        val LEVEL_SELECTED = booleanPreferencesKey("is_level_selected")
        val MODEL_DOWNLOADED = booleanPreferencesKey("is_model_downloaded")
        val EDUCATION_LEVEL = stringPreferencesKey("education_level")
        val CONTENT_LEVEL = stringPreferencesKey("content_level")
        val SELECTED_MODEL = stringPreferencesKey("selected_model")
        val MODEL_READY = booleanPreferencesKey("model_ready")
        val IS_PREMIUM = booleanPreferencesKey("is_premium")
        val OFFLINE_QUERY_COUNT = intPreferencesKey("offline_query_count")
        val LAST_QUERY_DATE = stringPreferencesKey("last_query_date")
        val DAILY_LIMIT = intPreferencesKey("daily_limit")
        val TERM_END_DATE = longPreferencesKey("term_end_date")
        val IS_GUEST_MODE = booleanPreferencesKey("is_guest_mode")
    }
}
