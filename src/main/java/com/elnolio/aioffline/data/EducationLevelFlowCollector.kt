/*
 * Emits the EDUCATION_LEVEL entry of every Preferences snapshot, unchanged values included, and
 * emits null when that snapshot lacks the key.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EducationLevelFlowCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferenceManager.EDUCATION_LEVEL])
    }
}
