/*
 * Shows the status text of the model that is currently downloading. If none is, it uses the
 * selected model, or the file name of ModelDownloader.MODEL_0_5B when nothing is selected.
 * Progress comes from ModelDownloader.progressMap, not from the emitted map.
 */
package com.elnolio.aioffline.viewmodel

import com.elnolio.aioffline.data.ModelDownloader
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

class ModelStatusCollector(private val viewModel: ChatViewModel) : FlowCollector<Map<String, String>> {
    override suspend fun emit(statusMap: Map<String, String>) {
        val model = viewModel.preferenceManager.selectedModel.first() ?: ModelDownloader.MODEL_0_5B.fileName
        val progressMap = ModelDownloader.progressMap.value
        val actualActiveModel = progressMap.entries.firstOrNull { it.value in 0..<100 }?.key ?: model
        val status = statusMap[actualActiveModel]
        // A model with no status entry leaves the current status text in place.
        if (status != null) {
            viewModel._modelStatus.value = status
        }
    }
}
