/*
 * Drives the main sleep-tuning screen. onCreate asks for sign-in if needed, inflates the layout
 * and takes the store from a SleepViewModel, which creates it only once. It then wires the status
 * section, constellation and session controller, registers an auto-stop broadcast receiver, starts
 * and binds the neural foreground service, and fetches the app_config/latest Firestore document.
 * Connection events reach the activity through a MainBciListener set on the shared
 * BleReconnectManager, and onResume quietly retries the last saved headband address. onDestroy
 * marks the activity released, detaches only its own listener, and then tears down the receiver,
 * the binding, the timer and the player.
 */
package com.brilara.sleeptuning

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import app.billing.DispatchRunnable
import app.billing.ServiceConnectionHandler
import app.compat.NotificationHelper
import com.brilara.sleeptuning.ui.SlideStopButton
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.ViewModelProvider
import app.handlers.SwitchRunnable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.firestore.FirebaseFirestore
import app.ui.LocaleManager
import java.util.Random
import observers.StateObserver
import sync.SyncLock

class MainActivity : BaseActivity() {

    /**
     * Built in onCreate from the main root and the constellation canvas. It must exist before
     * sleepPanel, which receives it.
     */
    lateinit var starField: ProductDrawerController
    lateinit var sleepPanel: ModalController

    /**
     * Created near the end of onCreate. onDestroy checks it for null before cancelling its timer,
     * releasing its player and clearing its handlers.
     */
    @JvmField
    var tuningController: SleepSessionController? = null
    /**
     * The process-wide instance from BleReconnectManager.getInstance. onDestroy clears its
     * listener only while the listener still points at this activity, so a newer activity's
     * listener survives.
     */
    lateinit var bleConnector: BleReconnectManager
    var autoStopReceiver: ActionBroadcastReceiver? = null
    @JvmField
    var neuralService: NeuralForegroundService? = null
    /**
     * Read by onDestroy to decide whether to call unbindService. This class only reads it.
     */
    @JvmField
    var serviceBound = false

    /**
     * hideOverlay sets this to null before the fade starts, so a second call during the fade finds
     * nothing to hide.
     */
    @JvmField
    var overlayView: FrameLayout? = null

    @JvmField
    var statusText: TextView? = null
    @JvmField
    var statusIcon: ImageView? = null
    @JvmField
    var secondaryIcon: ImageView? = null
    /** The dot tinted with the connection colour: the status icon of this layout. */
    @JvmField
    var statusDot: ImageView? = null
    /** Shown while the headband connection is being restored. */
    @JvmField
    var restoreHint: View? = null
    /** Set in onDestroy, so late connection callbacks leave the views alone. */
    @JvmField
    var isReleased = false
    /** Shown while live EEG metrics arrive: the headband indicator. */
    @JvmField
    var signalIndicator: View? = null
    /** Scaled with the live attention ratio: the constellation and its glow (the tap hint). */
    @JvmField
    var orbView: View? = null
    @JvmField
    var orbGlowView: View? = null
    var avatarImage: ImageView? = null
    /**
     * The main root, made clickable and raised to the front. Its tap listener is attached last in
     * onCreate.
     */
    lateinit var tapTarget: View
    var hintView: View? = null

    var emptyState: View? = null
    /** The once-a-second "connecting Ns" timer (DispatchRunnable kind 23); tickCount counts it. */
    @JvmField
    var pendingRunnable: DispatchRunnable? = null
    @JvmField
    var tickCount = 0

    @JvmField
    var elapsedText: TextView? = null
    @JvmField
    var stageText: TextView? = null
    @JvmField
    var scoreText: TextView? = null
    @JvmField
    var waveformView: EegWaveformView? = null
    var intensitySeekBar: SeekBar? = null
    var minText: TextView? = null
    var midText: TextView? = null
    var maxText: TextView? = null

    @JvmField
    var dimOverlay: View? = null

    @JvmField
    var hintText: TextView? = null

    var resumed = false
    var currentLevel = 50.0f
    var targetLevel = 50.0f
    var baseLevel = 20.0f

    /**
     * Smoothed EEG indices from the neural service (attention/theta-alpha, beta share,
     * theta/alpha), shown scaled in the index texts when the layout has them.
     */
    @JvmField
    var primaryIndex = 0f
    @JvmField
    var secondaryIndex = 0f
    @JvmField
    var tertiaryIndex = 0f
    @JvmField
    var primaryIndexText: TextView? = null
    @JvmField
    var secondaryIndexText: TextView? = null
    @JvmField
    var tertiaryIndexText: TextView? = null
    lateinit var sessionRunner: ProductDrawerController
    lateinit var animationHelper: LocaleManager
    lateinit var analyzer: SyncLock

    /**
     * Bound to the main looper. resetUi removes pendingRunnable from this handler, so the runnable
     * has to be posted here too for that removal to take effect.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The same instance goes to bindService and unbindService. Android only unbinds a connection
     * that matches the one used to bind.
     */
    val serviceConnection = ServiceConnectionHandler(this, 9)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        System.currentTimeMillis()

        // The sign-in dialog is shown but not waited on. The rest of onCreate runs whatever the
        // user picks.
        if (!UserManager.getInstance(this@MainActivity).isAuthenticated) {
            AlertDialog.Builder(this)
                .setTitle(R.string.sign_in_required_title)
                .setMessage(R.string.sign_in_required_message)
                .setPositiveButton(
                    R.string.generate_api_keys_sign_in,
                    MainDialogClickListener(this, 1)
                )
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        AnalyticsLogger.makeBarsTransparent(this)
        setContentView(R.layout.activity_main)

        NeuralModel()

        // The ViewModel outlives configuration changes. The initialized flag makes sure the store
        // and its StateObserver are created once per ViewModel, not once per activity instance.
        val vm = ViewModelProvider(
            viewModelStore,
            defaultViewModelProviderFactory,
            defaultViewModelCreationExtras
        ).get(SleepViewModel::class.java)
        if (!vm.initialized) {
            vm.initialized = true
            val store = ProductDrawerController(vm.getApplication<Application>())
            vm.store = store
            store.listener = StateObserver(vm, 11)
        }
        // Observing with this activity as the owner ties the updates to its lifecycle, so they
        // stop once it is destroyed.
        vm.loadingState.observe(this, StateObserver(this, 8))
        // Read after the store is created above. This is the same store that sleepPanel receives
        // below.
        this.sessionRunner = vm.store

        // Initialize helpers
        this.animationHelper = LocaleManager()
        Random()
        this.analyzer = SyncLock()

        AnalyticsLogger.setupBottomNav(this)

        // Must be assigned before its listener is set, before SleepSessionController receives it,
        // and before onResume reads its flags.
        bleConnector = BleReconnectManager.getInstance(this)

        // Sleep panel
        val mainRoot = findViewById<View>(R.id.main_root)
        findViewById<View>(R.id.three_js_hint)
        starField =
            ProductDrawerController(
                this,
                mainRoot,
                findViewById<View>(R.id.three_js_canvas) as ConstellationView
            )
        val statusSection = findViewById<View>(R.id.status_section)
        // Takes both sessionRunner and starField, so both must be assigned earlier in onCreate.
        sleepPanel =
            ModalController(
                this,
                statusSection,
                findViewById(R.id.btn_toggle),
                findViewById(R.id.box_sleep),
                findViewById(R.id.val_sleep),
                sessionRunner,
                starField
            )
        // The click area is optional in the layout. When it is present, a tap rebuilds the panel's
        // list.
        statusSection.findViewById<View>(R.id.status_section_click)?.let {
            val panelClickListener =
                View.OnClickListener { it2 -> sleepPanel.rebuildList() }
            it.setOnClickListener(panelClickListener)
        }

        // Replaces whatever listener the shared connector held, so connection events go to the
        // newest activity.
        bleConnector.connectionListener = MainBciListener(this)

        // UI elements
        statusText = findViewById(R.id.status_section_status)
        statusIcon = findViewById(R.id.status_section_status_icon)
        secondaryIcon = findViewById(R.id.status_section_status_icon_secondary)
        // These two fields and orbGlowView below are aliases of views already found, not separate
        // views. Changes made through either name show on the same view.
        statusDot = statusIcon
        restoreHint = secondaryIcon
        tapTarget = findViewById(R.id.main_root)
        tapTarget.isClickable = true
        tapTarget.isFocusable = true
        tapTarget.bringToFront()
        hintView = findViewById(R.id.three_js_hint)
        signalIndicator = findViewById(R.id.bci_indicator)
        orbView = findViewById(R.id.constellation_container)
        orbGlowView = hintView
        val constellationView =
            findViewById<ConstellationView>(R.id.three_js_canvas)
        elapsedText = findViewById(R.id.session_elapsed_time)
        stageText = findViewById(R.id.session_sleep_stage)
        scoreText = findViewById(R.id.session_battery_level)
        waveformView = findViewById(R.id.game_canvas)
        avatarImage = findViewById(R.id.avatarImage)

        intensitySeekBar = findViewById(R.id.session_speed_slider)
        minText = findViewById(R.id.session_min_label)
        midText = findViewById(R.id.session_mid_label)
        maxText = findViewById(R.id.session_max_label)
        dimOverlay = findViewById(R.id.dim_overlay)

        hintText = findViewById(R.id.bf_hint_text)

        emptyState = findViewById(R.id.sessions_empty_state)

        // Click listeners
        findViewById<View>(R.id.btn_start)

        // Runs after the status views are looked up. Every view access in resetUi is null-guarded,
        // so an earlier call would simply change nothing.
        resetUi()

        findViewById<View>(R.id.bci_indicator).setOnClickListener(
            MainActivityClickListener(this, 4)
        )

        // Session UI
        findViewById<View>(R.id.btn_session).setOnClickListener(
            MainActivityClickListener(this, 0)
        )
        // Built after the seek bar and its three labels are found, since it receives them
        // directly. It gets its own MainBciListener, separate from the one set on bleConnector.
        tuningController = SleepSessionController(
            this@MainActivity, bleConnector, MainBciListener(this),
            intensitySeekBar, minText, midText, maxText,
            findViewById<SlideStopButton>(R.id.btn_stop)
        )

        // Init auto-stop receiver
        autoStopReceiver = ActionBroadcastReceiver(this, 0)
        // The receiver hears only this one action, which has to match the action used by whatever
        // sends the auto-stop broadcast.
        val autoStopFilter = IntentFilter("com.brilara.sleeptuning.ACTION_SESSION_AUTO_STOP")
        NotificationHelper.registerActivityReceiver(this, this.autoStopReceiver, autoStopFilter)

        // Needs avatarImage from above. loadAvatar returns early while that field is null.
        loadAvatar()

        // Fade and scale the constellation container
        val constellationContainer =
            findViewById<View>(R.id.constellation_container)
        // Opacity swings between 0.7 and 1.0 over 5 s, and size between 100% and 105% around the
        // centre over 8 s. Both reverse forever, and because the periods differ the two effects
        // drift in and out of step.
        val animGroup = AnimationSet(true)
        val alphaAnim: Animation = AlphaAnimation(0.7f, 1.0f)
        alphaAnim.duration = 5000
        alphaAnim.repeatMode = Animation.REVERSE; alphaAnim.repeatCount = Animation.INFINITE
        val scaleAnim: Animation = ScaleAnimation(
            1f, 1.05f, 1f, 1.05f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        scaleAnim.duration = 8000
        scaleAnim.repeatMode = Animation.REVERSE
        scaleAnim.repeatCount = Animation.INFINITE
        animGroup.addAnimation(alphaAnim)
        animGroup.addAnimation(scaleAnim)
        constellationContainer.startAnimation(animGroup)
        LocaleManager.startPulseAnimation(tapTarget)
        LocaleManager.startFadeScaleAnimation(hintView)

        // Start Foreground Service
        val serviceIntent = Intent(this, NeuralForegroundService::class.java)
        // startService keeps the service running apart from the binding. bindService with
        // BIND_AUTO_CREATE attaches serviceConnection and creates the service if it is not yet
        // running.
        startService(serviceIntent)
        bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE)

        // Update permission state for BleReconnectManager
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
        } else true


        // permissionsReady is one of the conditions onResume checks before its silent reconnect,
        // and pendingStart is cleared so it does not block that reconnect.
        bleConnector.permissionsReady = granted
        bleConnector.pendingStart = false

        // Firestore config
        FirebaseFirestore.getInstance()
            .collection("app_config").document("latest").get()
            .addOnSuccessListener(FirestoreSuccessListener(this, 2))
            .addOnFailureListener(LoggingFailureListener(2))

        // Handles the intent that launched the activity. Later intents reach onNewIntent instead.
        showUpgradeOverlayIfAsked(intent)

        tapTarget.setOnClickListener(MainActivityClickListener(this, 1))
    }

    // The morning page's upgrade hint and the end of a session reuse an open main screen
    // (SINGLE_TOP|CLEAR_TOP), which gets their intent here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newer intent rather than the launch
        // intent.
        setIntent(intent)
        showUpgradeOverlayIfAsked(intent)
    }

    private fun showUpgradeOverlayIfAsked(intent: Intent) {
        // Upgrade overlay flag
        if (intent.getBooleanExtra("showUpgradeOverlay", false)) {
            // Posting to the content view delays the overlay to a later turn of the UI thread,
            // after the layout from onCreate is in place.
            findViewById<View>(android.R.id.content).post(BleConnectCallback(this, 2))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set first, so callbacks that arrive during teardown already see the activity as
        // released.
        isReleased = true
        if ((bleConnector.connectionListener as? MainBciListener)?.activity === this) bleConnector.connectionListener = null
        // Unregister receiver safely
        try {
            val r = autoStopReceiver
            if (r != null) {
                unregisterReceiver(r)
            }
        } catch (ignored: Exception) {
        }

        // Unbind service
        try {
            if (serviceBound) {
                unbindService(serviceConnection)
            }
        } catch (ignored: Exception) {
        }

        // Cleanup Session Controller
        val ctrl = this.tuningController
        if (ctrl != null) {
            // Stop timers and auditory playback
            try {
                // Each cleanup step has its own try block, so a failure in one does not skip the
                // ones after it.
                val timer = ctrl.countdownTimer
                if (timer != null) {
                    timer.cancel()
                    ctrl.countdownTimer = null
                }
            } catch (ignored: Exception) {
            }
            try {
                val mp = ctrl.mediaPlayer
                if (mp != null) {
                    AnalyticsLogger.releaseBusy()
                    mp.release()
                    ctrl.mediaPlayer = null
                }
            } catch (ignored: Exception) {
            }
            // Reset UI and handlers
            try {
                ctrl.refreshUi()
            } catch (ignored: Exception) {
            }
            // A null token removes every pending callback and message from both handlers.
            ctrl.uiHandler.removeCallbacksAndMessages(null)
            ctrl.timerHandler.removeCallbacksAndMessages(null)
        }
    }

    fun setButtonsAlpha(targetAlpha: Float) {
        // Fades every preset button over 400 ms. An id that is missing from the current layout
        // gives null and is skipped.
        for (id in presetButtonIds) {
            val button = findViewById<View>(id)
            if (button != null) {
                button.animate().alpha(targetAlpha).setDuration(400)
                    .start()
            }
        }
    }

    fun hideOverlay() {
        val view = this.overlayView
        if (view != null) {
            this.overlayView = null
            // The end action receives the detached view, because the field is already null by the
            // time the fade ends.
            view.animate().alpha(0f).setDuration(300)
                .withEndAction(SwitchRunnable(15, this, view)).start()
        }
    }

    /**
     * Worked example: 8 dp at density 2.75 gives 22 px, and 10 dp at 1.25 gives 12.5, which
     * Math.round turns into 13.
     */
    fun dpToPx(dp: Int): Int =
        Math.round(dp * resources.displayMetrics.density)

    fun loadAvatar() {
        val uri = UserManager.getInstance(this@MainActivity).getAvatarUri()
        val iv = this.avatarImage
        if (iv == null) return
        if (uri == null) return
        // Only http and https addresses are loaded, and any other address leaves the view as it
        // was. Disk and memory caching are both turned off, so each onResume fetches the image
        // again and a changed avatar at the same address shows up.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            iv.setVisibility(View.VISIBLE)
            Glide.with(this)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .circleCrop()
                .into(iv)
        }
    }

    fun resetUi() {
        // A queued DispatchRunnable is removed before tickCount resets, so it cannot run against the
        // fresh count.
        pendingRunnable?.let {
            mainHandler.removeCallbacks(it)
            pendingRunnable = null
        }
        tickCount = 0
        // Puts the idle prompt back: yellow "tap to connect" text, empty state and secondary icon
        // hidden, and the status icon tinted the same yellow.
        statusText?.let {
            it.setText(R.string.main_tap_to_connect)
            it.setTextColor(Color.YELLOW)
        }
        pendingRunnable?.let {
            mainHandler.removeCallbacks(it)
            pendingRunnable = null
        }
        tickCount = 0
        emptyState?.setVisibility(View.GONE)
        secondaryIcon?.setVisibility(View.GONE)
        statusIcon?.let { ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(Color.YELLOW)) }
    }

    override fun onResume() {
        super.onResume()
        loadAvatar()
        
        // Reset the bond-check flag
        bleConnector.bondChecked = false

        // Try BLE connect if not already running
        if (!BleReconnectManager.isConnected2()
            && !bleConnector.pendingStart
            && !bleConnector.scanning
            && !bleConnector.manualConnect
            && !bleConnector.lastFailureSilent
            && !bleConnector.bondChecked
            && bleConnector.permissionsReady
        ) {
            // Reads the last connected address from the connector's own preferences. Without a
            // saved address, no attempt is made.
            val lastMac = bleConnector.context
                .getSharedPreferences("aika_ble_prefs", Context.MODE_PRIVATE)
                .getString("ble_last_connected_mac", null)
            if (lastMac != null) {
                // Marking the attempt silent makes the condition above false on later resumes, so
                // the retry is not repeated until something clears this flag.
                bleConnector.lastFailureSilent = true
                bleConnector.bondChecked = false
                // The start time and timeout flag are reset so any timeout is measured from this
                // attempt.
                bleConnector.connectStartTime = System.currentTimeMillis()
                bleConnector.timeoutFired = false
                bleConnector.connectToMac(
                    this,
                    lastMac,
                    SwitchRunnable(6, bleConnector, this)
                )
            }
        }
    }

    companion object {
        /**
         * The eight preset buttons that setButtonsAlpha fades together.
         */
        val presetButtonIds = intArrayOf(
            R.id.preset_energy, R.id.preset_sleep, R.id.preset_energy2,
            R.id.preset_rem, R.id.preset_sleep2, R.id.preset_energy3,
            R.id.preset_sleep3, R.id.preset_rem2
        )
    }

}
