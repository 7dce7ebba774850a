/*
 * Narrows a Preferences flow to the selected model entry; each collect starts its own upstream
 * collection through SelectedModelFlowCollector.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedModelFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(SelectedModelFlowCollector(collector))
    }
}
