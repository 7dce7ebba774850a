/*
 * Emits, for each upstream preferences snapshot, whether setup is marked as completed.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SetupCompletedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key counts as not completed, so the flow emits false.
        upstream.collect { preferences ->
            collector.emit(preferences[PreferenceManager.SETUP_COMPLETED] ?: false)
        }
    }
}
