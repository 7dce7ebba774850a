/*
 * Emits the MODEL_DOWNLOADED flag of every Preferences snapshot, substituting false when the key
 * is unset, so downstream never receives null.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ModelDownloadedFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferenceManager.MODEL_DOWNLOADED] ?: false)
    }
}
