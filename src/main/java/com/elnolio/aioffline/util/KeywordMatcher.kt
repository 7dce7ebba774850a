/*
 * Ranks knowledge chunks by how many query words appear in their topic, content or keywords, and
 * returns the top matches.
 */
package com.elnolio.aioffline.util

import com.elnolio.aioffline.data.KnowledgeChunk

object KeywordMatcher {
    fun findRelevantChunks(query: String, chunks: List<KnowledgeChunk>, limit: Int = 4): List<KnowledgeChunk> {
        val lowerQuery = query.lowercase()
        // Only tokens longer than three characters count, so "is the sun hot?" yields no tokens
        // and returns an empty list.
        val wordTokens = lowerQuery.split(" ", ",", ".", "?").filter { it.length > 3 }
        if (wordTokens.isEmpty()) return emptyList()

        return chunks.map { chunk ->
            var score = 0
            wordTokens.forEach { token ->
                if (chunk.topic.lowercase().contains(token) ||
                    chunk.content.lowercase().contains(token) ||
                    chunk.keywords.any { it.lowercase().contains(token) }) {
                    // Each token scores at most once per chunk, by substring match.
                    score++
                }
            }
            chunk to score
        }.filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
    }
}
