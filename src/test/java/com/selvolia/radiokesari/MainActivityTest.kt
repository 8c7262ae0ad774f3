package com.selvolia.radiokesari

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    private var service: ServiceController<RadioService>? = null
    private var player: ShadowMediaPlayer? = null

    @Before
    fun registerStream() {
        // ShadowMediaPlayer stands in for the stream server.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(RadioService.STREAM_URL),
            ShadowMediaPlayer.MediaInfo(3_600_000, 0)
        )
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
    }

    /** Ends the service, whose playback state would otherwise carry over into the next test. */
    @After
    fun destroyService() {
        service?.destroy()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun icon(id: Int) = shadowOf(activity.findViewById<ImageButton>(id).drawable).createdFromResId
    private fun idle(millis: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Taps the play button and returns the intent MainActivity started RadioService with. */
    private fun tap(): Intent {
        view(R.id.playButton).performClick()
        return shadowOf(activity.application).nextStartedService
    }

    /** Delivers the intent to RadioService, as Android would, and lets its broadcasts arrive. */
    private fun drive(intent: Intent) {
        val started = service ?: Robolectric.buildService(RadioService::class.java, intent).create().also { service = it }
        started.withIntent(intent).startCommand(0, 1)
        idle()
    }

    private fun loadingState() = listOf(text(R.id.statusTextView), view(R.id.playButton).isEnabled, view(R.id.loadingOverlay).visibility)

    private fun lowConnectivityNotifications() =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.extras.getString(Notification.EXTRA_TITLE) == "Low Internet Connectivity" }

    @Test
    fun startShowsStoppedScreenWithEdgeInsets() {
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals("Stopped", text(R.id.statusTextView))
        assertEquals(R.drawable.ic_play, icon(R.id.playButton))
        assertEquals(View.GONE, view(R.id.loadingOverlay).visibility)
        assertTrue(view(R.id.playButton).isEnabled)

        val content = view(android.R.id.content)
        val top = content.paddingTop
        ViewCompat.dispatchApplyWindowInsets(
            content,
            WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build()
        )
        assertEquals(listOf(10, top, 30), listOf(content.paddingLeft, content.paddingTop, content.paddingRight))
    }

    @Test
    fun crashOnAnotherThreadToastsAndGoesOnToTheSystemHandler() {
        val systemHandler = Thread.getDefaultUncaughtExceptionHandler()
        val crashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
        try {
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val error = IllegalStateException("crash")
            thread { throw error }.join()
            assertEquals(listOf(error), crashes)
            idle()
            assertEquals("App encountered an error. Please restart.", ShadowToast.getTextOfLatestToast())
            assertTrue(screen.isFinishing)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(systemHandler)
        }
    }

    @Test
    fun playLoadsThenPlaysInForeground() {
        val intent = tap()
        assertEquals("com.radiokesari.action.PLAY", intent.action)
        assertEquals("Loading Stream...", text(R.id.statusTextView))
        assertEquals(View.VISIBLE, view(R.id.loadingOverlay).visibility)
        assertFalse(view(R.id.playButton).isEnabled)
        assertEquals("radio_channel", lowConnectivityNotifications().single().channelId)

        drive(intent)
        assertEquals("Playing", text(R.id.statusTextView))
        assertEquals(R.drawable.ic_pause, icon(R.id.playButton))
        assertTrue(view(R.id.playButton).isEnabled)
        assertEquals(View.GONE, view(R.id.loadingOverlay).visibility)
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals("radio_channel", notification.channelId)

        // The low connectivity notification shows once per screen.
        activity.getSystemService(NotificationManager::class.java).cancelAll()
        drive(tap())
        drive(tap())
        assertTrue(lowConnectivityNotifications().isEmpty())
    }

    @Test
    fun durationCountsWhilePlayingAndGoesOnAfterRestart() {
        drive(tap())
        idle(2000)
        assertEquals("Stream Duration - 00:00:02", text(R.id.streamTimeTextView))

        drive(tap())
        idle(3000)
        assertEquals("Stream Duration - 00:00:02", text(R.id.streamTimeTextView))

        drive(tap())
        idle(1000)
        assertEquals("Stream Duration - 00:00:03", text(R.id.streamTimeTextView))
    }

    @Test
    fun stopTapStopsServiceAndScreen() {
        drive(tap())
        val intent = tap()
        assertEquals("com.radiokesari.action.STOP", intent.action)
        assertEquals("Stopped", text(R.id.statusTextView))
        assertEquals(R.drawable.ic_play, icon(R.id.playButton))

        drive(intent)
        val state = shadowOf(activity.application).broadcastIntents.last { it.action == "ACTION_PLAYBACK_STATE_CHANGED" }
        assertFalse(state.getBooleanExtra("IS_PLAYING", true))
        assertEquals(activity.packageName, state.`package`)
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
        assertTrue(shadowOf(service!!.get()).isForegroundStopped)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun recreatedScreenShowsTheStreamStillPlaying() {
        drive(tap())
        controller.recreate()
        assertEquals("Playing", text(R.id.statusTextView))
        assertEquals("com.radiokesari.action.STOP", tap().action)
    }

    @Test
    fun playerErrorReconnectsThenPlaysAgain() {
        drive(tap())
        player!!.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
        idle()
        assertEquals("Reconnecting...", text(R.id.statusTextView))
        assertEquals("Stream interrupted. Reconnecting...", ShadowToast.getTextOfLatestToast())

        idle(RadioService.RETRY_DELAY_MS)
        assertEquals("Playing", text(R.id.statusTextView))
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
    }

    @Test
    fun errorOrStopWhileLoadingEndsTheLoading() {
        // The stream never gets ready.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(RadioService.STREAM_URL),
            ShadowMediaPlayer.MediaInfo(3_600_000, -1)
        )
        drive(tap())
        player!!.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
        idle()
        assertEquals(listOf("Reconnecting...", true, View.GONE), loadingState())

        drive(tap())
        assertEquals(listOf("Loading Stream...", false, View.VISIBLE), loadingState())
        drive(Intent(activity, RadioService::class.java).setAction("com.radiokesari.action.STOP"))
        assertEquals(listOf("Stopped", true, View.GONE), loadingState())
    }

    @Test
    fun socialButtonsOpenTheirLinks() {
        val links = mapOf(
            R.id.whatsappButton to "https://chat.whatsapp.com/INVITE_CODE",
            R.id.facebookButton to "https://facebook.com/samplestation",
            R.id.twitterButton to "https://x.com/samplestation",
            R.id.youtubeButton to "https://youtube.com/@samplestation",
            R.id.instaButton to "https://instagram.com/samplestation"
        )
        for ((id, url) in links) {
            view(id).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, url), listOf(intent.action, intent.dataString))
        }

        shadowOf(activity.application).checkActivities(true)
        view(R.id.youtubeButton).performClick()
        assertEquals("Unable to open link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backWhilePlayingAsksBeforeExit() {
        drive(tap())
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Exit Radio Kesari", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing || activity.isFinishing)

        activity.onBackPressed()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("com.radiokesari.action.STOP", shadowOf(activity.application).nextStartedService.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWhileStoppedFinishesAndSendsStop() {
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertEquals("com.radiokesari.action.STOP", shadowOf(activity.application).nextStartedService.action)
    }
}
