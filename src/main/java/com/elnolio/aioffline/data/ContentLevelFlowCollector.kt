/*
 * Emits the CONTENT_LEVEL entry of every Preferences snapshot, unchanged values included, and
 * emits null when that snapshot lacks the key.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ContentLevelFlowCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferenceManager.CONTENT_LEVEL])
    }
}
