/*
 * Sends a tapped exam question to the chat screen, together with an explanation built from its
 * answer.
 */
package app.subscription

import com.elnolio.aioffline.data.ExamQuestion
import com.elnolio.aioffline.ui.ChatActivity

class ExamQuestionHandler(
    private val fragment: ExamModeFragment
) : (ExamQuestion) -> Unit {
    override fun invoke(question: ExamQuestion) {
        // A null or blank correct answer gives an empty explanation rather than one naming no
        // option.
        val explanation = if (!question.correctAnswer.isNullOrBlank())
            "The correct answer is Option ${question.correctAnswer}. ${question.explanation}"
        else ""
        (fragment.activity as? ChatActivity)?.let {
            it.interceptQuery(question.toChatPrompt(), explanation)
            it.showChatView()
        }
    }
}
