/*
 * Routes clicks by type. Type 0 starts offline mode from AuthActivity in a coroutine, and type 1
 * tells the user a model needs premium. Type 2 works as a back button for StudyPackFragment, and
 * what it does depends on the fragment's reader state.
 */
package app.callbacks

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.subscription.StudyPackFragment
import com.elnolio.aioffline.ui.AuthActivity
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.ui.ModelSelectionActivity
import kotlinx.coroutines.launch

class ScreenClickListener(val target: Any, val type: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (type) {
            0 -> {
                val b = target as AuthActivity
                // The click is ignored once the activity is finishing or destroyed, so neither
                // setLoading nor the coroutine launch runs on a closing screen.
                if (b.isFinishing || b.isDestroyed) return

                b.setLoading(true)
                b.lifecycleScope.launch {
                    OfflineStartCoroutine(b)()
                }
            }
            1 -> {
                val b = target as ModelSelectionActivity
                Toast.makeText(b, "Please upgrade to PREMIUM to unlock this model!", Toast.LENGTH_LONG).show()
            }
            2 -> {
                val b = target as StudyPackFragment
                when (b.state) {
                    app.subscription.StudyPackFragment.ReaderState.TOPICS -> (b.activity as? ChatActivity)?.showChatView()
                    app.subscription.StudyPackFragment.ReaderState.EXPLANATION -> b.goBack()
                    // From the question list it returns straight to topics: it hides the reader,
                    // shows the topics view and puts pendingText back into the title.
                    app.subscription.StudyPackFragment.ReaderState.QUESTIONS -> {
                        b.state = app.subscription.StudyPackFragment.ReaderState.TOPICS
                        b.binding?.readerLayout?.visibility = View.GONE
                        b.binding?.topicsView?.visibility = View.VISIBLE
                        b.binding?.titleView?.text = b.pendingText
                    }
                    else -> b.goBack()
                }
            }
        }
    }
}
