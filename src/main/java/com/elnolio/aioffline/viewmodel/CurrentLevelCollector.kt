/*
 * Copies each emitted level into the view model, using "O-Level" when the value is null.
 */
package com.elnolio.aioffline.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class CurrentLevelCollector(private val viewModel: ChatViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        viewModel.currentLevel = value ?: "O-Level"
    }
}
