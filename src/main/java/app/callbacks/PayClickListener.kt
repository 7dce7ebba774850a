package app.callbacks

import android.content.DialogInterface
import android.content.Intent
import com.elnolio.aioffline.ui.PaymentActivity
import com.elnolio.aioffline.ui.fragments.ChatFragment

/** "PAY WITH ECOCASH" of the free-limit dialog (kind 1): opens the premium screen. */
class PayClickListener(val fragment: ChatFragment, val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.startActivity(Intent(fragment.requireContext(), PaymentActivity::class.java))
    }
}
