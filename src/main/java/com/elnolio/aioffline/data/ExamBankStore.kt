/*
 * Loads exam papers from the app's bundled JSON assets into one shared in-memory list, then
 * filters that list by level and subject. load parses each matching asset on its own coroutine and
 * joins the results, and getPapers and getSubjects call it before every query. A file that cannot
 * be parsed is logged and adds no papers, while the other files still load. Levels are compared
 * after normalizing. A "general" paper matches any requested level, except that a primary request
 * leaves out general papers in the listed secondary subjects.
 */
package com.elnolio.aioffline.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ExamBankStore {
    private const val TAG = "ZEXA_ExamBank"
    /**
     * An empty list means "not loaded yet", so a load that finds no papers runs again on the next
     * call.
     */
    var allPapers: List<ExamPaper> = emptyList()
    private val loadMutex = Mutex()

    suspend fun load(context: Context): Boolean {
        // This check runs without the lock so callers after the first load do not wait on the
        // mutex.
        if (allPapers.isNotEmpty()) return true

        loadMutex.withLock {
            // Another caller may have finished loading while this one waited for the lock
            if (allPapers.isNotEmpty()) return true

            return withContext(Dispatchers.IO) {
                try {
                    Log.i(TAG, "📂 Starting exam bank load...")
                    val assetManager = context.assets
                    // Listing "" gives the top level of the assets folder, and a null result
                    // becomes empty, so the load returns true with no papers.
                    val fileNames = assetManager.list("") ?: emptyArray()
                    val examBankFiles = fileNames.filter { it.endsWith(".json") && (it.startsWith("exam_bank_") || it.contains("exam_bank")) }
                    
                    // coroutineScope waits for every file's async. awaitAll keeps the order of
                    // examBankFiles, and flatten joins the per-file lists, each holding zero or
                    // one paper.
                    allPapers = coroutineScope {
                        examBankFiles.map { fileName ->
                            async {
                                val localPapers = mutableListOf<ExamPaper>()
                                try {
                                    val jsonString = assetManager.open(fileName).bufferedReader().use { it.readText() }
                                    val jsonRoot = JSONObject(jsonString)
                                    // A file that lacks paperInfo or a questions array adds no
                                    // paper and logs no error.
                                    val jsonPaperInfo = jsonRoot.optJSONObject("paperInfo") ?: return@async localPapers
                                    val jsonQuestions = jsonRoot.optJSONArray("questions") ?: return@async localPapers

                                    val parsedQuestions = mutableListOf<ExamQuestion>()
                                    for (i in 0 until jsonQuestions.length()) {
                                        // A non-object entry is skipped, but i still counts it, so
                                        // the default id and number follow the array position: the
                                        // third entry gets "q_2" and number 3.
                                        val jsonQuestion = jsonQuestions.optJSONObject(i) ?: continue
                                        val jsonOptionsRaw = jsonQuestion.optJSONArray("options")
                                        val parsedOptions = mutableListOf<ExamOption>()

                                        if (jsonOptionsRaw != null) {
                                            for (optIdx in 0 until jsonOptionsRaw.length()) {
                                                val optItem = jsonOptionsRaw.opt(optIdx)
                                                // Options that are neither objects nor strings are
                                                // dropped. The letter still uses the raw index, so a
                                                // string at index 2 gets "C" even if index 1 was
                                                // dropped.
                                                when (optItem) {
                                                    is JSONObject -> {
                                                        val letter = optItem.optString("letter")
                                                        val text = optItem.optString("text")
                                                        parsedOptions.add(ExamOption(letter, text))
                                                    }
                                                    is String -> {
                                                        // Plain-text options get letters A, B, C... by position
                                                        val letter = ('A' + optIdx).toString()
                                                        parsedOptions.add(ExamOption(letter, optItem))
                                                    }
                                                }
                                            }
                                        }

                                        // correctAnswer becomes null both when the key holds JSON
                                        // null and when the key is missing. Missing text fields in
                                        // options and questions become "".
                                        parsedQuestions.add(
                                            ExamQuestion(
                                                id = jsonQuestion.optString("id", "q_$i"),
                                                questionNumber = jsonQuestion.optInt("questionNumber", i + 1),
                                                questionText = jsonQuestion.optString("questionText"),
                                                options = parsedOptions,
                                                correctAnswer = if (jsonQuestion.isNull("correctAnswer")) null else jsonQuestion.optString("correctAnswer"),
                                                explanation = jsonQuestion.optString("explanation", ""),
                                                answerConfidence = jsonQuestion.optString("answerConfidence", "medium")
                                            )
                                        )
                                    }

                                    localPapers.add(
                                        ExamPaper(
                                            subject = jsonPaperInfo.optString("subject", "General"),
                                            level = jsonPaperInfo.optString("level", "O-Level"),
                                            paperCode = jsonPaperInfo.optString("paperCode", fileName),
                                            paperName = jsonPaperInfo.optString("paperName", "Exam Paper"),
                                            paperType = jsonPaperInfo.optString("paperType", "Past Paper"),
                                            questions = parsedQuestions,
                                            sourceFile = fileName
                                        )
                                    )
                                } catch (e: Exception) {
                                    // This catch covers one file only, so a broken file does not
                                    // stop the other parallel parses.
                                    Log.e(TAG, "❌ Failed to parse: $fileName", e)
                                }
                                localPapers
                            }
                        }.awaitAll().flatten()
                    }

                    Log.i(TAG, "🎯 Exam bank load complete. Total papers: ${allPapers.size}")
                    // Returns true even if some files failed to parse.
                    true
                } catch (e: Exception) {
                    // Reached when the asset listing itself fails, in which case allPapers keeps
                    // its previous value.
                    Log.e(TAG, "❌ Exam bank load critical error", e)
                    false
                }
            }
        }
    }

    /**
     * The result of load is ignored, so a failed load yields an empty list. The subject match
     * ignores case, but the secondarySubjects check does not.
     */
    suspend fun getPapers(context: Context, level: String, subject: String): List<ExamPaper> {
        load(context)
        val normLevel = normalizeLevel(level)
        val secondarySubjects = setOf("Biology", "Chemistry", "Combined Science", "Computer Science", "Economics", "Geography", "History", "Physics")

        return allPapers.filter {
            val paperLevel = normalizeLevel(it.level)
            // For example, a primary request includes a "General" paper in "English" but leaves
            // out a "General" paper in "Physics".
            val matchLevel = if (normLevel == "primary") {
                paperLevel == "primary" || (paperLevel == "general" && it.subject !in secondarySubjects)
            } else {
                paperLevel == normLevel || paperLevel == "general"
            }
            matchLevel && it.subject.equals(subject, ignoreCase = true)
        }
    }

    suspend fun getSubjects(context: Context, level: String): List<String> {
        load(context)
        val normLevel = normalizeLevel(level)
        val secondarySubjects = setOf("Biology", "Chemistry", "Combined Science", "Computer Science", "Economics", "Geography", "History", "Physics")

        val filtered = allPapers.filter {
            val paperLevel = normalizeLevel(it.level)
            if (normLevel == "primary") {
                paperLevel == "primary" || (paperLevel == "general" && it.subject !in secondarySubjects)
            } else {
                paperLevel == normLevel || paperLevel == "general"
            }
        }
        // Subjects are deduplicated, then sorted by case-sensitive string order.
        return filtered.map { it.subject }.distinct().sorted()
    }

    /**
     * For example, "O-Level" and "O Level" both become "olevel".
     */
    private fun normalizeLevel(s: String) = s.replace("-", "").replace(" ", "").lowercase()
}
