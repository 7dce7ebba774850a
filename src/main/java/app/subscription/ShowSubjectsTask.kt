/*
 * Lists the subjects for the fragment's current level in the adapter and shows the empty view when
 * there are none.
 */
package app.subscription

import android.view.View
import com.elnolio.aioffline.data.LocalKnowledgeStore

val ShowSubjectsTask: suspend (StudyPackFragment) -> Unit = task@{ fragment ->
    val ctx = fragment.context ?: return@task
    val subjects = LocalKnowledgeStore.getSubjects(fragment.level, ctx)
    fragment.binding?.emptyView?.visibility = if (subjects.isEmpty()) View.VISIBLE else View.GONE
    // Fills items and clears filteredItems, the reverse of OpenSubjectTask, which fills
    // filteredItems and clears items.
    fragment.studyAdapter.apply {
        items = subjects
        filteredItems = emptyList()
        notifyDataSetChanged()
    }
}
