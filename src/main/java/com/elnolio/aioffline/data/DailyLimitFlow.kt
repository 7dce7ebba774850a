/*
 * Projects each upstream preferences snapshot onto the daily limit and emits one Int per snapshot.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DailyLimitFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // When the key is absent, the flow emits 2.
        upstream.collect { preferences ->
            collector.emit(preferences[PreferenceManager.DAILY_LIMIT] ?: 2)
        }
    }
}
