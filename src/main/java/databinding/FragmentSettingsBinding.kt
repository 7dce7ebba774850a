/*
 * Finds the settings screen's storage text and five buttons by id under a ScrollView root, once,
 * when the binding is built. Each field is a non-null Kotlin type, so a missing id throws at
 * construction.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.elnolio.aioffline.R
import com.google.android.material.button.MaterialButton

/** View binding of fragment_settings (SettingsFragment). */
class FragmentSettingsBinding(val root: ScrollView) {
    val storageInfo: TextView = root.findViewById(R.id.settings_storage_info)
    val upgradeButton: MaterialButton = root.findViewById(R.id.settings_upgrade_button)
    val premiumButton: MaterialButton = root.findViewById(R.id.settings_premium_button)
    val modelButton: MaterialButton = root.findViewById(R.id.settings_model_button)
    val supportButton: MaterialButton = root.findViewById(R.id.settings_support_button)
    val logoutButton: MaterialButton = root.findViewById(R.id.settings_logout_button)

    companion object {
        // Inflates without attaching to parent, so the caller adds root itself; the cast throws if
        // the layout's root is not a ScrollView.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?) =
            FragmentSettingsBinding(inflater.inflate(R.layout.fragment_settings, parent, false) as ScrollView)
    }
}
