/*
 * Holds the premium screen's views: most arrive through the constructor, and four more are found
 * by id under root when the binding is built.
 */
package databinding

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.elnolio.aioffline.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** View binding of the premium screen's layout (0x7f0b0039); the second names are those its helpers read. */
class PremiumBinding(
    val root: ScrollView,
    val upgradeButton: MaterialButton,
    val pricingLayout: LinearLayout,
    val activeLayout: LinearLayout,
    val editText: TextInputEditText,
    val progressBar: ProgressBar,
    val inputLayout: TextInputLayout,
    val instructionsTitle: TextView,
    val phoneText: TextView,
    val amountText: TextView,
    val referenceText: TextView,
    val instructionsText: TextView,
    val waitingText: TextView,
    val subtitleText: TextView,
    val statusText: TextView
) {
    /**
     * actionButton, statusLayout and codeError are getters that return upgradeButton,
     * pricingLayout and inputLayout, so either name reaches the same view.
     */
    val actionButton get() = upgradeButton
    val statusLayout get() = pricingLayout
    /**
     * Looked up once at construction; a missing id throws here, because each property is declared
     * non-null.
     */
    val instructionsLayout: LinearLayout = root.findViewById(R.id.premium_instructions_layout)
    val titleText: TextView = root.findViewById(R.id.premium_status_title)
    val priceText: TextView = root.findViewById(R.id.premium_status_price)
    val codeInput: EditText = root.findViewById(R.id.premium_code_input)
    val codeError get() = inputLayout
    val codeButton: MaterialButton = root.findViewById(R.id.premium_code_button)
}
