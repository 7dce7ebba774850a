package callbacks

import android.view.View
import android.widget.Toast
import com.elnolio.aioffline.ui.ChatActivity

/**
 * Long press on the menu (new chat) button: the deeper reset of the same button, a restart of the
 * AI engine on the chosen model (ChatViewModel.resetBrain, which nothing else starts).
 */
class ChatLongClickListener(val activity: ChatActivity) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        activity.viewModel.resetBrain()
        Toast.makeText(activity, "Restarting the AI engine...", Toast.LENGTH_SHORT).show()
        return true
    }
}
