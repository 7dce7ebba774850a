/*
 * Turns a stream of preference snapshots into an Int stream; each collection subscribes upstream
 * anew through a wrapper collector, so emissions follow upstream order and timing.
 */
package com.elnolio.aioffline.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/** Emits the [PreferenceManager.OFFLINE_QUERY_COUNT] value, 0 when unset. */
internal class OfflineQueryCountFlow(
        private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>) {
        upstream.collect(Collector(collector))
    }

    private class Collector(private val unsafeFlow: kotlinx.coroutines.flow.FlowCollector<Int>) :
            kotlinx.coroutines.flow.FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // An unset counter reads as 0 rather than skipping the snapshot.
            val packedValue = value[PreferenceManager.OFFLINE_QUERY_COUNT] ?: 0
            unsafeFlow.emit(packedValue)
        }
    }
}
