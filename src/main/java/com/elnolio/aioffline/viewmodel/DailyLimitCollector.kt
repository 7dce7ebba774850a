/*
 * Mirrors each emitted daily limit into the view model's state, widening the Int to a Long.
 */
package com.elnolio.aioffline.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class DailyLimitCollector(private val viewModel: ChatViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel._dailyLimit.value = value.toLong()
    }
}
