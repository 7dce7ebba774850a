/*
 * Wraps the exam_mode layout, resolving its back button, title, header, subject label, empty text
 * and list once from a LinearLayout root.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elnolio.aioffline.R

/** View binding of res/layout/exam_mode.xml (past exam questions). */
class ExamModeBinding(val root: LinearLayout) {
    val backButton: Button = root.findViewById(R.id.exam_back)
    val titleView: TextView = root.findViewById(R.id.exam_title)
    val questionsContainer: LinearLayout = root.findViewById(R.id.exam_questions_header)
    val labelText: TextView = root.findViewById(R.id.exam_subject_label)
    val emptyView: TextView = root.findViewById(R.id.exam_empty)
    val subjectsList: RecyclerView = root.findViewById(R.id.exam_list)

    // the one list shows subjects, then the chosen subject's questions
    val topicsList get() = subjectsList

    companion object {
        /**
         * Passing the parent with attach false resolves the root's XML layout params against the
         * container without adding the view to it.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?) =
            ExamModeBinding(inflater.inflate(R.layout.exam_mode, parent, false) as LinearLayout)
    }
}
