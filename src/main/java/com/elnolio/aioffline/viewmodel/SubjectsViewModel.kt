/*
 * Publishes subject names and topic chunks for the stored content level as state flows, reloading
 * them from LocalKnowledgeStore each time the level emits. Subjects track the level from
 * construction, while topics track it only after loadTopics has chosen a subject.
 */
package com.elnolio.aioffline.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elnolio.aioffline.data.KnowledgeChunk
import com.elnolio.aioffline.data.LocalKnowledgeStore
import com.elnolio.aioffline.data.PreferenceManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class SubjectsViewModel(application: Application) : AndroidViewModel(application) {
    private val preferenceManager = PreferenceManager(application)
    
    private val _subjects = MutableStateFlow<List<String>>(emptyList())
    val subjects: StateFlow<List<String>> = _subjects
    private val _topics = MutableStateFlow<List<KnowledgeChunk>>(emptyList())
    val topics: StateFlow<List<KnowledgeChunk>> = _topics

    init {
        viewModelScope.launch {
            // collectLatest drops work for an older level when a newer one arrives, and a null
            // level keeps the previous list rather than clearing it.
            preferenceManager.contentLevel.collectLatest { level ->
                if (level != null) {
                    _subjects.value = LocalKnowledgeStore.getSubjects(level, getApplication())
                }
            }
        }
    }

    /**
     * Without cancelling this job, collectors for several subjects would race to write _topics.
     */
    private var topicsJob: Job? = null

    /**
     * Each call replaces the previous subject's collection, so topics reload for the latest subject
     * on every level change until the ViewModel is cleared.
     */
    fun loadTopics(subject: String) {
        topicsJob?.cancel()
        topicsJob = viewModelScope.launch {
            preferenceManager.contentLevel.collectLatest { level ->
                if (level != null) {
                    _topics.value = LocalKnowledgeStore.getTopics(level, subject, getApplication())
                }
            }
        }
    }
}
