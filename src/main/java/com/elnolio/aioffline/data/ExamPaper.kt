/*
 * Groups one exam paper's identifying fields, source file and its question list.
 */
package com.elnolio.aioffline.data

data class ExamPaper(
    val subject: String,
    val level: String,
    val paperCode: String,
    val paperName: String,
    val paperType: String,
    val questions: List<ExamQuestion>,
    val sourceFile: String
)
