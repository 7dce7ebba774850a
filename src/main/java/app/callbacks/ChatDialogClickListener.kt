/*
 * Dialog button handler that resets the daily limit in a coroutine tied to the activity's
 * lifecycle, whichever button was pressed.
 */
package app.callbacks

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.elnolio.aioffline.ui.ChatActivity
import kotlinx.coroutines.launch

class ChatDialogClickListener(
    val activity: ChatActivity
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.lifecycleScope.launch { activity.resetDailyLimitForNewDay() }
    }
}
