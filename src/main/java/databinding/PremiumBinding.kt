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
    val textView1: TextView,
    val textView2: TextView,
    val textView3: TextView,
    val textView4: TextView,
    val textView5: TextView,
    val textView6: TextView,
    val subtitleText: TextView,
    val statusText: TextView
) {
    val actionButton get() = upgradeButton
    val statusLayout get() = pricingLayout
    val instructionsLayout: LinearLayout = root.findViewById(R.id.premium_instructions_layout)
    val titleText: TextView = root.findViewById(R.id.premium_status_title)
    val priceText: TextView = root.findViewById(R.id.premium_status_price)
    val instructionsTitle get() = textView1
    val phoneText get() = textView2
    val amountText get() = textView3
    val referenceText get() = textView4
    val instructionsText get() = textView5
    val waitingText get() = textView6
    val codeInput: EditText = root.findViewById(R.id.premium_code_input)
    val codeError get() = inputLayout
    val codeButton: MaterialButton = root.findViewById(R.id.premium_code_button)
}
