package com.elnolio.aioffline.viewmodel

import android.util.Log
import com.elnolio.ai.zimsec.AIManager
import com.elnolio.aioffline.data.LocalKnowledgeStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles the AI generation work.
 *
 * Main responsibility:
 *  - Call the AI engine (via `AIManager`)
 *  - Stream tokens into the ViewModel as they arrive
 *  - Track timing metrics (prefill vs total)
 */
class AiGenerationTask(
    private val viewModel: ChatViewModel,
    private val hint: String,
    private val question: String
) {
    suspend fun run() {
        // Exits before any search when the AI isn't READY, and clears the generating flag so the
        // UI doesn't stay busy.
        if (viewModel._aiStatus.value != AIStatus.READY) {
            viewModel._modelStatus.value = "❌ AI not ready"
            viewModel._isGenerating.value = false
            return
        }

        try {
            viewModel._modelStatus.value = "🧠 Thinking... "

            val searchResult: LocalKnowledgeStore.ScoredSearchResult?
            val context: String

            // fast path for exam-mode (hint provided) – skip heavy RAG lookup
            val isExamMode = hint.isNotBlank()
            if (isExamMode) {
                Log.d("ChatViewModel", "⚡ Exam Mode detected: Bypassing RAG search for instant reply")
                searchResult = null
                context = "[EXAM CONTEXT]: $hint"
            } else {
                // standard/lesson flow: search local knowledge DB
                val result = withContext(Dispatchers.Default) {
                    AiSearchTask(viewModel, question).run()
                }
                searchResult = result
                
                val contextBuilder = StringBuilder()
                val maxContextChars = 800 
                for (item in result.results) {
                    val prefix = "[${item.chunk.topic}] "
                    // The budget counts the text already added plus this prefix. For example, with
                    // 700 chars used and a 12-char prefix, 88 remain. The added "..." and
                    // separators aren't counted, so the total can slightly exceed 800.
                    val remaining = maxContextChars - contextBuilder.length - prefix.length
                    // Stops when fewer than 50 chars would be left rather than adding a tiny
                    // fragment.
                    if (remaining < 50) break
                    
                    val content = if (item.chunk.content.length > remaining) {
                        item.chunk.content.substring(0, remaining) + "..."
                    } else {
                        item.chunk.content
                    }
                    contextBuilder.append(prefix).append(content).append("\n\n")
                }
                context = contextBuilder.toString().trim()
            }
            
            // Even if context is empty, we proceed to AI 
            // as it can use its general knowledge.
            
            val topMatch = searchResult?.results?.firstOrNull()
            val secondMatch = searchResult?.results?.getOrNull(1)
            // This is zero in exam mode, which rules out the direct-answer path.
            val queryLength = searchResult?.queryWords?.size ?: 0
            
            // Direct answer only when the top match covers every query word,
            // scores high enough and clearly beats the runner-up
            if (searchResult != null &&
                topMatch != null &&
                queryLength > 0 &&
                topMatch.matchedWords.size == queryLength &&
                topMatch.score >= 35 &&
                (secondMatch == null || (topMatch.score - secondMatch.score) >= 10)
            ) {
                // For example, with 3 query words all matched, a score of 40 against a runner-up
                // of 29 qualifies, but 40 against 31 does not.
                viewModel.stopThinkingAnimation(); FinishWithDirectAnswerWork(viewModel, topMatch.chunk, question).run()
                return
            }

            // Each past answer is cut to 200 characters to keep the prompt short.
            val historyForPrompt = viewModel.conversationHistory.joinToString("\n") { (q, a) ->
                "Student: $q\nZEXA: ${a.take(200)}"
            }

            val prompt = viewModel.buildPrompt(
                question,
                context,
                viewModel.currentLevel,
                historyForPrompt,
                hint
            )

            // Zero means no token has arrived yet. The token callback records the time only once.
            var firstTokenTime = 0L
            val startTime = System.currentTimeMillis()

            AIManager.streamZexaResponse(
                prompt,
                2000,
                { token ->
                    if (firstTokenTime == 0L) firstTokenTime = System.currentTimeMillis()
                    viewModel.handleNewToken(token)
                },
                {
                    val endTime = System.currentTimeMillis()
                    val totalSeconds = (endTime - startTime) / 1000.0
                    val prefillSeconds = if (firstTokenTime > 0) (firstTokenTime - startTime) / 1000.0 else 0.0
                    var timeLabel = String.format("Prefill: %.1fs | Total: %.1fs", prefillSeconds, totalSeconds)
                    
                    // Exam-mode context is never blank, so this note applies only to searches that
                    // found nothing.
                    if (context.isBlank() && !viewModel.currentLevel.startsWith("Tertiary")) {
                        timeLabel += " • General knowledge - verify with textbook"
                    }
                    viewModel.finishGeneration(question, timeLabel)
                }
            )
        } catch (e: CancellationException) {
            // A cancelled run is no error; whoever cancelled it resets the generating flag.
            throw e
        } catch (e: Exception) {
            // Any other exception resets the generating flag so a new request can start.
            viewModel._isGenerating.value = false
            viewModel._modelStatus.value = "❌ Error"
        }
    }
}
