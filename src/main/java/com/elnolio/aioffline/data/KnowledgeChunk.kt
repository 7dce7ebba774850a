package com.elnolio.aioffline.data

/**
 * One section of knowledge with its level, subject, topic, content, source and keywords.
 */
data class KnowledgeChunk(
    val id: String,
    val level: String,
    val subject: String,
    val topic: String,
    val content: String,
    val source: String,
    val keywords: List<String>
) {
    // Lower-case copies, computed lazily on first use
    val topicLower: String by lazy { topic.lowercase() }
    /**
     * Cached per instance, so repeated matching lowercases long content only once.
     */
    val contentLower: String by lazy { content.lowercase() }
    val subjectLower: String by lazy { subject.lowercase() }
    /**
     * Keeps keyword order and duplicates.
     */
    val keywordsLower: List<String> by lazy { keywords.map { it.lowercase() } }
}
