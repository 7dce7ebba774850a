/*
 * Routes a callback by kind. Kind 0 treats the value as a subject label tapped on an exam screen.
 * Any other kind ignores the value and calls the wrapped no-argument function, returning its
 * result.
 */
package app.subscription

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.elnolio.aioffline.data.ExamBankStore
import com.elnolio.aioffline.data.ExamQuestion
import kotlinx.coroutines.launch

// Kind 0 handles a tapped subject label; any other kind runs the wrapped action
class ExamLabelHandler(
    private val target: Any,
    private val kind: Int
) : (Any) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any): Any? {
        when (kind) {
            0 -> {
                val label = value as String
                val fragment = target as ExamModeFragment
                // Only a tap in SUBJECTS loads questions; taps in other states are ignored.
                when (fragment.state) {
                    ExamModeFragment.QuestionsState.SUBJECTS -> {
                        // The state moves to TOPICS before loading starts, so a second tap while
                        // loading falls into the empty branch below.
                        fragment.state = ExamModeFragment.QuestionsState.TOPICS
                        fragment.binding?.labelText?.text = label
                        fragment.binding?.questionsContainer?.visibility = View.VISIBLE
                        fragment.listAdapter.hasQuestions = true
                        // Loading runs in the view lifecycle scope, so it is cancelled if the view
                        // is destroyed; a detached fragment returns before any list changes, and
                        // the state stays TOPICS.
                        fragment.viewLifecycleOwner.lifecycleScope.launch {
                            val context = fragment.context ?: return@launch
                            val papers = ExamBankStore.getPapers(context, fragment.level, label)
                            val questions = mutableListOf<ExamQuestion>()
                            // Questions are flattened in paper order; for example, papers of 3 and
                            // 2 questions give one list of 5.
                            papers.forEach { questions += it.questions }
                            fragment.questions = questions
                            fragment.listAdapter.items = questions
                            fragment.listAdapter.subjects = emptyList()
                            fragment.listAdapter.notifyDataSetChanged()
                        }
                    }
                    else -> {
                    }
                }
                return Unit
            }
            else -> return (target as () -> Any?).invoke()
        }
    }
}
