package app.ui.actions

import activities.HostActivity
import android.app.Activity
import android.content.Context
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewKt
import androidx.core.widget.ContentLoadingProgressBar
import androidx.room.AutoCloser
import androidx.room.QueryInterceptorDatabase
import androidx.room.QueryInterceptorStatement
import androidx.room.RoomTrackingLiveData
import com.firebase.ui.auth.ui.email.c_2
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.core.TransactionRunner
import com.google.firebase.installations.FirebaseInstallations
import com.elnolio.ai.zimsec.core.DateGuardCore
import com.elnolio.aioffline.ui.ChatActivity
import app.callbacks.ChatClickListener
import app.callbacks.ResultListener
import sync.SyncManager

// kind selects which of the merged runnable bodies runs on target
class UiActionRunnable(val target: Any?,
                       val kind: Int) : Runnable {

    /**
     * Each kind casts target to its own type; a mismatched target throws ClassCastException.
     */
    override fun run() {
        when (kind) {
            0 -> DateGuardCore.runCheck(target as Context)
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
            2 -> {
                val manager = target as SyncManager
                // Runs the follow-up on the manager's executor, not on the calling thread.
                manager.taskExecutor.execute(ResultListener(manager, 2))
            }
            3 -> ActivityCompat.a(target as Activity)
            4 -> ViewKt.a(target as () -> Unit)
            5 -> ContentLoadingProgressBar.c(target as ContentLoadingProgressBar)
            6 -> AutoCloser.b(target as AutoCloser)
            7 -> QueryInterceptorDatabase.F(target as QueryInterceptorDatabase)
            8 -> QueryInterceptorStatement.f(target as QueryInterceptorStatement)
            9 -> RoomTrackingLiveData.a(target as RoomTrackingLiveData<*>)
            10 -> FirestoreClient.y(target as FirestoreClient)
            11 -> TransactionRunner.b(target as TransactionRunner<*>)
            12 -> FirebaseInstallations.d(target as FirebaseInstallations)
            // Kind 13 and every earlier kind are matched exactly; any other value falls to the
            // final branch.
            13 -> (target as HostActivity).finish()
            else -> (target as c_2).e.h.setVisibility(0)
        }
    }
}
