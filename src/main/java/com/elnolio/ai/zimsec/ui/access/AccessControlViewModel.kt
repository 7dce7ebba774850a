/*
 * Exposes the repository's access check as a StateFlow: the check starts when the view model is
 * built, and each checkAccess or refresh call launches a new check on viewModelScope whose result
 * replaces the current value.
 */
package com.elnolio.ai.zimsec.ui.access

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elnolio.ai.zimsec.data.repository.AccessControlRepository
import com.elnolio.ai.zimsec.data.repository.AccessResult
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccessControlViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AccessControlRepository(context = application)

    /**
     * Starts as an Error so collectors see a non-success state until the first check finishes.
     */
    private val _accessState = MutableStateFlow<AccessResult>(AccessResult.Error("Initializing..."))
    val accessState: StateFlow<AccessResult> = _accessState.asStateFlow()

    init {
        checkAccess()
    }

    fun checkAccess() {
        viewModelScope.launch {
            _accessState.value = repository.checkAccess()
        }
    }

    fun refresh() = checkAccess()
}
