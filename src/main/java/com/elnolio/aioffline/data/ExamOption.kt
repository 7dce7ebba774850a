/*
 * An answer option for an exam question: a letter label and its text.
 */
package com.elnolio.aioffline.data

data class ExamOption(val letter: String, val text: String)
