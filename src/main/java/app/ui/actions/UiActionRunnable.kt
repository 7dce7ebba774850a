/*
 * Runs one of two UI actions chosen by kind on target: a DateGuardCore check on a Context, or an
 * indefinite Snackbar with a refresh action on a ChatActivity. Any other kind does nothing.
 */
package app.ui.actions

import android.content.Context
import android.view.Gravity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import com.elnolio.ai.zimsec.core.DateGuardCore
import com.elnolio.aioffline.ui.ChatActivity
import app.callbacks.ChatClickListener

// kind selects which of the merged runnable bodies runs on target
class UiActionRunnable(val target: Any?,
                       val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> DateGuardCore.validateAndSync(target as Context)
            1 -> {
                val activity = target as ChatActivity
                val bar = Snackbar.make(activity.binding.root, "Premium Active! Tap + to refresh your session", Snackbar.LENGTH_INDEFINITE)
                val lp = bar.view.layoutParams
                // The gravity change only applies when the bar sits in a CoordinatorLayout;
                // otherwise it keeps its default placement.
                if (lp is CoordinatorLayout.LayoutParams) {
                    lp.gravity = Gravity.CENTER
                    // Reassigning the params makes the view apply the changed gravity.
                    bar.view.layoutParams = lp
                }
                bar.view.setBackgroundResource(2131034914)
                bar.setAction("REFRESH", ChatClickListener(activity, 1)).show()
            }
        }
    }
}
