/*
 * Runs the main chat screen: a message list, a query input, a bottom navigation that swaps in
 * fragments, a welcome card and a title/status line. onCreate inflates the layout, then checks the
 * device date on the IO dispatcher; if that check fails, the whole screen is replaced by
 * date_locked and nothing below it is set up. Otherwise it builds the list, attaches listeners and
 * starts one coroutine per ChatViewModel flow. Several of these coroutines write the same
 * statusText, so whichever ran last sets the line. Queries pass through interceptQuery;
 * showFragment, showChatView and onBackPressed switch between the chat views and the fragment
 * container.
 */
package com.elnolio.aioffline.ui

import app.ui.actions.UiActionRunnable
import databinding.ChatBinding
import app.callbacks.ChatClickListener
import callbacks.ChatLongClickListener
import app.callbacks.ChatMessageAdapter
import app.callbacks.ChatOptionsClickListener
import app.callbacks.DialogClickListener
import app.callbacks.FormClickListener
import app.callbacks.ResultListener
import app.callbacks.ScrollToBottomListener
import app.subscription.ExamModeFragment as QuestionsFragment
import app.subscription.StudyPackFragment as TopicsFragment
import com.google.firebase.auth.FirebaseAuth
import com.elnolio.ai.ZexaQueryManager
import com.elnolio.ai.zimsec.core.DateGuardCore
import com.elnolio.ai.zimsec.core.TermCalendarManager
import com.elnolio.ai.zimsec.ui.access.AccessControlViewModel
import com.elnolio.ai.zimsec.ui.access.LocalSubscriptionManager
import com.elnolio.aioffline.R
import com.elnolio.aioffline.ui.fragments.SettingsFragment
import com.elnolio.aioffline.viewmodel.AIStatus
import com.elnolio.aioffline.viewmodel.ChatViewModel
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatActivity : AppCompatActivity() {

    val viewModel: ChatViewModel by viewModels()
    // other names the code gives the same ViewModel
    @get:JvmName("chatViewModelAlias") val chatViewModel get() = viewModel
    fun getChatViewModel() = viewModel
    private val accessControlViewModel: AccessControlViewModel by viewModels()

    var isFirstLoad = true

    /**
     * Assigned in onCreate before the date check, so every later method can read it, including on
     * the date-locked path.
     */
    lateinit var binding: ChatBinding

    /**
     * Set only after the date check passes. signOutAndRedirect and interceptQuery use these, so
     * they must not run before that point.
     */
    lateinit var auth: FirebaseAuth
    lateinit var queryManager: ZexaQueryManager

    /**
     * Set inside the onCreate coroutine, which suspends during the date check. For that reason
     * onResume checks isInitialized before reading it.
     */
    lateinit var adapter: ChatMessageAdapter
    /**
     * Built on the first call to showWelcomeMessage; until then the ?. calls elsewhere do nothing.
     */
    var welcomeLayout: LinearLayout? = null

    // Fragments
    var topicsFragment: TopicsFragment? = null
    var questionsFragment: QuestionsFragment? = null
    var settingsFragment: SettingsFragment? = null
    /**
     * The fragment now shown in fragment_container. The next showFragment hides it, and
     * onBackPressed reads it to decide how Back behaves.
     */
    var currentFragment: Fragment? = null

    companion object {
        const val NO_OP_FLAG = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        this.binding = binding

        lifecycleScope.launch {
            val dateGuardResult = withContext(Dispatchers.IO) { DateGuardCore.validateAndSync(this@ChatActivity) }
            // If either flag fails, the layout is swapped and the coroutine returns early, leaving
            // auth, queryManager and adapter unset and no collectors started.
            if (dateGuardResult.isTampered || !dateGuardResult.isValid) {
                setContentView(R.layout.date_locked)
                return@launch
            }

            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

            auth = FirebaseAuth.getInstance()
            queryManager = ZexaQueryManager(this@ChatActivity)

            lifecycleScope.launch { LocalSubscriptionManager.getCurrentStatus(this@ChatActivity) }
            viewModel.initModel()

            adapter = ChatMessageAdapter()
            binding.chatRecycler.adapter = adapter
            // stackFromEnd anchors the content to the bottom, so a short conversation sits next to
            // the input bar.
            LinearLayoutManager(this@ChatActivity).also {
                it.stackFromEnd = true
                binding.chatRecycler.layoutManager = it
            }
            // With no item animator, each resubmitted list (for example while the last message
            // grows) updates without change animations.
            binding.chatRecycler.itemAnimator = null
            binding.chatRecycler.setHasFixedSize(true)
            binding.chatRecycler.addOnScrollListener(ScrollToBottomListener(this@ChatActivity))
            binding.optionsButton.setOnClickListener(ChatOptionsClickListener(this@ChatActivity, 1))
            binding.bottomNav.setOnItemSelectedListener(ResultListener(this@ChatActivity, 1))
            // Each collector gets its own coroutine because collectLatest suspends for as long as
            // its flow stays open; calling them one after another would stop at the first.
            lifecycleScope.launch { observeEducationLevel() }
            // The adapter is new and empty here, so the welcome card appears unless the fragment
            // container is visible.
            showWelcomeMessage()
            binding.sendButton.setOnClickListener(ChatClickListener(this@ChatActivity, 0))
            binding.clearButton.setOnClickListener(FormClickListener(this@ChatActivity, 1))
            binding.menuButton.setOnClickListener(ChatOptionsClickListener(this@ChatActivity, 0))
            binding.menuButton.setOnLongClickListener(ChatLongClickListener(this@ChatActivity))
            lifecycleScope.launch { collectAiStatus() }
            lifecycleScope.launch { observeProfile() }
            lifecycleScope.launch { observeMessages() }
            lifecycleScope.launch { observeGenerating() }
            lifecycleScope.launch { collectQuestionsUsed() }
            lifecycleScope.launch { collectDailyLimit() }
            lifecycleScope.launch { collectSubscription() }
            lifecycleScope.launch { collectSessionValid() }
        }
    }

    private suspend fun observeEducationLevel() {
        // The emitted education level is ignored; each emission only redraws the status line from
        // the current state.
        viewModel.preferenceManager.educationLevel.collectLatest { updateSubscriptionStatus() }
    }

    private suspend fun collectAiStatus() {
        // READY is the first state in which updateSubscriptionStatus does any work, so this branch
        // fills in the status line. INITIALIZING hides the welcome card, and states not listed
        // change nothing.
        viewModel.aiStatus.collectLatest { status ->
            when (status) {
                AIStatus.READY -> {
                    updateSubscriptionStatus()
                    showWelcomeMessage()
                }
                AIStatus.INITIALIZING -> {
                    binding.titleText.text = "NOVA TUTOR"
                    binding.statusText.text = "Initializing..."
                    binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
                    welcomeLayout?.visibility = View.GONE
                }
                AIStatus.ERROR -> {
                    binding.titleText.text = "NOVA TUTOR"
                    binding.statusText.text = "Offline"
                    binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.text_hint))
                }
                else -> {}
            }
        }
    }

    private suspend fun observeProfile() {
        // combine emits only after all three flows have a value, then again on each change. The
        // order of checks makes premium win over free: premium true and free true shows "Pro
        // Active".
        combine(viewModel.isPremium, viewModel.isFreeUser, viewModel.isNonExaminee) { p, f, n -> Triple(p, f, n) }
            .collectLatest { (premium, free, nonExaminee) ->
                if (premium) {
                    binding.titleText.text = "NOVA TUTOR"
                    binding.statusText.text = "Pro Active"
                    binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.mint_success))
                } else if (free) {
                    binding.titleText.text = "NOVA TUTOR"
                    binding.statusText.text = if (nonExaminee) "Non-Examinee" else "Free Trial"
                    binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.amber_warn))
                } else {
                    binding.titleText.text = "NOVA TUTOR"
                    binding.statusText.text = "Offline"
                    binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.text_hint))
                }
            }
    }

    private suspend fun observeMessages() {
        // Two states count as the same when the list size and the last message text both match. So
        // a growing reply resubmits the list, but a change to an earlier message alone does not.
        viewModel.uiState.distinctUntilChanged { old, new ->
            old.messages.size == new.messages.size &&
                    old.messages.lastOrNull()?.text == new.messages.lastOrNull()?.text
        }.collectLatest { state ->
            adapter.submitList(state.messages) {
                if (state.messages.isNotEmpty()) {
                    binding.chatRecycler.smoothScrollToPosition(state.messages.size - 1)
                    welcomeLayout?.visibility = View.GONE
                } else {
                    showWelcomeMessage()
                }
            }
        }
    }

    private suspend fun observeGenerating() {
        // Send is disabled while a reply is being generated, so a new query cannot start in the
        // middle of one.
        viewModel.isGenerating.collectLatest { generating ->
            binding.sendButton.isEnabled = !generating
        }
    }

    private suspend fun collectQuestionsUsed() {
        // The pair only triggers a redraw. updateSubscriptionStatus reads the counts again through
        // .value.
        combine(viewModel.questionsUsedToday, viewModel.dailyLimit) { a, b -> Pair(a, b) }
            .collectLatest { updateSubscriptionStatus() }
    }

    private suspend fun collectDailyLimit() {
        viewModel.dailyLimit.collectLatest { updateSubscriptionStatus() }
    }

    private suspend fun collectSubscription() {
        viewModel.subscriptionLabel.collectLatest { updateSubscriptionStatus() }
    }

    private suspend fun collectSessionValid() {
        // Any false emission ends the session on this device and leaves the screen.
        viewModel.isSessionValid.collectLatest { valid ->
            if (!valid) signOutAndRedirect()
        }
    }

    /**
     * Checks run from cheapest to most costly: AI readiness, then the session flag, then the
     * access check off the main thread. The welcome card is hidden even when the query is then
     * refused.
     */
    fun interceptQuery(question: String, hint: String) {
        welcomeLayout?.visibility = View.GONE
        if (viewModel.aiStatus.value != AIStatus.READY) {
            Toast.makeText(this, "AI ENGINE IS INITIALIZING", Toast.LENGTH_SHORT).show()
            return
        }
        if (!viewModel.isSessionValid.value) { 
            signOutAndRedirect()
            return
        }
        lifecycleScope.launch(Dispatchers.Main) {
            // Input and send stay disabled during the access check, so no second query can be
            // submitted while it runs.
            binding.queryInput.isEnabled = false; binding.sendButton.isEnabled = false
            val accessResult = withContext(Dispatchers.IO) { queryManager.verifyZexaAccessRulesAsync() }
            binding.queryInput.isEnabled = true; binding.sendButton.isEnabled = true
            when (accessResult) {
                is ZexaQueryManager.ZexaAccessResult.Granted -> {
                    // Traced: remainingFreeQuestions 0 and isPremium false gives true; remaining
                    // 2, or isPremium true, gives false.
                    val isLastFreeQuestion = accessResult.remainingFreeQuestions == 0 && !accessResult.isPremium
                    viewModel.sendMessage(question, isLastFreeQuestion, hint)
                    // The input is cleared only when access is granted.
                    binding.queryInput.text.clear()
                    // Asks the ViewModel to recheck the user after sending; any result comes back
                    // through the flows collected in onCreate.
                    viewModel.checkUserStatus()
                }
                is ZexaQueryManager.ZexaAccessResult.Denied -> {
                    val title = accessResult.title
                    val reason = accessResult.reason
                    // Chooses the dialog buttons: PAY NOW plus Dismiss when payment is offered,
                    // otherwise a single OK.
                    val needsPayment = accessResult.showEcoCashButton
                    AlertDialog.Builder(this@ChatActivity).apply {
                        setTitle(title)
                        setMessage(reason)
                        if (needsPayment) {
                            setPositiveButton("PAY NOW", DialogClickListener(this@ChatActivity, 0))
                            setNegativeButton("Dismiss", null)
                        } else {
                            setPositiveButton("OK", null)
                        }
                    }.show()
                    // The question is written back into the input so the user can send it again
                    // once access allows.
                    binding.queryInput.setText(question)
                }
            }
        }
    }

    /**
     * The previous fragment is hidden, not removed, and a fragment is added only the first time;
     * after that it is shown again, so each fragment keeps its state between switches.
     */
    fun showFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let { transaction.hide(it) }
        if (!fragment.isAdded) {
            transaction.add(R.id.fragment_container, fragment)
        } else {
            transaction.show(fragment)
        }
        currentFragment = fragment
        // commit() applies the transaction later on the main thread, while the visibility changes
        // below take effect at once.
        transaction.commit()
        binding.chatRecycler.visibility = View.GONE
        binding.inputBar.visibility = View.GONE
        binding.fragmentContainer.visibility = View.VISIBLE
        welcomeLayout?.visibility = View.GONE
        binding.titleText.text = "System"
        binding.statusText.visibility = View.GONE
    }

    /**
     * Guards against re-entry. Setting bottomNav.selectedItemId fires the item-selected listener,
     * and if that listener leads back here the call returns at once.
     */
    var isNavigating = false
    fun showChatView() {
        if (isNavigating) return
        isNavigating = true
        try {
            binding.fragmentContainer.visibility = View.GONE
            binding.chatRecycler.visibility = View.VISIBLE
            binding.inputBar.visibility = View.VISIBLE
            binding.titleText.text = "NOVA TUTOR"
            binding.statusText.visibility = View.VISIBLE
            // Selecting only when the item differs avoids firing the listener for no change.
            if (binding.bottomNav.selectedItemId != R.id.nav_chat) {
                binding.bottomNav.selectedItemId = R.id.nav_chat
            }
        } finally {
            isNavigating = false
        }
    }

    fun showWelcomeMessage() {
        // Nothing is shown over a visible fragment, and a non-empty list only hides the card.
        if (binding.fragmentContainer.visibility == View.VISIBLE) return
        if (adapter.itemCount > 0) {
            welcomeLayout?.visibility = View.GONE
            return
        }
        if (welcomeLayout == null) {
            welcomeLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // setPadding, the corner radius, stroke and margins below take raw pixels, not
                // density-scaled values.
                setPadding(40, 32, 40, 32)
                background = GradientDrawable().apply {
                    setColor(ContextCompat.getColor(this@ChatActivity, R.color.blur_background))
                    cornerRadius = 24f
                    setStroke(2, ContextCompat.getColor(this@ChatActivity, R.color.mint_success))
                }
                elevation = 8f
            }
            val welcomeText = TextView(this).apply {
                text = "AM NOVA TUTOR your OFFLINE EXPERT AI. Ask me anything you study. Be Specific in the area you want to research, some words are Universal. LETS BEGIN 🎓"
                textSize = 15f
                setTextColor(ContextCompat.getColor(this@ChatActivity, android.R.color.white))
                gravity = Gravity.CENTER
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                setLineSpacing(0f, 1.2f)
                setShadowLayer(6f, 0f, 0f, ContextCompat.getColor(this@ChatActivity, R.color.mint_success))
            }
            welcomeLayout?.addView(welcomeText)
            val layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Constraining all four sides to the parent centres the card in both directions,
                // with its width filling the parent minus 64px on each side.
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                marginStart = 64
                marginEnd = 64
            }
            welcomeLayout?.layoutParams = layoutParams
            // Added to the root only on the first build; later calls just make the same view
            // visible again.
            binding.root.addView(welcomeLayout)
        } else welcomeLayout?.visibility = View.VISIBLE
    }

    fun updateSubscriptionStatus() {
        // Returns until the AI is READY, so the "Initializing..." and "Offline" text from
        // collectAiStatus stays in place.
        if (viewModel.aiStatus.value != AIStatus.READY) return
        val status = LocalSubscriptionManager.getCurrentStatus(this)
        when (status) {
            com.elnolio.ai.zimsec.ui.access.SubscriptionStatus.PREMIUM -> {
                binding.titleText.text = "NOVA TUTOR"
                binding.statusText.text = "Unlimited Access"
                binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.mint_success))
            }
            com.elnolio.ai.zimsec.ui.access.SubscriptionStatus.HOLIDAY_FREE -> {
                binding.titleText.text = "NOVA TUTOR"
                binding.statusText.text = "Holiday Free Access"
                binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.mint_success))
            }
            com.elnolio.ai.zimsec.ui.access.SubscriptionStatus.FREE -> {
                binding.titleText.text = "NOVA TUTOR"
                // Example: 3 used with a limit of 5 shows "Free User (3/5)", or "Holiday Basic
                // (3/5)" in a holiday period.
                val used = viewModel.questionsUsedToday.value
                val limit = viewModel.dailyLimit.value
                if (TermCalendarManager.isHolidayPeriod()) {
                    binding.statusText.text = "Holiday Basic ($used/$limit)"
                    binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.amber_warn))
                } else {
                    binding.statusText.text = "Free User ($used/$limit)"
                    binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.amber_warn))
                }
            }
        }
    }

    /** After a payment: the greeting and the subscription status line again. */
    fun refreshGreetingAndQuickActions() {
        // The status line is redrawn before the welcome card, and the snackbar action runs last.
        updateSubscriptionStatus()
        showWelcomeMessage()
        // "Premium Active" snackbar whose REFRESH starts a fresh chat
        UiActionRunnable(this, 1).run()
    }

    override fun onResume() {
        super.onResume()
        // The status line is drawn from local state first. The server sync and user check report
        // back through the collected flows.
        updateSubscriptionStatus()
        viewModel.syncSubscriptionFromServer()
        viewModel.checkUserStatus()
        // After a resume the chat gets the welcome card only when it is visible and the list is
        // empty; in every other case the card is hidden.
        if (binding.fragmentContainer.visibility != View.VISIBLE && ::adapter.isInitialized && adapter.itemCount == 0) {
            showWelcomeMessage()
        } else welcomeLayout?.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        lifecycleScope.launch {
            try {
                // first() reads the current value once. Only a paid state writes anything, and
                // nothing here sets has_paid back to false.
                val isPaid = viewModel.preferenceManager.isPremium.first()
                if (isPaid) {
                    val prefs = getSharedPreferences(
                        "zexa_sub",
                        MODE_PRIVATE
                    )
                    val savedTermEnd = viewModel.preferenceManager.termEndDate.first()
                    prefs.edit().apply {
                        putBoolean("has_paid", true)
                        // The term end date is copied only when it is above 0.
                        if (savedTermEnd > 0) putLong("local_term_end_date", savedTermEnd)
                        apply()
                    }
                }
            } catch (e: Exception) {}
        }
        // Runs at once, without waiting for the coroutine above.
        updateSubscriptionStatus()
    }

    fun signOutAndRedirect() {
        auth.signOut()
        val intent = Intent(this, AuthActivity::class.java).apply {
            putExtra("logout_message", "Account active on another device. Logged out.")
            // NEW_TASK with CLEAR_TASK removes this screen from the back stack, so Back cannot
            // return to the chat after logout.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        // While a fragment is showing, Back first steps back inside it; only at its top level does
        // it return to the chat.
        if (binding.fragmentContainer.visibility == View.VISIBLE) {
            val currentFrag = currentFragment
            when (currentFrag) {
                is QuestionsFragment -> {
                    val qState = currentFrag.state
                    // Any state other than SUBJECTS consumes Back. TOPICS calls goBack; PAPERS
                    // switches to TOPICS directly; other states do nothing.
                    if (qState != QuestionsFragment.QuestionsState.SUBJECTS) {
                        when (qState) {
                            QuestionsFragment.QuestionsState.TOPICS ->
                                currentFrag.goBack()
                            QuestionsFragment.QuestionsState.PAPERS -> {
                                currentFrag.state = QuestionsFragment.QuestionsState.TOPICS
                                // binding is nullable, so the list swap happens only while the
                                // fragment still has a view.
                                currentFrag.binding?.let {
                                    it.subjectsList.visibility = View.GONE
                                    it.topicsList.visibility = View.VISIBLE
                                    it.titleView.text = currentFrag.currentTitle
                                }
                            }
                            else -> {}
                        }
                        return
                    }
                }
                is TopicsFragment -> {
                    val rState = currentFrag.state
                    // Any non-SUBJECTS state consumes Back and steps back one level (reader,
                    // topics, subjects).
                    if (rState != TopicsFragment.ReaderState.SUBJECTS) {
                            currentFrag.goBack()
                        return
                    }
                }
            }
            // Reached from SUBJECTS in either fragment, and from any other fragment such as
            // settings.
            showChatView()
        } else {
            super.onBackPressed()
        }
    }
}
