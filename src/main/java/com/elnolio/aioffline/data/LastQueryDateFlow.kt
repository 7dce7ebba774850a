/*
 * Turns each upstream preferences snapshot into the stored last query date string, with one
 * emission per snapshot.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastQueryDateFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // When the key is absent, the fallback emitted is an empty string rather than null.
        upstream.collect { preferences ->
            collector.emit(preferences[PreferenceManager.LAST_QUERY_DATE] ?: "")
        }
    }
}
