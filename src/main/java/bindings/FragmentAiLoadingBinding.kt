package bindings

import android.widget.LinearLayout
import android.widget.TextView

/** View binding of the AI-loading fragment's layout (0x7f0b0035). */
class FragmentAiLoadingBinding(val root: LinearLayout, val txtStatus: TextView, val progressText: TextView)
