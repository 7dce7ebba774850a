/*
 * Handles clicks on the settings screen, choosing the action by kind. Kind 0 runs openLevelUpgrade
 * in a coroutine, and any other value asks the user to confirm logout. The LOGOUT button passes
 * control to DialogClickListener with kind 1, and CANCEL only closes the dialog.
 */
package app.subscription

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.callbacks.DialogClickListener
import com.elnolio.aioffline.R
import com.elnolio.aioffline.ui.fragments.SettingsFragment
import kotlinx.coroutines.launch

class SettingsClickListener(private val fragment: SettingsFragment, private val kind: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            // viewLifecycleOwner's scope cancels the upgrade coroutine when the fragment's view is
            // destroyed.
            0 -> fragment.viewLifecycleOwner.lifecycleScope.launch {
                fragment.openLevelUpgrade()
            }

            // — LOGOUT ————————————————————————————————
            else -> MaterialAlertDialogBuilder(
                fragment.requireContext(),
                R.style.Theme_App_DialogTheme
            )
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("LOGOUT", DialogClickListener(fragment, 1))
                .setNegativeButton("CANCEL", null)
                .show()
        }
    }
}
