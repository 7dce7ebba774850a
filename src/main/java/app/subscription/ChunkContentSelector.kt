/*
 * Maps a knowledge chunk to its content text, visible only within this file.
 */
package app.subscription

import com.elnolio.aioffline.data.KnowledgeChunk

private val ChunkContentSelector = { chunk: KnowledgeChunk -> chunk.content }
