/*
 * Narrows a Preferences flow to a non-null model-ready flag; each collect starts its own upstream
 * collection through ModelReadyFlowCollector.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModelReadyFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ModelReadyFlowCollector(collector))
    }
}
