/*
 * Looks up the auth layout's inputs, toggle and forgot-password texts, buttons and progress view
 * once, at construction. The fields are non-null, so an id missing from the layout fails as soon
 * as the binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.elnolio.aioffline.R

/** View binding of res/layout/auth.xml (generated in a real build). */
class AuthBinding(val root: View) {
    val emailInput: EditText = root.findViewById(R.id.emailInput)
    val passwordInput: EditText = root.findViewById(R.id.passwordInput)
    val toggleModeText: TextView = root.findViewById(R.id.toggleModeText)
    val forgotPassword: TextView = root.findViewById(R.id.forgotPassword)
    val secondaryButton: Button = root.findViewById(R.id.secondaryButton)
    val submitButton: Button = root.findViewById(R.id.submitButton)
    val progressBar: View = root.findViewById(R.id.progressBar)

    companion object {
        // Inflated with no parent, so the root's XML layout params are not applied until the view
        // is added to a container.
        fun inflate(inflater: LayoutInflater) = AuthBinding(inflater.inflate(R.layout.auth, null, false))
    }
}
