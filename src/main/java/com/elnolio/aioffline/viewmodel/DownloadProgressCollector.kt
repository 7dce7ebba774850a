/*
 * Turns each download-progress map into the view model's progress value. While a download is under
 * way, it switches the AI status to downloading.
 */
package com.elnolio.aioffline.viewmodel

import com.elnolio.aioffline.data.ModelDownloader
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

class DownloadProgressCollector(private val viewModel: ChatViewModel) : FlowCollector<Map<String, Int>> {
    override suspend fun emit(map: Map<String, Int>) {
        val model = viewModel.preferenceManager.selectedModel.first() ?: ModelDownloader.MODEL_0_5B.fileName
        // The first entry still between 0 and 99 wins. If none is, the selected model's entry is
        // used, and if that model is absent from the map, state stays untouched.
        val activeKey = map.entries.firstOrNull { it.value in 0..<100 }?.key ?: model
        val pct = map[activeKey] ?: return
        viewModel._downloadProgress.value = pct
        if (pct in 0..<100 && viewModel._aiStatus.value != AIStatus.DOWNLOADING) {
            viewModel._aiStatus.value = AIStatus.DOWNLOADING
        }
    }
}
