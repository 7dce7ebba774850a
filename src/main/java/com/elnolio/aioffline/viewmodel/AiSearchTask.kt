package com.elnolio.aioffline.viewmodel

import com.elnolio.aioffline.data.LocalKnowledgeStore

/**
 * Helper that performs the RAG/search work used
 * by the AI generation flow.
 */
class AiSearchTask(private val viewModel: ChatViewModel, private val question: String) {
    suspend fun run(): LocalKnowledgeStore.ScoredSearchResult {
        // The search is limited to the ViewModel's current level, which is read each time this
        // runs.
        return LocalKnowledgeStore.searchScored(viewModel.context, question, viewModel.currentLevel)
    }
}
