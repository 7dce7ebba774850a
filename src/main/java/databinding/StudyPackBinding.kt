/*
 * Finds the topics reader's views under a LinearLayout root once, at construction: a title, an
 * empty-state text, the topic list and its container, and a ScrollView reader with its back
 * button, title, content and explain button.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elnolio.aioffline.R

/** View binding of res/layout/study_pack.xml (the topics reader). */
class StudyPackBinding(val root: LinearLayout) {
    /**
     * Each lookup runs when the binding is built and throws if the id is absent, because the
     * fields are non-null.
     */
    val titleView: TextView = root.findViewById(R.id.study_title)
    val emptyView: TextView = root.findViewById(R.id.study_empty)
    val topicsView: LinearLayout = root.findViewById(R.id.study_topics_view)
    val topicList: RecyclerView = root.findViewById(R.id.study_topic_list)
    val readerLayout: ScrollView = root.findViewById(R.id.study_reader)
    val readerBackButton: Button = root.findViewById(R.id.study_reader_back)
    val readerTitle: TextView = root.findViewById(R.id.study_reader_title)
    val readerContent: TextView = root.findViewById(R.id.study_reader_content)
    val explainButton: Button = root.findViewById(R.id.study_explain_more)

    companion object {
        // The root is inflated unattached, which leaves the caller to add it to parent.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?) =
            StudyPackBinding(inflater.inflate(R.layout.study_pack, parent, false) as LinearLayout)
    }
}
