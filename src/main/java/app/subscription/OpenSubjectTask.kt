/*
 * Loads a subject's topics for the fragment's level and shows them in the adapter.
 */
package app.subscription

import com.elnolio.aioffline.data.LocalKnowledgeStore

val OpenSubjectTask: suspend (StudyPackFragment, String) -> Unit = task@{ fragment, subject ->
    val ctx = fragment.context ?: return@task
    // fragment.topics keeps duplicates; only the displayed list is de-duplicated by name.
    fragment.topics = LocalKnowledgeStore.getTopics(fragment.level, subject, ctx)
    // Deduplicate topics by name
    val uniqueTopics = fragment.topics.distinctBy { it.topic }
    fragment.studyAdapter.apply { 
        filteredItems = uniqueTopics
        items = emptyList()
        notifyDataSetChanged()
    }
}
