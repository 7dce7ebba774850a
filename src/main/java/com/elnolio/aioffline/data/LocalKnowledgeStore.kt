/*
 * Loads the app's JSON knowledge assets into memory as KnowledgeChunk records and answers
 * level-filtered searches, subject lists and topic lists over them. load() finds matching asset
 * files, parses each one in parallel in one of three layouts (flat array, hierarchical "structure"
 * tree, or arbitrary nested object) and then replaces allChunks and rebuilds keywordIndex. Every
 * public query calls load() first, so callers need no separate setup step. searchScored() scores
 * chunks against the query words and keeps up to 200 recent results in an LRU cache guarded by its
 * own lock.
 */
package com.elnolio.aioffline.data

import android.content.Context
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object LocalKnowledgeStore {

    private const val TAG = "ZEXA_Knowledge"
    /**
     * Topic-node content longer than this is split into 2500-character pieces that overlap by 250
     * characters.
     */
    private const val MAX_CHUNK_CONTENT_LENGTH = 3000
    private const val SEARCH_CACHE_MAX_SIZE = 200

    /**
     * Being non-empty doubles as the "loaded" flag, so a load that yields zero chunks is retried
     * on every later call.
     */
    private var allChunks = listOf<KnowledgeChunk>()
    /**
     * Maps each lowercased keyword to every chunk that carries it; a chunk that lists the same
     * keyword twice appears twice in that list.
     */
    private var keywordIndex = mapOf<String, List<KnowledgeChunk>>()

    // Access-ordered map that drops the least recently used entry once full
    private val searchCache = object : LinkedHashMap<String, ScoredSearchResult>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ScoredSearchResult>): Boolean {
            // Runs after each insert, so the cache never holds more than 200 entries; only the
            // least recently read or written entry is evicted.
            return size > SEARCH_CACHE_MAX_SIZE
        }
    }
    /**
     * LinkedHashMap is not thread-safe, and in access order even a get reorders entries, so reads
     * and writes both take this lock.
     */
    private val searchCacheLock = Any()
    /**
     * A coroutine Mutex, so a second caller suspends instead of blocking a thread while the first
     * load runs.
     */
    private val loadMutex = Mutex()

    /**
     * matchedWords holds the unstemmed query words that hit at least one field of the chunk.
     */
    data class ScoredChunk(val chunk: KnowledgeChunk, val score: Int, val matchedWords: Set<String>)
    data class ScoredSearchResult(val results: List<ScoredChunk>, val queryWords: List<String>)

    private fun buildKeywordIndex() {
        val index = mutableMapOf<String, MutableList<KnowledgeChunk>>()
        for (chunk in allChunks) {
            for (kw in chunk.keywords) {
                index.getOrPut(kw.lowercase()) { mutableListOf() }.add(chunk)
            }
        }
        // The index is built in a local map and assigned in one step, so the field is never seen
        // half-filled.
        keywordIndex = index
    }

    /**
     * For 6000 characters, size 2500 and overlap 250, this yields [0,2500), [2250,4750) and
     * [4500,6000). The overlap must be smaller than chunkSize, or start never advances.
     */
    private fun chunkLongText(text: String, chunkSize: Int, overlap: Int): List<String> {
        val chunks = mutableListOf<String>()
        var start = 0
        while (start < text.length) {
            val end = minOf(start + chunkSize, text.length)
            chunks.add(text.substring(start, end))
            if (end == text.length) break
            start = end - overlap
        }
        return chunks
    }

    /**
     * Walks any nested object and turns long strings and string arrays into chunks titled by their
     * key path joined with " > ". Recursion stops below depth 10.
     */
    private fun deepFlattenJson(
        json: JSONObject,
        results: MutableList<KnowledgeChunk>,
        level: String,
        subject: String,
        currentTopicTitle: String = "",
        depth: Int = 0
    ) {
        if (depth > 10) return
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // These keys hold metadata or the hierarchical layout handled elsewhere, so they never
            // become chunks.
            if (key == "structure" || key == "meta" || key == "metadata" || key == "paperInfo") continue
            // Values that are not strings, arrays or objects, such as numbers and booleans, match
            // no branch below and are ignored.
            val value = json.opt(key) ?: continue
            val newTitle = if (currentTopicTitle.isEmpty()) key else "$currentTopicTitle > $key"

            when (value) {
                is String -> {
                    // Strings of 40 characters or fewer are dropped.
                    if (value.length > 40) {
                        // The id depends only on the title path, so the same path in two files
                        // gives the same id.
                        val safeId = newTitle.hashCode().toString()
                        // For the title "Cells [2] > Function" and subject "Biology", this gives
                        // "cells [2]", "function" and "biology".
                        val keywords = newTitle.split(">").map { it.trim().lowercase() } + subject.lowercase()
                        results.add(KnowledgeChunk(safeId, level, subject, newTitle, value, "ZIMSEC", keywords))
                    }
                }
                is JSONArray -> {
                    // Object elements are recursed into with a 1-based index in the title; string
                    // elements are buffered.
                    var hasObjects = false
                    val buffer = StringBuilder()
                    for (i in 0 until value.length()) {
                        val item = value.opt(i)
                        if (item is String) {
                            buffer.append(item).append("\n")
                        } else if (item is JSONObject) {
                            hasObjects = true
                            deepFlattenJson(item, results, level, subject, "$newTitle [${i + 1}]", depth + 1)
                        }
                    }
                    // Once any element is an object, the buffered strings of that array are
                    // discarded.
                    if (!hasObjects && buffer.length > 40) {
                        val safeId = newTitle.hashCode().toString()
                        val content = buffer.toString().trim()
                        val keywords = newTitle.split(">").map { it.trim().lowercase() } + subject.lowercase()
                        results.add(KnowledgeChunk(safeId, level, subject, newTitle, content, "ZIMSEC", keywords))
                    }
                }
                is JSONObject -> {
                    deepFlattenJson(value, results, level, subject, newTitle, depth + 1)
                }
            }
        }
    }

    /**
     * Uses the explicit "keywords" array if it has entries. Otherwise it falls back to words
     * longer than three characters from topic and subject, split on single spaces. The set removes
     * duplicates.
     */
    private fun extractKeywords(json: JSONObject): List<String> {
        val keywords = mutableSetOf<String>()
        json.optJSONArray("keywords")?.let { arr ->
            for (i in 0 until arr.length()) {
                keywords.add(arr.getString(i).lowercase())
            }
        }
        if (keywords.isEmpty()) {
            json.optString("topic").lowercase().split(" ").filter { it.length > 3 }.let { keywords.addAll(it) }
            json.optString("subject").lowercase().split(" ").filter { it.length > 3 }.let { keywords.addAll(it) }
        }
        return keywords.toList()
    }

    /**
     * The topic title falls back to "title" and then "General". Subtopics are handled recursively
     * with the same level and subject. Keywords here are the raw title and subject, neither split
     * nor lowercased.
     */
    private fun processTopicNode(topicNode: JSONObject, results: MutableList<KnowledgeChunk>, level: String, subject: String) {
        val topicTitle = topicNode.optString("topic", topicNode.optString("title", "General"))
        val nodeContent = topicNode.optString("content", "")
        if (nodeContent.isNotBlank()) {
            if (nodeContent.length > MAX_CHUNK_CONTENT_LENGTH) {
                // A 6000-character body becomes three chunks with ids "<hash>_0" to "<hash>_2",
                // titled "T", "T (part 2)" and "T (part 3)".
                val chunks = chunkLongText(nodeContent, 2500, 250)
                chunks.forEachIndexed { index, text ->
                    val safeId = "${topicTitle.hashCode()}_$index"
                    val title = if (index == 0) topicTitle else "$topicTitle (part ${index + 1})"
                    results.add(KnowledgeChunk(safeId, level, subject, title, text, "ZIMSEC", listOf(topicTitle, subject)))
                }
            } else {
                val safeId = topicTitle.hashCode().toString()
                results.add(KnowledgeChunk(safeId, level, subject, topicTitle, nodeContent, "ZIMSEC", listOf(topicTitle, subject)))
            }
        }
        if (topicNode.has("subtopics")) {
            // A non-array "subtopics" or non-object element throws. The per-file catch in load
            // then keeps only the chunks already added for that file.
            val subArray = topicNode.getJSONArray("subtopics")
            for (i in 0 until subArray.length()) {
                val subNode = subArray.getJSONObject(i)
                processTopicNode(subNode, results, level, subject)
            }
        }
    }

    /**
     * Each "structure" entry is either a term container (terms → topics) or a topic node itself.
     */
    private fun flattenHierarchicalJson(json: JSONObject, results: MutableList<KnowledgeChunk>, metaLevel: String, metaSubject: String) {
        val structure = json.optJSONArray("structure") ?: return
        for (i in 0 until structure.length()) {
            val item = structure.getJSONObject(i)
            if (item.has("terms")) {
                val terms = item.getJSONArray("terms")
                for (j in 0 until terms.length()) {
                    val term = terms.getJSONObject(j)
                    if (term.has("topics")) {
                        val topics = term.getJSONArray("topics")
                        for (k in 0 until topics.length()) {
                            val topic = topics.getJSONObject(k)
                            processTopicNode(topic, results, metaLevel, metaSubject)
                        }
                    }
                }
            } else {
                processTopicNode(item, results, metaLevel, metaSubject)
            }
        }
    }

    /**
     * "O-Level", "o level" and "OLevel" all become "olevel".
     */
    private fun normalizeLevel(level: String): String {
        return level.replace("-", "").replace(" ", "").lowercase()
    }

    private fun parseFlatChunk(json: JSONObject, fileLevel: String): KnowledgeChunk {
        val content = json.optString("content", "")
        // A chunk with no id gets a fresh random id on every load.
        val id = json.optString("id", UUID.randomUUID().toString())
        val level = json.optString("level", fileLevel)
        val subject = json.optString("subject", "General")
        val topic = json.optString("topic", json.optString("title", "General Information"))
        val source = json.optString("source", "ZIMSEC")
        val keywords = extractKeywords(json)
        return KnowledgeChunk(id, level, subject, topic, content, source, keywords)
    }

    /**
     * Checks first without the lock and again inside it, so concurrent first calls parse the
     * assets once. It returns false only if the outer block fails; a bad file is logged and
     * skipped.
     */
    suspend fun load(context: Context): Boolean {
        if (allChunks.isNotEmpty()) return true
        return loadMutex.withLock {
            if (allChunks.isNotEmpty()) return true
            withContext(Dispatchers.IO) {
                try {
                    Log.d(TAG, "📂 Starting optimized knowledge base load...")
                    val loadStart = System.currentTimeMillis()
                    // Only the asset root is listed; files in subfolders are not found.
                    val assetFiles = context.assets.list("") ?: emptyArray()
                    val zimsecFiles = assetFiles.filter {
                        it.endsWith(".json") && (it.startsWith("zimsec_", true) || it.startsWith("zimsec ", true))
                    }
                    // Each asset file is parsed in parallel and the chunks are merged afterwards
                    val tempChunks = coroutineScope {
                        zimsecFiles.map { file ->
                            async {
                                val list = mutableListOf<KnowledgeChunk>()
                                try {
                                    val rawText = context.assets.open(file).bufferedReader().use { it.readText() }
                                    val text = rawText.trim()
                                    // Any file name containing "primary", in any case, defaults to
                                    // "Primary"; every other file defaults to "O-Level".
                                    val fileLevel = if (file.contains("primary", true)) "Primary" else "O-Level"
                                    // The layout is chosen by the first non-blank character. A
                                    // file starting with anything else contributes no chunks.
                                    if (text.startsWith("[")) {
                                        val arr = JSONArray(rawText)
                                        for (i in 0 until arr.length()) {
                                            val chunk = parseFlatChunk(arr.getJSONObject(i), fileLevel)
                                            if (chunk.content.isNotBlank()) list.add(chunk)
                                        }
                                    } else if (text.startsWith("{")) {
                                        val json = JSONObject(rawText)
                                        val meta = json.optJSONObject("metadata") ?: json.optJSONObject("meta")
                                        // optString returns "" for a missing key, so an empty
                                        // metadata or meta value falls back to the top-level one
                                        // and then to the file's default.
                                        val level = meta?.optString("level")?.ifEmpty { null } ?: json.optString("level", fileLevel)
                                        val subject = meta?.optString("subject")?.ifEmpty { null } ?: json.optString("subject", "General")
                                        if (json.has("structure")) {
                                            flattenHierarchicalJson(json, list, level, subject)
                                        } else {
                                            deepFlattenJson(json, list, level, subject)
                                        }
                                        // If neither flattener produced anything, the whole object
                                        // is read as one flat chunk.
                                        if (list.isEmpty()) {
                                            val chunk = parseFlatChunk(json, level)
                                            if (chunk.content.isNotBlank()) list.add(chunk)
                                        }
                                    }
                                } catch (e: Exception) {
                                    Log.e(TAG, "Error loading $file", e)
                                }
                                list
                            }
                        }.awaitAll().flatten()
                    }
                    // Replaced in one assignment only after every file has finished.
                    allChunks = tempChunks
                    buildKeywordIndex()
                    Log.d(TAG, "✅ Loaded ${allChunks.size} chunks in ${System.currentTimeMillis() - loadStart}ms")
                    true
                } catch (e: Exception) {
                    Log.e(TAG, "Critical error loading knowledge base", e)
                    false
                }
            }
        }
    }

    private fun scoreCandidates(query: String, level: String): ScoredSearchResult {
        val stopWords = setOf("what", "when", "where", "which", "who", "whom", "whose", "why", "how",
            "the", "and", "for", "with", "from", "that", "this", "these", "those")
        // The query is lowercased before splitting, so any character other than a-z or 0-9
        // separates words, and words of two characters or fewer are dropped.
        val words = query.lowercase().split(Regex("[^a-zA-Z0-9]+"))
            .filter { it.length > 2 && it !in stopWords }
        // Fall back to keeping stop words when nothing else is left
        val queryWords = if (words.isEmpty()) {
            query.lowercase().split(Regex("[^a-zA-Z0-9]+")).filter { it.length > 2 }
        } else words

        if (queryWords.isEmpty()) return ScoredSearchResult(emptyList(), emptyList())

        val normalizedLevel = normalizeLevel(level)
        // Chunks whose level normalizes to "general" match every requested level.
        val levelCandidates = allChunks.filter { normalizeLevel(it.level) == normalizedLevel || normalizeLevel(it.level) == "general" }

        // Weighted matching: topic > keywords > content > subject
        val scored = levelCandidates.map { chunk ->
            var score = 0
            val matched = mutableSetOf<String>()
            for (word in queryWords) {
                // The stemmed form is tried only against the topic. For "cells", a chunk whose
                // topic contains "cell" scores 50, and one whose content also contains "cells"
                // adds 25, for a total of 75.
                val stemmed = stem(word)
                if (chunk.topicLower.contains(word) || chunk.topicLower.contains(stemmed)) { score += 50; matched.add(word) }
                if (chunk.subjectLower.contains(word)) { score += 15; matched.add(word) }
                // Keywords match exactly, or by substring for query words of four or more
                // characters.
                if (chunk.keywordsLower.any { it == word || (word.length >= 4 && it.contains(word)) }) { score += 45; matched.add(word) }
                if (chunk.contentLower.contains(word)) { score += 25; matched.add(word) }
            }
            ScoredChunk(chunk, score, matched)
        }

        // Two words need 1 match, three need 1 (1.2 truncated), five need 2 and eight need 3.
        val minMatchedWords = if (queryWords.size <= 2) 1 else maxOf((queryWords.size * 0.4).toInt(), 1)
        // A single content hit (25) clears the score floor on its own; a subject hit (15) alone
        // does not.
        val filtered = scored.filter { it.score >= 20 && it.matchedWords.size >= minMatchedWords }
        // sortedByDescending is stable, so tied scores keep load order before the top five are
        // taken.
        val topResults = filtered.sortedByDescending { it.score }.take(5)
        return ScoredSearchResult(topResults, queryWords)
    }

    // Strips common English suffixes so plural and verb forms still match
    private fun stem(word: String): String {
        var w = word.lowercase()
        // Replacements apply in sequence to the previous result, so "studies" becomes "study" and
        // "boxes" becomes "box".
        w = w.replace(Regex("ies$"), "y").replace(Regex("es$"), "").replace(Regex("s$"), "")
        w = w.replace(Regex("ing$"), "").replace(Regex("ed$"), "")
        return w
    }

    /**
     * The result of load is not checked. The cache key uses the raw query and level, so case or
     * spacing differences miss the cache.
     */
    suspend fun searchScored(context: Context, query: String, level: String): ScoredSearchResult {
        load(context)
        val cacheKey = "$query|$level"
        synchronized(searchCacheLock) {
            searchCache[cacheKey]?.let { return it }
        }
        // Scoring runs outside the lock, so two identical concurrent queries may both compute; the
        // later write wins with an equal result.
        val result = scoreCandidates(query, level)
        synchronized(searchCacheLock) { searchCache[cacheKey] = result }
        return result
    }

    /**
     * Returns each distinct subject spelling exactly as stored, sorted case-sensitively.
     */
    suspend fun getSubjects(level: String, context: Context): List<String> {
        load(context)
        val normalizedLevel = normalizeLevel(level)
        return allChunks.filter { normalizeLevel(it.level) == normalizedLevel || normalizeLevel(it.level) == "general" }
            .map { it.subject }
            .distinct()
            .sorted()
    }

    /**
     * Returns whole chunks rather than titles. The subject is compared ignoring case, and
     * "general" chunks are included.
     */
    suspend fun getTopics(level: String, subject: String, context: Context): List<KnowledgeChunk> {
        load(context)
        val normalizedLevel = normalizeLevel(level)
        return allChunks.filter {
            it.subject.equals(subject, ignoreCase = true) && (normalizeLevel(it.level) == normalizedLevel || normalizeLevel(it.level) == "general")
        }
    }
}
