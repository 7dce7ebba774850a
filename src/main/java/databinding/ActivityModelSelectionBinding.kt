package databinding

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

/** View binding of res/layout/activity_model_selection.xml, built by ModelSelectionActivity. */
class ActivityModelSelectionBinding(
    val root: CoordinatorLayout,
    val button: MaterialButton,
    val button1: MaterialButton,
    val recyclerView: RecyclerView
) {
    /** [button] runs completeSetup (ActionClickListener 3); [button1] stops and resets (FormClickListener 3). */
    val continueButton get() = button
}
