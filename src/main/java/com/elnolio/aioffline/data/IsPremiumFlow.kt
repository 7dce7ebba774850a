/*
 * Turns a stream of preference snapshots into a Boolean stream; collecting it collects upstream
 * through a wrapper collector that forwards one value per snapshot.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/** Emits the [PreferenceManager.IS_PREMIUM] value, false when unset. */
internal class IsPremiumFlow(
        private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(Collector(collector))
    }

    private class Collector(private val unsafeFlow: kotlinx.coroutines.flow.FlowCollector<Boolean>) :
            kotlinx.coroutines.flow.FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // An unset key reads as false, so downstream still gets a value for every snapshot.
            val packedValue = value[PreferenceManager.IS_PREMIUM] ?: false
            unsafeFlow.emit(packedValue)
        }
    }
}
