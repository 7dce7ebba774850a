/*
 * Holds the chat screen's views, each found once by id when the binding is built. inflate casts
 * the layout root, so the chat layout's root must be a ConstraintLayout. Every field is non-null,
 * so any missing id fails at construction rather than at first use.
 */
package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.elnolio.aioffline.R
import com.google.android.material.bottomnavigation.BottomNavigationView

/** View binding of res/layout/chat.xml (the chat screen). */
class ChatBinding(val root: ConstraintLayout) {
    val titleText: TextView = root.findViewById(R.id.titleText)
    val statusText: TextView = root.findViewById(R.id.statusText)
    val menuButton: Button = root.findViewById(R.id.menuButton)
    val optionsButton: Button = root.findViewById(R.id.optionsButton)
    val chatRecycler: RecyclerView = root.findViewById(R.id.chatRecycler)
    /**
     * This id is snake_case, unlike the others, so the layout must keep exactly
     * fragment_container.
     */
    val fragmentContainer: FrameLayout = root.findViewById(R.id.fragment_container)
    val inputBar: LinearLayout = root.findViewById(R.id.inputBar)
    val queryInput: EditText = root.findViewById(R.id.queryInput)
    val clearButton: Button = root.findViewById(R.id.clearButton)
    val sendButton: Button = root.findViewById(R.id.sendButton)
    val bottomNav: BottomNavigationView = root.findViewById(R.id.bottomNav)

    companion object {
        // No parent and attach false: the caller installs the root itself, and the root's XML
        // layout params are not applied until then.
        fun inflate(inflater: LayoutInflater) = ChatBinding(inflater.inflate(R.layout.chat, null, false) as ConstraintLayout)
    }
}
