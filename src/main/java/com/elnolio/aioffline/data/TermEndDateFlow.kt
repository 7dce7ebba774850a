/*
 * Projects each upstream preferences snapshot onto the stored term end value as a Long.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TermEndDateFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // When no value is stored, the flow emits 0L.
        upstream.collect { preferences ->
            collector.emit(preferences[PreferenceManager.TERM_END_DATE] ?: 0L)
        }
    }
}
