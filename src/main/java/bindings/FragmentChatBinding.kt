package bindings

import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** View binding of the chat fragment's layout (0x7f0b0036); the second names are those its helpers read. */
class FragmentChatBinding(
    val root: ConstraintLayout,
    val txtLabel: TextView,
    val edtTxtChatInput: EditText,
    val txtInfo: TextView,
    val messagesRecycleView: RecyclerView,
    val fabSubmit: FloatingActionButton
) {
    val statusText get() = txtLabel
    val messageInput get() = edtTxtChatInput
    val progressBar get() = txtInfo
    val recyclerView get() = messagesRecycleView
}
