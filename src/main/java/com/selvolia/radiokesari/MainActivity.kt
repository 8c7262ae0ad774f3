/*
 * Runs the radio player screen: play-button taps send PLAY or STOP intents to RadioService, and a
 * broadcast receiver feeds playback, buffering, ready and error events back into the UI. The flags
 * isPlaying and isLoading decide what is shown, and while loading the status text and timer wait
 * for the ready event. A coroutine on the main scope counts streamed seconds while playing. The
 * receiver is registered in onCreate, replaced in onResume and removed in onDestroy, which also
 * sends STOP when the activity is finishing.
 */
package com.selvolia.radiokesari

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var playButton: FloatingActionButton
    private lateinit var statusTextView: TextView
    private lateinit var loadingOverlay: ProgressBar
    private var isPlaying = false
    private var isLoading = false
    private lateinit var exitDialog: AlertDialog
    private var backPressedTime: Long = 0
    /**
     * Reused on every post, so a later low-connectivity notification replaces an earlier one
     * instead of stacking.
     */
    private val NOTIFICATION_ID = 2
    /**
     * Read when the instance is constructed, before onCreate installs the replacement handler, so
     * it holds the handler to chain to and to restore.
     */
    private val defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Crash handler: the toast waits for the UI thread, and the handler it replaced still ends
        // the process. onDestroy puts that handler back.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            Log.e("MainActivity", "Uncaught exception: ${error.message}", error)
            runOnUiThread {
                Toast.makeText(this, "App encountered an error. Please restart.", Toast.LENGTH_SHORT).show()
                finish()
            }
            defaultCrashHandler?.uncaughtException(thread, error)
        }

        // Views are looked up first because the click listener, status check and loading helpers
        // all use the lateinit fields; any exception in this block closes the activity with a
        // toast.
        try {
            setContentView(R.layout.activity_main)
            
            // Hide the action bar
            supportActionBar?.hide()
            
            // Initialize views
            initializeViews()

            setupBatteryOptimization()

            setupClickListeners()

            registerPlaybackReceiver()

            setupSocialMediaLinks()

            checkServiceStatus() // Set the initial UI state

            initializeExitDialog()

            findViewById<View>(android.R.id.content).applyEdgeInsets()
            
        } catch (e: Exception) {
            Log.e("MainActivity", "Error during onCreate: ${e.message}", e)
            Toast.makeText(this, "App encountered an error. Please restart.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun initializeViews() {
        playButton = findViewById(R.id.playButton)
        statusTextView = findViewById(R.id.statusTextView)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        
        // Hide loading overlay by default
        loadingOverlay.visibility = View.GONE
    }

    private fun setupBatteryOptimization() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            pm.isIgnoringBatteryOptimizations(packageName)
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and the loading helpers
     * can touch views directly. The local isPlaying shadows the field, which is set inside
     * updatePlaybackState.
     */
    private val playbackReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                "ACTION_PLAYBACK_STATE_CHANGED" -> {
                    val isPlaying = intent.getBooleanExtra("IS_PLAYING", false)
                    Log.d("MainActivity", "Received playback state: isPlaying=$isPlaying")
                    updatePlaybackState(isPlaying)
                }
                ACTION_STREAM_BUFFERING -> {
                    showLoadingState()
                }
                ACTION_STREAM_READY -> {
                    hideLoadingState()
                }
                ACTION_STREAM_ERROR -> {
                    handleStreamError()
                }
            }
        }
    }

    private val mainScope = MainScope()

    private var streamTimer: Job? = null

    /**
     * Seconds counted while playing; nothing here sets it back to zero, so the count carries on
     * across stop and play within one activity instance.
     */
    private var streamDuration = 0L
    /**
     * Set on a stream error so the loop keeps running without counting; a stop cancels the loop
     * outright.
     */
    private var isTimerPaused = false

    private fun startStreamTimer() {
        // Cancelling first keeps at most one counting loop alive.
        streamTimer?.cancel()
        streamTimer = mainScope.launch {
            // The delay comes before the increment, so each counted second has passed, and a
            // cancel while waiting ends the loop without counting.
            while(isActive) {
                if (!isTimerPaused) {
                    delay(1000)
                    streamDuration++
                    updateStreamDuration()
                } else {
                    delay(1000) // Wait, then check the paused flag again
                }
            }
        }
    }

    private fun updateStreamDuration() {
        // Example: 3725 seconds gives 1 hour, 125 / 60 = 2 minutes and 5 seconds, shown as
        // 01:02:05; hours past 99 take more digits.
        val hours = streamDuration / 3600
        val minutes = (streamDuration % 3600) / 60
        val seconds = streamDuration % 60
        findViewById<TextView>(R.id.streamTimeTextView).text = String.format("Stream Duration - %02d:%02d:%02d", hours, minutes, seconds)
    }

    private fun setupSocialMediaLinks() {
        findViewById<ImageButton>(R.id.whatsappButton).setOnClickListener {
            openUrl("https://chat.whatsapp.com/INVITE_CODE")
        }

        findViewById<ImageButton>(R.id.facebookButton).setOnClickListener {
            openUrl("https://facebook.com/samplestation")
        }

        findViewById<ImageButton>(R.id.twitterButton).setOnClickListener {
            openUrl("https://x.com/samplestation")
        }

        findViewById<ImageButton>(R.id.youtubeButton).setOnClickListener {
            openUrl("https://youtube.com/@samplestation")
        }

        findViewById<ImageButton>(R.id.instaButton).setOnClickListener {
            openUrl("https://instagram.com/samplestation")
        }
    }

    /**
     * Any failure to start a viewer, such as no app handling the link, becomes a toast instead of
     * a crash.
     */
    private fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Unable to open link", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updatePlaybackState(playing: Boolean) {
        // The field changes at once, before the posted block runs, so a tap right after this
        // already sees the new state.
        isPlaying = playing
        runOnUiThread {
            Log.d("MainActivity", "Updating playback state: isPlaying=$playing")
            playButton.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    if (playing) R.drawable.ic_pause else R.drawable.ic_play
                )
            )
            
            // While loading, the status text and timer are left alone so "Loading Stream..." stays
            // visible. hideLoadingState clears isLoading before it calls back in with true, and a
            // stop ends the loading here, so this branch then runs.
            if (!playing && isLoading) {
                isLoading = false
                playButton.isEnabled = true
                loadingOverlay.visibility = View.GONE
            }
            if (!isLoading) {
                statusTextView.text = if (playing) "Playing" else "Stopped"
                
                // Handle timer
                if (playing) {
                    // Clearing the flag lets a loop left running after a stream error count again;
                    // startStreamTimer then swaps that loop for a fresh one.
                    isTimerPaused = false
                    startStreamTimer()
                } else {
                    isTimerPaused = true
                    streamTimer?.cancel()
                }
            }
            
            animatePlayPauseButton()
        }
    }

    private fun animatePlayPauseButton() {
        // Cancelling stops a half-finished bounce from an earlier update, so quick state changes
        // start a new press from the current scale.
        playButton.animate()
            .cancel()  // Cancel any ongoing animations
        // Shrinks to 95% over 50 ms, then eases back to full size over 100 ms.
        playButton.animate()
            .scaleX(0.95f)
            .scaleY(0.95f)
            .setDuration(50)
            .withEndAction {
                playButton.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .setInterpolator(DecelerateInterpolator(1.5f))
                    .start()
            }
            .start()
    }

    private fun setupClickListeners() {
        playButton.setOnClickListener {
            // The choice rests on isPlaying, the last reported or locally set state; during
            // loading the button is disabled, so no tap arrives.
            if (isPlaying) stopRadio() else startRadio()
        }
    }

    /**
     * Kept per activity instance, so a recreated screen can post the notification again.
     */
    private var hasShownLowConnectivityNotification = false

    /**
     * Reached from a play tap and from each buffering broadcast; repeated calls only set the same
     * values again.
     */
    private fun showLoadingState() {
        isLoading = true
        statusTextView.text = "Loading Stream..."
        playButton.isEnabled = false
        loadingOverlay.visibility = View.VISIBLE
        
        // Show low connectivity notification only once
        if (!hasShownLowConnectivityNotification) {
            showLowConnectivityNotification()
            hasShownLowConnectivityNotification = true
        }
    }

    /**
     * Called on the ready event; updatePlaybackState(true) then sets the Playing text and starts
     * the timer.
     */
    private fun hideLoadingState() {
        isLoading = false
        playButton.isEnabled = true
        loadingOverlay.visibility = View.GONE
        updatePlaybackState(true)
    }

    private fun handleStreamError() {
        runOnUiThread {
            // Only pauses counting. The timer resumes when updatePlaybackState(true) clears the
            // flag and restarts the loop. Loading ends, so a tap can retry or stop.
            isTimerPaused = true
            isLoading = false
            playButton.isEnabled = true
            loadingOverlay.visibility = View.GONE
            statusTextView.text = "Reconnecting..."
            Toast.makeText(this, "Stream interrupted. Reconnecting...", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showLowConnectivityNotification() {
        // Posts to channel id radio_channel at default priority; the notification is dismissed
        // when tapped.
        val builder = NotificationCompat.Builder(this, "radio_channel")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Low Internet Connectivity")
            .setContentText("You might experience interruptions while streaming")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        val notificationManager = NotificationManagerCompat.from(this)
        // A SecurityException from posting is printed and the notification is skipped.
        try {
            notificationManager.notify(NOTIFICATION_ID, builder.build())
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    private fun registerPlaybackReceiver() {
        // The play-state action is written as a literal here and in onReceive, so both must change
        // together.
        val filter = IntentFilter().apply {
            addAction("ACTION_PLAYBACK_STATE_CHANGED")
            addAction(ACTION_STREAM_BUFFERING)
            addAction(ACTION_STREAM_ERROR)
            addAction(ACTION_STREAM_READY)
        }
        // From Android 13 the receiver is marked not exported, so other apps' broadcasts cannot
        // reach it; older versions take the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playbackReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(playbackReceiver, filter)
        }
    }

    private fun checkServiceStatus() {
        // Start stopped, unless the service is still streaming from an earlier screen
        statusTextView.text = "Stopped"
        playButton.isEnabled = true
        loadingOverlay.visibility = View.GONE
        // Read once here; after a recreation this restores the Playing text, pause icon and timer
        // without waiting for a broadcast.
        if (RadioService.isPlaying) updatePlaybackState(true)
    }

    private fun startRadio() {
        val serviceIntent = Intent(this, RadioService::class.java).apply {
            action = "com.radiokesari.action.PLAY"
        }
        ContextCompat.startForegroundService(this, serviceIntent)
        // The loading state then holds until the ready, error or stop path ends it.
        showLoadingState() // Show loading immediately when play is clicked
    }

    private fun stopRadio() {
        val serviceIntent = Intent(this, RadioService::class.java).apply {
            action = "com.radiokesari.action.STOP"
        }
        startService(serviceIntent)
        // The UI does not wait for a broadcast; a stop during loading also clears the overlay
        // through updatePlaybackState's first branch.
        updatePlaybackState(false) // Update UI immediately
    }

    private fun initializeExitDialog() {
        // Built once in onCreate and shown only from onBackPressed while playing.
        exitDialog = AlertDialog.Builder(this)
            .setTitle("Exit Radio Kesari")
            .setMessage("Do you want to close the app and stop streaming?")
            .setPositiveButton("Yes") { _, _ ->
                // Stop the radio service when exiting
                val serviceIntent = Intent(this, RadioService::class.java).apply {
                    action = "com.radiokesari.action.STOP"
                }
                startService(serviceIntent)
                // finish leads to onDestroy with isFinishing true, which sends STOP a second time.
                finish()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            .create()
    }

    override fun onResume() {
        super.onResume()
        try {
            // Registered once in onCreate and kept across pauses, so it is replaced, not added again
            unregisterReceiver(playbackReceiver)
            registerPlaybackReceiver()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Wrapped because unregisterReceiver throws when the receiver is not registered, as
            // after onCreate failed before registering it.
            unregisterReceiver(playbackReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        streamTimer?.cancel()
        // Cancelling the scope ends every coroutine launched on it, including a timer loop.
        mainScope.cancel()
        Thread.setDefaultUncaughtExceptionHandler(defaultCrashHandler)
        
        // Stop the service when the activity is finishing
        if (isFinishing) {
            // On a configuration change isFinishing is false, so the service keeps streaming and
            // the new instance restores state in checkServiceStatus.
            val serviceIntent = Intent(this, RadioService::class.java).apply {
                action = "com.radiokesari.action.STOP"
            }
            startService(serviceIntent)
        }
    }

    override fun onBackPressed() {
        // While playing, back asks first; the isShowing check keeps a second press from showing
        // the dialog again.
        if (isPlaying) {
            if (!exitDialog.isShowing) {
                exitDialog.show()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Action names shared by the receiver's filter and its when branches.
     */
    companion object {
        const val ACTION_STREAM_BUFFERING = "ACTION_STREAM_BUFFERING"
        const val ACTION_STREAM_READY = "ACTION_STREAM_READY"
        const val ACTION_STREAM_ERROR = "ACTION_STREAM_ERROR"
    }
}
