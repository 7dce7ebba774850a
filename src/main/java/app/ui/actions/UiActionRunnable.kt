package app.ui.actions

import android.content.Context
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import com.elnolio.ai.zimsec.core.DateGuardCore
import com.elnolio.aioffline.ui.ChatActivity
import app.callbacks.ChatClickListener

// kind selects which of the merged runnable bodies runs on target
class UiActionRunnable(val target: Any?,
                       val kind: Int) : Runnable {

    /**
     * Each kind casts target to its own type; a mismatched target throws ClassCastException.
     */
    override fun run() {
        when (kind) {
            0 -> DateGuardCore.validateAndSync(target as Context)
            1 -> {
                val bind = target as ChatActivity
                val bar = Snackbar.make(bind.binding.root, "Premium Active! Tap + to refresh your session", -2)
                val lp = bar.view.layoutParams
                // Gravity is applied only when the Snackbar sits in a CoordinatorLayout; other
                // parents keep their default placement.
                if (lp is CoordinatorLayout.LayoutParams) {
                    lp.gravity = 0x11
                    bar.view.layoutParams = lp
                }
                bar.view.setBackgroundResource(2131034914)
                // The REFRESH action hands the same activity to ChatClickListener kind 1.
                bar.setAction("REFRESH", ChatClickListener(bind, 1)).show()
            }
        }
    }
}
