/*
 * Drives the chat screen's bottom navigation under Robolectric into two fragments, the topics
 * reader (StudyPackFragment) and the exam questions list (ExamModeFragment). Each list is read
 * back as the text of its attached rows, and the tests check its content, the fragment's state
 * steps and how back and the hand-off to the chat change what is visible. Each test starts a fresh
 * chat screen, and the SettlePreferences rule lets preference edits finish after each one. The
 * expected subjects, topics and questions are the app's content for the level, for example
 * Biology, Geography, History and Physics in the topics list.
 */
package com.elnolio.aioffline

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.subscription.ExamModeFragment
import app.subscription.StudyPackFragment
import com.elnolio.aioffline.ui.ChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * A tall screen lets the RecyclerView attach every row as a child; rows sees only attached
 * children, so a shorter screen could drop rows from the asserted lists.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class TopicsAndQuestionsTest {
    @get:Rule val settlePreferences = SettlePreferences()

    /**
     * Assumes each row view is a TextView; the order is that of the attached children.
     */
    private fun rows(list: androidx.recyclerview.widget.RecyclerView) =
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }

    private fun tap(list: androidx.recyclerview.widget.RecyclerView, text: String) {
        // The lists fill in after loading, so the helper waits for the row before clicking it. It
        // then runs the main looper so the click's work is done before the caller asserts.
        idleChatUntil { text in rows(list) }
        list.getChildAt(rows(list).indexOf(text)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openTopics(a: ChatActivity): StudyPackFragment {
        // Setting the selected item navigates as a tap would; the idle runs the fragment change so
        // currentFragment is the new one.
        a.binding.bottomNav.selectedItemId = R.id.nav_topics
        shadowOf(Looper.getMainLooper()).idle()
        return a.currentFragment as StudyPackFragment
    }

    private fun openQuestions(a: ChatActivity): ExamModeFragment {
        a.binding.bottomNav.selectedItemId = R.id.nav_questions
        shadowOf(Looper.getMainLooper()).idle()
        return a.currentFragment as ExamModeFragment
    }

    @Test
    fun topicsOpenOnTheSubjectsOfTheLevel() {
        val f = openTopics(launchChat())
        idleChatUntil { rows(f.binding!!.topicList).size == 4 }
        assertEquals(listOf("Biology", "Geography", "History", "Physics"), rows(f.binding!!.topicList))
        assertEquals(View.GONE, f.binding!!.emptyView.visibility)
    }

    @Test
    fun aSubjectListsEachTopicOnce() {
        val f = openTopics(launchChat())
        tap(f.binding!!.topicList, "Geography")
        // A subject's topics replace the subjects in the same list; Geography has one topic, so
        // listing it twice would show a second row.
        idleChatUntil { rows(f.binding!!.topicList) == listOf("Weathering") }
        assertEquals(StudyPackFragment.ReaderState.TOPICS, f.state)
    }

    @Test
    fun aTopicOpensTheReaderAndExplainMoreAsksTheChat() {
        val a = launchChat()
        val f = openTopics(a)
        tap(f.binding!!.topicList, "Geography")
        tap(f.binding!!.topicList, "Weathering")
        assertEquals(StudyPackFragment.ReaderState.READING, f.state)
        assertEquals("Weathering", f.binding!!.readerTitle.text.toString())
        assertTrue(f.binding!!.readerContent.text.startsWith("Weathering is the breakdown") && "Exfoliation" in f.binding!!.readerContent.text)
        f.binding!!.explainButton.performClick()
        // The explain button sends one user message, and the wait lasts until the reply exists and
        // generation has stopped. Then the fragment container is hidden and the chat shows.
        idleChatUntil { a.viewModel.messages.value.size == 2 && !a.viewModel.isGenerating.value }
        assertEquals("Explain more about: Weathering", a.viewModel.messages.value.first().text)
        assertEquals(View.GONE, a.binding.fragmentContainer.visibility)
    }

    @Test
    fun backStepsOutOfTheReaderOneLevelAtATime() {
        val a = launchChat()
        val f = openTopics(a)
        tap(f.binding!!.topicList, "Physics")
        tap(f.binding!!.topicList, "Acceleration")
        // The reader's own back button returns to the topic list. Activity back then steps reader
        // to topics, then topics to subjects, and a third back closes the fragment and shows the
        // chat list again.
        f.binding!!.readerBackButton.performClick()
        assertEquals(StudyPackFragment.ReaderState.TOPICS, f.state)
        assertEquals(View.GONE, f.binding!!.readerLayout.visibility)
        tap(f.binding!!.topicList, "Speed and Velocity")
        a.onBackPressed()
        assertEquals(StudyPackFragment.ReaderState.TOPICS, f.state)
        a.onBackPressed()
        assertEquals(StudyPackFragment.ReaderState.SUBJECTS, f.state)
        a.onBackPressed()
        assertEquals(View.VISIBLE, a.binding.chatRecycler.visibility)
        assertEquals(View.GONE, a.binding.fragmentContainer.visibility)
    }

    @Test
    fun examQuestionsOpenOnTheSubjectsWithPapersForTheLevel() {
        val f = openQuestions(launchChat())
        // Only Biology has papers for the level, so the questions list shows one subject while the
        // topics list shows four.
        idleChatUntil { rows(f.binding!!.subjectsList) == listOf("Biology") }
        assertEquals(View.GONE, f.binding!!.emptyView.visibility)
    }

    @Test
    fun aSubjectListsTheQuestionsOfItsPapersWithOptions() {
        val f = openQuestions(launchChat())
        tap(f.binding!!.subjectsList, "Biology")
        idleChatUntil { rows(f.binding!!.subjectsList).size == 2 }
        assertEquals(ExamModeFragment.QuestionsState.TOPICS, f.state)
        assertEquals("Biology", f.binding!!.labelText.text.toString())
        // Rows follow question order: the first question's options include B) Oxygen and the
        // second's B) Osmosis.
        assertTrue("B) Oxygen" in rows(f.binding!!.subjectsList)[0] && "B) Osmosis" in rows(f.binding!!.subjectsList)[1])
    }

    @Test
    fun aQuestionIsAskedInTheChatWithItsAnswerAsHint() {
        val a = launchChat()
        val f = openQuestions(a)
        tap(f.binding!!.subjectsList, "Biology")
        idleChatUntil { rows(f.binding!!.subjectsList).size == 2 }
        f.binding!!.subjectsList.getChildAt(0).performClick()
        idleChatUntil { a.viewModel.messages.value.size == 2 && !a.viewModel.isGenerating.value }
        // The question goes to the chat as the user's message with its lettered options. The reply
        // states the correct option, showing that the answer was passed along as a hint.
        assertTrue(a.viewModel.messages.value[0].text.startsWith("Question 1: Which gas is given off during photosynthesis?\nA) Carbon dioxide"))
        assertTrue("The correct answer is Option B." in a.viewModel.messages.value[1].text)
        assertEquals(View.VISIBLE, a.binding.chatRecycler.visibility)
    }

    @Test
    fun backLeavesTheQuestionsThenTheFragment() {
        val a = launchChat()
        // shown again after the topics screen, which was added to the container later
        openQuestions(a)
        openTopics(a)
        val f = openQuestions(a)
        tap(f.binding!!.subjectsList, "Biology")
        // From a subject's questions, back returns to the subjects list. At the subjects list the
        // fragment's back button closes the fragment instead.
        a.onBackPressed()
        assertEquals(ExamModeFragment.QuestionsState.SUBJECTS, f.state)
        tap(f.binding!!.subjectsList, "Biology")
        f.binding!!.backButton.performClick()
        assertEquals(ExamModeFragment.QuestionsState.SUBJECTS, f.state)
        f.binding!!.backButton.performClick()
        assertEquals(View.GONE, a.binding.fragmentContainer.visibility)
    }
}
