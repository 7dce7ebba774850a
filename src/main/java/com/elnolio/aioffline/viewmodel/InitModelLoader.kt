package com.elnolio.aioffline.viewmodel

import com.elnolio.aioffline.data.ExamBankStore
import com.elnolio.aioffline.data.LocalKnowledgeStore
import kotlinx.coroutines.delay

/**
 * Background model loader used by [ChatViewModel.initModel].
 *
 * Responsibilities:
 *  - Load the local knowledge database
 *  - Load the exam bank database
 *
 * It runs after a short delay.
 */
class InitModelLoader(private val viewModel: ChatViewModel) {
    suspend fun run() {
        // Waits 500 ms before loading, and cancelling the coroutine during this delay skips both
        // loads.
        delay(500)
        // The knowledge store always loads before the exam bank, one after the other.
        LocalKnowledgeStore.load(viewModel.context)
        ExamBankStore.load(viewModel.context)
    }
}
