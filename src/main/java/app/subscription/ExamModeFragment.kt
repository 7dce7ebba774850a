/*
 * Shows the exam bank's subjects for a level in one RecyclerView, which ExamListAdapter can switch
 * to a subject's questions. onCreateView inflates and wires the list. onViewCreated runs
 * LoadCurrentLevelCoroutine on the view lifecycle scope. updateUi resets to the subject list and
 * fetches subjects from ExamBankStore for the current level. binding exists only between
 * onCreateView and onDestroyView, so later code reaches views through binding?.
 */
package app.subscription

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ActionClickListener
import com.elnolio.aioffline.data.ExamBankStore
import com.elnolio.aioffline.data.ExamQuestion
import com.elnolio.aioffline.viewmodel.ChatViewModel
import databinding.ExamModeBinding
import kotlinx.coroutines.launch

/** Past exam questions of the chat screen's bottom bar (also known as QuestionsFragment). */
class ExamModeFragment : Fragment() {
    enum class QuestionsState { SUBJECTS, TOPICS, PAPERS }

    var binding: ExamModeBinding? = null
    var state = QuestionsState.SUBJECTS
    /**
     * Holds the Lazy returned by activityViewModels, not the ViewModel; the shared ChatViewModel
     * is fetched only on first value access, which needs the fragment attached.
     */
    val viewModelDelegate = activityViewModels<ChatViewModel>()
    /**
     * This is the default until another value is assigned; updateUi queries with whatever level
     * holds at the moment it runs.
     */
    var level = "O-Level"
    var questions: List<ExamQuestion> = emptyList()
    val currentTitle = "Past Exam Questions"
    /**
     * Created with the fragment rather than the view, so it and its lists survive view recreation.
     */
    val listAdapter = ExamListAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = ExamModeBinding.inflate(inflater, container)
        binding = b
        b.subjectsList.layoutManager = LinearLayoutManager(requireContext())
        b.subjectsList.adapter = listAdapter
        b.backButton.setOnClickListener(ActionClickListener(this, 5))
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch { LoadCurrentLevelCoroutine(this@ExamModeFragment)() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /** The subjects that have papers for the user's level. */
    fun updateUi() {
        state = QuestionsState.SUBJECTS
        binding?.titleView?.text = currentTitle
        binding?.questionsContainer?.visibility = View.GONE
        // Tied to the view lifecycle, so leaving the view cancels the query; context ?: return
        // drops the result if the fragment has detached first.
        viewLifecycleOwner.lifecycleScope.launch {
            val subjects = ExamBankStore.getSubjects(context ?: return@launch, level)
            binding?.emptyView?.visibility = if (subjects.isEmpty()) View.VISIBLE else View.GONE
            // Clearing hasQuestions before swapping the lists makes getItemCount read
            // subjects.size.
            listAdapter.hasQuestions = false
            listAdapter.items = emptyList()
            listAdapter.subjects = subjects
            // The whole row kind may change, so the full data-set notification is used rather than
            // item updates.
            listAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Back and refresh both go straight to the subject list, whatever the current state.
     */
    fun goBack() = updateUi()

    fun refresh() = updateUi()

    /** Rows: the subjects, or (hasQuestions) the questions of the chosen subject with their options. */
    class ExamListAdapter(private val fragment: ExamModeFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var hasQuestions = false
        var items: List<ExamQuestion> = emptyList()
        var subjects: List<String> = emptyList()

        // With hasQuestions false and 3 subjects, the list shows 3 rows even if items still holds
        // questions.
        override fun getItemCount() = if (hasQuestions) items.size else subjects.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(24, 24, 24, 24); textSize = 16f; setTextColor(Color.WHITE) }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = holder.itemView as TextView
            if (hasQuestions) {
                val question = items[position]
                row.text = question.toChatPrompt()
                // Listeners are reassigned on each bind, so a recycled row always acts on the item
                // it currently shows.
                row.setOnClickListener { ExamQuestionHandler(fragment)(question) }
            } else {
                val subject = subjects[position]
                row.text = subject
                row.setOnClickListener { ExamLabelHandler(fragment, 0)(subject) }
            }
        }
    }
}
