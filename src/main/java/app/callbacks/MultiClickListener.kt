/*
 * Handles two click actions chosen by type. Type 0 asks Firebase to send a password reset email
 * for the address typed in AuthActivity and reports the result through CallbackListener type 0.
 * Type 1 opens a WhatsApp chat from SettingsFragment.
 */
package app.callbacks

import android.view.View
import com.google.android.gms.tasks.OnCompleteListener
import com.elnolio.aioffline.ui.AuthActivity
import com.elnolio.aioffline.ui.fragments.SettingsFragment

class MultiClickListener(val target: Any, val type: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (type) {
            0 -> {
                val b = target as AuthActivity
                val email = b.binding.emailInput.text.toString().trim()
                if (email.isNotEmpty()) {
                    b.auth.sendPasswordResetEmail(email).addOnCompleteListener(CallbackListener(0, b, email) as OnCompleteListener<Void>)
                } else {
                    android.widget.Toast.makeText(b, "Enter your email address above first", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                val f = target as SettingsFragment
                try {
                    f.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("whatsapp://send?phone=15550100000")))
                } catch (e: Exception) {
                    f.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://wa.me/qr/EXAMPLEQRCODE")))
                }
            }
        }
    }
}
