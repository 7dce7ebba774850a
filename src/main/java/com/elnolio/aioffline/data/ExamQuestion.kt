/*
 * Holds a question, its options, a nullable correct answer and an explanation; toChatPrompt
 * renders only the number, text and options.
 */
package com.elnolio.aioffline.data

data class ExamQuestion(
    val id: String,
    val questionNumber: Int,
    val questionText: String,
    val options: List<ExamOption>,
    val correctAnswer: String?,
    val explanation: String,
    val answerConfidence: String
) {
    fun toChatPrompt(): String {
        val sb = StringBuilder()
        sb.appendLine("Question ${questionNumber}: $questionText")
        options.forEach { opt ->
            sb.appendLine("${opt.letter}) ${opt.text}")
        }
        // trim drops the final newline left by appendLine.
        return sb.toString().trim()
    }
}
