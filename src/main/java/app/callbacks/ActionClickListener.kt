/*
 * Runs one of seven click actions, chosen by the index fixed at construction, against the owner
 * object passed in with it. Each branch first casts that owner to the screen type its action
 * needs, so an index paired with the wrong owner throws ClassCastException when clicked. Work that
 * must suspend or block is handed to a lifecycle-bound coroutine rather than done in the handler.
 * Any index outside 0 to 6 matches no branch, so the click does nothing.
 */
package app.callbacks

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.subscription.InterceptQueryJob
import com.elnolio.aioffline.R
import com.elnolio.aioffline.ui.AuthActivity
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.ui.LevelSelectActivity
import com.elnolio.aioffline.ui.ModelSelectionActivity
import com.elnolio.aioffline.ui.fragments.ChatFragment
import com.elnolio.aioffline.ui.fragments.PremiumSettingsFragment
import com.elnolio.aioffline.ui.fragments.SettingsFragment
import app.adapter.ChatMessageHolder
import app.subscription.ExamModeFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Click listener whose behaviour is selected by [_idx].
 */
internal class ActionClickListener(
    private val _self: Any,
    private val _idx: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (_idx) {
            0 -> {
                val activity = _self as AuthActivity
                // The flag is flipped before updateAuthUi runs, so the UI is redrawn from the new
                // mode and each click alternates between the two modes.
                activity.isLoginMode = !activity.isLoginMode
                activity.updateAuthUi()
                Unit
            }
            1 -> {
                val holder = _self as ChatMessageHolder
                val copyText = holder.textView.text.toString()
                // An empty answer is skipped, so no blank clip is stored and no toast is shown.
                if (copyText.isNotEmpty()) {
                    val cb = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cb.setPrimaryClip(ClipData.newPlainText("Zexa AI", copyText))
                    Toast.makeText(view.context, "Answer copied!", Toast.LENGTH_SHORT).show()
                }
                Unit
            }
            2 -> {
                val activity = _self as LevelSelectActivity
                activity.selectLevel("Secondary Education", "O-Level")
                Unit
            }
            3 -> {
                val activity = _self as ModelSelectionActivity
                // completeSetup is a suspend function, so it runs in the activity's lifecycleScope
                // and is cancelled if the activity is destroyed first.
                activity.lifecycleScope.launch {
                    completeSetup(activity)
                }
                Unit
            }
            4 -> {
                val fragment = _self as ChatFragment
                // Trimming turns whitespace-only input into an empty string, and a null binding
                // gives null; the check below ignores both, so nothing is sent.
                val text = fragment.binding?.messageInput?.text?.toString()?.trim()
                if (!text.isNullOrEmpty()) {
                    // Until the model reports ready, a toast is shown and the typed text is left
                    // in the input.
                    if (!fragment.modelReady) {
                        Toast.makeText(
                            fragment.context,
                            "AI IS INITIALIZING WAIT TO PROCEED",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // The query job runs on the IO dispatcher and is tied to the fragment's
                        // view lifecycle, so it is cancelled when the view is destroyed.
                        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                            with(InterceptQueryJob(fragment, text)) { execute() }
                        }
                    }
                }
                Unit
            }
            5 -> {
                val fragment = _self as ExamModeFragment
                // SUBJECTS returns to the chat view; any other state refreshes the list.
                when (fragment.state) {
                    ExamModeFragment.QuestionsState.SUBJECTS -> {
                        (fragment.activity as? ChatActivity)?.showChatView()
                    }
                    else -> {
                        fragment.refresh()
                    }
                }
                Unit
            }
            6 -> {
                // The premium screen replaces the container that holds this fragment, and
                // addToBackStack lets Back return to the settings screen.
                val fragment = _self as SettingsFragment
                fragment.parentFragmentManager.beginTransaction()
                    .replace(fragment.id, PremiumSettingsFragment())
                    .addToBackStack(null)
                    .commit()
                Unit
            }
        }
    }
}
