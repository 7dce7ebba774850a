/*
 * Answers a question from a matched syllabus chunk. It takes up to 900 characters of the chunk,
 * tries a polish pass limited to 9 seconds, and then writes the final message with a source line.
 * Last, on the main dispatcher, it updates the bounded history and resets the generation state.
 */
package com.elnolio.aioffline.viewmodel

import com.elnolio.ai.zimsec.AIManager
import com.elnolio.aioffline.data.KnowledgeChunk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class FinishWithDirectAnswerWork(private val viewModel: ChatViewModel, private val chunk: KnowledgeChunk, private val question: String) {
    suspend fun run() {
        val directAnswer = chunk.content.take(900)
        viewModel.repository.updateLastMessage("⚡ Found it in the syllabus — polishing your answer...")

        // withTimeoutOrNull gives null on timeout, which runs the fallback block. A polish pass
        // that returns null itself also reaches it and stops generation. Either way, the raw
        // excerpt becomes the answer.
        val polishedAnswer: String? = withTimeoutOrNull(9_000L) {
            viewModel.runPolishPass(question, directAnswer)
        } ?: run {
            // Polish timed out — stop the native generation
            AIManager.stopGeneration()

            null
        }

        val answer = if (polishedAnswer.isNullOrBlank()) directAnswer else polishedAnswer
        val source = "\n\n— Source: ${chunk.topic} (${chunk.source})"
        val footer = "⚡ Instant • Syllabus Match"

        withContext(Dispatchers.Main) {
            viewModel.repository.updateLastMessage(answer + source, footer)
            // ── Save to bounded conversation history ──────────────────────
            viewModel.conversationHistory.addLast(Pair(question, answer))
            // Keeps at most the four newest question–answer pairs, so a fifth addition drops the
            // oldest.
            if (viewModel.conversationHistory.size > 4) viewModel.conversationHistory.removeFirst()

            viewModel._isGenerating.value = false
            viewModel._modelStatus.value = "✅ Ready"
            viewModel._streamBuffer.setLength(0)
            viewModel.repository.persistFinalState()
        }
    }
}
