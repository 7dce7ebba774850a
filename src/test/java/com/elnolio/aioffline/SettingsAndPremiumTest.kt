/*
 * Covers the dashboard's Settings tab and PaymentActivity: the storage line, the buttons that open
 * other screens, logout, price and title, the recheck of a pending payment, and EcoCash payments
 * with good, empty and unreachable input. It also covers action codes and a paid flow started from
 * the chat screen. Each test instance starts a PaynowStandIn and writes its url to the paynow.url
 * property, and tearDown stops and clears both; tests needing other answers overwrite the
 * property. Settings is reached through MainActivity with a sparse model file, and payment by
 * launching PaymentActivity with STUDY_LEVEL and AMOUNT extras.
 */
package com.elnolio.aioffline

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.elnolio.ai.zimsec.core.TermCalendarManager
import com.elnolio.ai.zimsec.ui.access.LocalSubscriptionManager
import com.elnolio.ai.zimsec.ui.access.SubscriptionStatus
import androidx.lifecycle.ViewModelProvider
import com.elnolio.aioffline.data.ModelDownloader
import com.elnolio.aioffline.ui.AuthActivity
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.viewmodel.AIStatus
import java.net.URLEncoder
import com.elnolio.aioffline.ui.LevelSelectActivity
import com.elnolio.aioffline.ui.ModelSelectionActivity
import com.elnolio.aioffline.ui.PaymentActivity
import com.elnolio.aioffline.ui.fragments.PremiumSettingsFragment
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import paynow.PaynowStandIn
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsAndPremiumTest {
    @get:Rule val settlePreferences = SettlePreferences()

    /**
     * The property is set in the initializer, so it is in place before any activity in the test is
     * built.
     */
    private val paynow = PaynowStandIn().also { System.setProperty("paynow.url", it.url) }

    @After
    fun tearDown() {
        paynow.stop()
        System.clearProperty("paynow.url")
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper until [done] holds (work on Dispatchers.IO), at most ~10 s. */
    private fun waitFor(done: () -> Boolean) {
        // 200 rounds of a 50 ms sleep plus 50 ms idle give about 10 s. On timeout it returns
        // quietly, and the next assertion fails instead.
        repeat(200) { if (done()) return; Thread.sleep(50); idle(50) }
    }

    private fun signIn(): String {
        // The create task is not awaited; currentUser is read at once, and the !! fails the test
        // if no user is signed in yet.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("pay${System.nanoTime()}@test.example", "secret1")
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** The dashboard's Settings tab (with a model file, so no chat screen downloads one). */
    private fun openSettings(): MainActivity {
        // A 60,000,000-byte sparse file gives the app a model without writing data to disk.
        RandomAccessFile(ModelDownloader.getModelFile(RuntimeEnvironment.getApplication(), ModelDownloader.MODEL_0_5B), "rw")
            .use { it.setLength(60_000_000L) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.binding.bottomNav.selectedItemId = R.id.settingsFragment
        idle()
        return activity
    }

    private fun openPremium(level: String? = null, amount: Double = 0.0): PaymentActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentActivity::class.java)
        // The extras are added only when a level is given. openPremium() with no arguments
        // launches with neither STUDY_LEVEL nor AMOUNT, and the default amount goes unused.
        if (level != null) intent.putExtra("STUDY_LEVEL", level).putExtra("AMOUNT", amount)
        return Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun android.app.Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    @Test
    fun storageLineCountsModelAndKnowledge() {
        signIn()
        val activity = openSettings()
        waitFor { activity.text(R.id.settings_storage_info).startsWith("Model:") }
        val line = activity.text(R.id.settings_storage_info)
        // The 60,000,000-byte model shows as 57 MB (60,000,000 / 1,048,576 is about 57.2, shown
        // whole). After it comes the knowledge size in KB or MB, then a whole-MB total on the next
        // line.
        assertTrue(line, line.matches(Regex("Model: 57 MB \\| Knowledge: [0-9.]+ [KM]B\nTotal Local Data: \\d+ MB")))
    }

    @Test
    fun upgradePremiumModelAndSupportOpenTheirScreens() {
        signIn()
        val activity = openSettings()
        // Upgrade should open LevelSelectActivity in upgrade mode, and the model button
        // ModelSelectionActivity. Support should open a whatsapp: URI, and premium should add
        // PremiumSettingsFragment under the current navigation fragment.
        activity.click(R.id.settings_upgrade_button)
        val upgrade = shadowOf(activity).nextStartedActivity
        assertEquals(LevelSelectActivity::class.java.name, upgrade.component?.className)
        assertTrue(upgrade.getBooleanExtra("IS_UPGRADE_MODE", false))
        activity.click(R.id.settings_model_button)
        assertEquals(ModelSelectionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.click(R.id.settings_support_button)
        assertEquals("whatsapp", shadowOf(activity).nextStartedActivity.data?.scheme)
        activity.click(R.id.settings_premium_button)
        assertTrue(activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager
            .fragments.any { it is PremiumSettingsFragment })
    }

    @Test
    fun logoutClearsSessionAndLocalDataThenOpensAuth() {
        val uid = signIn()
        val users = FirebaseFirestore.getInstance().collection("users")
        // The user document marks this device as logged in, so the test can see logout clear
        // deviceId and set isLoggedIn to false.
        users.document(uid).set(mapOf("deviceId" to "dev-1", "isLoggedIn" to true))
        val app = RuntimeEnvironment.getApplication()
        // A has_paid entry in zexa_sub that logout is expected to remove.
        app.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE).edit().putBoolean("has_paid", true).commit()
        val activity = openSettings()
        // Logout asks for confirmation first; its positive button does the logout.
        activity.click(R.id.settings_logout_button)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the next activity has started and the document's isLoggedIn is false before
        // asserting.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null && users.document(uid).get().result.getBoolean("isLoggedIn") == false }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(users.document(uid).get().result.getString("deviceId"))
        assertFalse(app.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE).contains("has_paid"))
        val auth = shadowOf(activity).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, auth.component?.className)
        // The auth screen receives the logout message as an extra.
        assertEquals("You have been successfully logged out.", auth.getStringExtra("logout_message"))
    }

    @Test
    fun priceAndTitleFollowLevelAndTerm() {
        FirebaseAuth.getInstance().signOut()
        // Signed out, with the amount passed as 4.0, the subtitle shows "$4".
        val activity = openPremium("Primary Education", 4.0)
        assertEquals("$4", activity.text(R.id.premium_subtitle))
        val title = activity.text(R.id.premium_title)
        // The title depends on today's date through TermCalendarManager: in a holiday period it
        // starts with "Pay for", otherwise it names the level.
        if (TermCalendarManager.getCurrentPeriod().id.startsWith("holiday")) assertTrue(title, title.startsWith("Pay for "))
        else assertEquals("Upgrade Primary Education to Premium", title)
    }

    @Test
    fun pendingPaymentOffersRecheckWhichReportsTheUnpaidOutcome() {
        val uid = signIn()
        // The poll URL is built from the PaynowStandIn url by replacing remotetransaction with
        // poll, so the recheck asks the same server.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(mapOf(
            "subscriptionStatus" to "PENDING_PAYMENT", "lastReference" to "ORDER_1",
            "lastPollUrl" to paynow.url.replace("remotetransaction", "poll")))
        val activity = openPremium("Secondary Education", 5.0)
        waitFor { activity.text(R.id.premium_status_title) == "Payment in Progress" }
        // A PENDING_PAYMENT status shows the last reference and turns the main button into a
        // recheck.
        assertEquals("Checking for transaction: ORDER_1", activity.text(R.id.premium_status_price))
        assertEquals("RE-CHECK STATUS", activity.text(R.id.premium_upgrade_button))
        activity.click(R.id.premium_upgrade_button)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The poll answer from PaynowStandIn is expected to be unpaid, so the recheck ends in the
        // failure toast.
        assertEquals("Payment failed. Please try again.", ShadowToast.getTextOfLatestToast())
    }

    /** ACTIVATE PREMIUM NOW, then the form's EcoCash [phone] and PAY WITH ECOCASH. */
    private fun payWithEcoCash(phone: String): PaymentActivity {
        signIn()
        val activity = openPremium("Secondary Education", 5.0)
        // The button's role changes by step: once it reads ACTIVATE PREMIUM NOW, the first click
        // shows the phone form, and the second click, with the number entered, sends the payment.
        waitFor { activity.text(R.id.premium_upgrade_button) == "ACTIVATE PREMIUM NOW" }
        activity.click(R.id.premium_upgrade_button)
        activity.findViewById<TextView>(R.id.premium_phone_input).text = phone
        activity.click(R.id.premium_upgrade_button)
        return activity
    }

    @Test
    fun ecoCashPaymentShowsInstructionsThenTheUnpaidOutcome() {
        val activity = payWithEcoCash("0771234567")
        // The instruction texts fill in after the payment request returns.
        waitFor { activity.text(R.id.premium_phone_text).isNotEmpty() }
        assertEquals("To: 0771234567", activity.text(R.id.premium_phone_text))
        assertEquals("Amount: $5", activity.text(R.id.premium_amount_text))
        // The reference is expected to start with ORDER_ followed by a generated part.
        assertTrue(activity.text(R.id.premium_reference_text).startsWith("Ref: ORDER_"))
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Payment failed. Please try again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyPhoneNumberIsRefusedByPaynow() {
        // The empty number is still sent, and the toast is expected to carry the server's refusal.
        payWithEcoCash("")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noNetworkShowsTheErrorToast() {
        // Nothing is expected to listen on port 1, so the request fails and the toast begins with
        // "Network Error: ". Setting this before payWithEcoCash means the payment reads this url.
        System.setProperty("paynow.url", "http://127.0.0.1:1/interface/remotetransaction")
        payWithEcoCash("0771234567")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Network Error: "))
    }

    @Test
    fun wrongOrEmptyActionCodeIsRefused() {
        FirebaseAuth.getInstance().signOut()
        val activity = openPremium("Secondary Education", 5.0)
        // A wrong code and an empty one get the same error. Clearing the layout's error before
        // each click ensures the assertion sees the error set by that click.
        for (code in listOf("12345", "")) {
            activity.findViewById<TextView>(R.id.premium_code_input).text = code
            activity.findViewById<TextInputLayout>(R.id.premium_code_layout).error = null
            activity.click(R.id.premium_code_button)
            assertEquals("Invalid or expired Action Code", activity.findViewById<TextInputLayout>(R.id.premium_code_layout).error)
        }
        // No refused code may write has_paid.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("zexa_sub", Context.MODE_PRIVATE).contains("has_paid"))
    }

    @Test
    fun continueAfterPaymentSuccessRefreshesTheChatScreen() {
        val uid = signIn()
        // The account starts on FREE, so the premium button offers activation.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(mapOf("subscriptionStatus" to "FREE"))
        // a Paynow that reports the payment as paid: test code only
        val paid = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The /poll path answers Paid. Any other path answers Ok with a pollurl pointing back at
        // /poll, URL-encoded as a form value.
        paid.createContext("/") { ex ->
            val body = if (ex.requestURI.path == "/poll") "status=Paid"
                else "status=Ok&pollurl=" + URLEncoder.encode("http://127.0.0.1:${paid.address.port}/poll", "UTF-8")
            ex.sendResponseHeaders(200, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        paid.start()
        // Payments go to /pay on this server, whose Ok answer leads the app to poll /poll.
        System.setProperty("paynow.url", "http://127.0.0.1:${paid.address.port}/pay")
        RandomAccessFile(ModelDownloader.getModelFile(RuntimeEnvironment.getApplication(), ModelDownloader.MODEL_0_5B), "rw")
            .use { it.setLength(60_000_000L) }
        // the ViewModel factory keeps the first test's application: let this test's ViewModels have this one
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        // The chat screen must reach READY before its options menu is used.
        waitFor { chat.viewModel.aiStatus.value == AIStatus.READY }
        // The premium screen is reached from the chat screen's options, not from the dashboard.
        chat.click(R.id.optionsButton)
        chat.click(R.id.settings_premium_button)
        waitFor { chat.text(R.id.premium_upgrade_button) == "ACTIVATE PREMIUM NOW" }
        chat.click(R.id.premium_upgrade_button)
        chat.findViewById<TextView>(R.id.premium_phone_input).text = "0771234567"
        chat.click(R.id.premium_upgrade_button)
        // the chat screen's own profile line has caught up with the payment; Continue puts its status line over it
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && chat.text(R.id.statusText) == "Pro Active" &&
            LocalSubscriptionManager.getCurrentStatus(chat) == SubscriptionStatus.PREMIUM }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the Continue button's handler and shows its toast.
        idle()
        // The server is stopped before the assertions, so a failure below cannot leave it running.
        paid.stop(0)
        assertEquals("\uD83C\uDF89 Premium Active! Tap the + icon at the top to refresh.", ShadowToast.getTextOfLatestToast())
        // After Continue, the status line reads Unlimited Access in place of the earlier Pro
        // Active.
        assertEquals("Unlimited Access", chat.text(R.id.statusText))
    }
}
