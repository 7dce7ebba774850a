/*
 * Checks the bundled knowledge and exam-bank assets through LocalKnowledgeStore and ExamBankStore
 * under Robolectric, calling their suspend functions inside runBlocking with the application
 * context. One test covers the three knowledge JSON layouts and the level filter. One covers
 * search stop words and score order. One covers the two exam option formats and shows that Primary
 * sees no secondary paper.
 */
package com.elnolio.aioffline

import android.content.Context
import com.elnolio.aioffline.data.ExamBankStore
import com.elnolio.aioffline.data.LocalKnowledgeStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs on the sample assets the app ships (zimsec_*.json, exam_bank_*.json). */
@RunWith(RobolectricTestRunner::class)
class KnowledgeAndExamBankTest {
    @get:Rule val settlePreferences = SettlePreferences()

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun theThreeKnowledgeFileShapesLoadForTheirLevelOnly() = runBlocking {
        // flat array (Biology, Geography), hierarchical "structure" (Physics, level and subject in its
        // metadata), nested object (History, only the subject in its metadata)
        assertEquals(listOf("Biology", "Geography", "History", "Physics"), LocalKnowledgeStore.getSubjects("o level", context))
        assertEquals(listOf("Acceleration", "Speed and Velocity"),
            LocalKnowledgeStore.getTopics("O-Level", "physics", context).map { it.topic }.sorted())
        // Topics from the nested History layout are expected to carry the parent and child names
        // joined with " > ".
        assertTrue(LocalKnowledgeStore.getTopics("O-Level", "History", context).any { it.topic == "Great Zimbabwe > Decline" })
        // Primary gets neither subjects nor search hits, so nothing from the O-Level files reaches
        // another level.
        assertTrue(LocalKnowledgeStore.getSubjects("Primary", context).isEmpty())
        assertTrue(LocalKnowledgeStore.searchScored(context, "photosynthesis", "Primary").results.isEmpty())
    }

    @Test
    fun searchDropsStopWordsAndRanksTopicMatchesFirst() = runBlocking {
        val result = LocalKnowledgeStore.searchScored(context, "What is the process of osmosis?", "O-Level")
        // Only "process" and "osmosis" remain, in query order; "What", "is", "the", "of" and the
        // question mark are expected to be dropped.
        assertEquals(listOf("process", "osmosis"), result.queryWords)
        assertEquals("Osmosis", result.results.first().chunk.topic)
        // Each result must score at least as high as the next, so the list is in non-increasing
        // score order.
        assertTrue(result.results.zipWithNext().all { (a, b) -> a.score >= b.score })
        // Words that match nothing give an empty result rather than some fallback list.
        assertTrue(LocalKnowledgeStore.searchScored(context, "zzz qqq", "O-Level").results.isEmpty())
    }

    @Test
    fun examOptionsParseAsObjectsOrLetteredStringsAndPrimarySeesNoSecondaryPaper() = runBlocking {
        assertEquals(listOf("Biology"), ExamBankStore.getSubjects(context, "O-Level"))
        assertTrue(ExamBankStore.getSubjects(context, "Primary").isEmpty())
        val questions = ExamBankStore.getPapers(context, "olevel", "biology").single().questions
        // Question 0 is expected to key answer B, whose option text is Oxygen. Question 1's
        // options yield letters A to D with separate text, and with no answer key its
        // correctAnswer is null.
        assertEquals("B", questions[0].correctAnswer)
        assertEquals("Oxygen", questions[0].options[1].text)
        assertEquals(listOf("A", "B", "C", "D"), questions[1].options.map { it.letter })
        assertEquals("Osmosis", questions[1].options[1].text)
        assertNull(questions[1].correctAnswer)
    }
}
