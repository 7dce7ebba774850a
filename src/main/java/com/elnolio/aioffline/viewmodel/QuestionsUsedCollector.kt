/*
 * Mirrors each emitted count of questions used today into the view model as a Long.
 */
package com.elnolio.aioffline.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class QuestionsUsedCollector(private val viewModel: ChatViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel._questionsUsedToday.value = value.toLong()
    }
}
