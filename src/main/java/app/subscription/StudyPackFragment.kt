/*
 * Lets the user browse subjects, then one subject's topics, then a reader, inside the chat
 * activity. state records the current step, and goBack uses it to pick the previous one.
 * pendingText keeps the subject name so the topic title can be restored after reading. Loading is
 * handed to task objects that are given this fragment, created inside coroutines on the view
 * lifecycle scope. studyAdapter outlives the view and decides between subjects and topics by
 * whether filteredItems is empty.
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
import app.callbacks.FormClickListener
import app.callbacks.ModelSelectionCallback
import app.callbacks.ScreenClickListener
import com.elnolio.aioffline.data.KnowledgeChunk
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.viewmodel.ChatViewModel
import databinding.StudyPackBinding
import kotlinx.coroutines.launch

/** Topics reader of the chat screen's bottom bar (also known as TopicsFragment): subjects, topics, reader. */
class StudyPackFragment : Fragment() {
    /**
     * goBack treats QUESTIONS, EXPLANATION and READING alike: each returns to TOPICS.
     */
    enum class ReaderState { SUBJECTS, TOPICS, QUESTIONS, EXPLANATION, READING }

    var binding: StudyPackBinding? = null
    var state = ReaderState.SUBJECTS
    val viewModel = activityViewModels<ChatViewModel>()
    var level = "O-Level"
    var topics: List<KnowledgeChunk> = emptyList()
    /**
     * Set by openSubject to the subject name; goBack writes it back as the title when leaving the
     * reader.
     */
    var pendingText = ""
    val studyAdapter = StudyAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = StudyPackBinding.inflate(inflater, container)
        binding = b
        b.topicList.layoutManager = LinearLayoutManager(requireContext())
        b.topicList.adapter = studyAdapter
        b.readerBackButton.setOnClickListener(ScreenClickListener(this, 2))
        b.explainButton.setOnClickListener(FormClickListener(this, 6))
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch { LoadCurrentLevelTask(this@StudyPackFragment) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /** The subjects of the user's level. */
    fun refreshUi() {
        state = ReaderState.SUBJECTS
        // apply on binding? skips all three view updates when the view is already gone.
        binding?.apply {
            titleView.text = "Study Topics"
            readerLayout.visibility = View.GONE
            topicList.visibility = View.VISIBLE
        }
        viewLifecycleOwner.lifecycleScope.launch { ShowSubjectsTask(this@StudyPackFragment) }
    }

    fun openSubject(subject: String) {
        // The state is set before the topics load, so a back press during loading already returns
        // to the subjects.
        state = ReaderState.TOPICS
        pendingText = subject
        binding?.titleView?.text = subject
        viewLifecycleOwner.lifecycleScope.launch { OpenSubjectTask(this@StudyPackFragment, subject) }
    }

    /** One level back: reader -> topics -> subjects -> chat. */
    fun goBack() {
        // From READING, one back shows the topic list titled with pendingText, a second calls
        // refreshUi, and a third asks ChatActivity to show the chat. That last step does nothing
        // if the host is another activity.
        when (state) {
            ReaderState.SUBJECTS -> (activity as? ChatActivity)?.showChatView()
            ReaderState.TOPICS -> refreshUi()
            else -> {
                state = ReaderState.TOPICS
                binding?.readerLayout?.visibility = View.GONE
                binding?.topicList?.visibility = View.VISIBLE
                binding?.titleView?.text = pendingText
            }
        }
    }

    /** Rows: the subjects (items), or the topics of one subject (filteredItems, one chunk per topic name). */
    class StudyAdapter(private val fragment: StudyPackFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<String> = emptyList()
        var filteredItems: List<KnowledgeChunk> = emptyList()

        /**
         * A non-empty filteredItems takes precedence over items. Showing subjects again therefore
         * needs filteredItems emptied, and an empty topic list falls back to the subject rows.
         */
        override fun getItemCount() = if (filteredItems.isNotEmpty()) filteredItems.size else items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(24, 24, 24, 24); textSize = 16f; setTextColor(Color.WHITE) }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = holder.itemView as TextView
            if (filteredItems.isNotEmpty()) {
                val chunk = filteredItems[position]
                row.text = chunk.topic
                // A topic row hands its chunk to ModelSelectionCallback with kind 1.
                row.setOnClickListener { ModelSelectionCallback(fragment, 1)(chunk) }
            } else {
                val subject = items[position]
                row.text = subject
                // A subject row opens that subject's topics through the fragment, which also
                // records it in pendingText.
                row.setOnClickListener { fragment.openSubject(subject) }
            }
        }
    }
}
