/*
 * Hosts the Compose UI, themed from stored settings, and drives picture-in-picture playback
 * controls. Each PiP button is a broadcast PendingIntent carrying ACTION_PIP_CONTROL and a
 * control-type code. The receiver registered in onCreate passes that code to playerActionHandler,
 * which the player side assigns. The externally set flags isPlayerActiveGlobal and
 * isPipPlayingState decide whether leaving the app enters PiP and which play or pause button is
 * shown. Lifecycle callbacks send pause or ensure-play codes through the same handler.
 */
package com.telriro.movindo

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.telriro.movindo.ui.theme.MovindoTheme

class MainActivity : FragmentActivity() {

    /**
     * Codes travel as an Int extra. The receiver falls back to 0 when the extra is missing, and 0
     * matches none of these codes.
     */
    companion object {
        const val ACTION_PIP_CONTROL = "com.telriro.movindo.PIP_CONTROL"
        const val EXTRA_CONTROL_TYPE = "control_type"
        const val CONTROL_TYPE_PLAY_PAUSE = 1
        const val CONTROL_TYPE_PLAY = 2
        const val CONTROL_TYPE_PAUSE = 3
        const val CONTROL_TYPE_REPLAY = 4
        const val CONTROL_TYPE_FORWARD = 5
        const val CONTROL_TYPE_ENSURE_PLAY = 6

        /**
         * Lives in the companion object, so every instance shares it. It is set just before PiP is
         * requested and cleared once the mode change arrives or the request throws.
         */
        var isEnteringPip = false
    }

    /**
     * Compose state, so the UI recomposes when PiP starts or ends. Only this class can write it.
     */
    var isInPipMode by mutableStateOf(false)
        private set

    /**
     * Written through setPlayerActive. It decides whether onUserLeaveHint enters PiP and whether
     * auto-enter is enabled in updatePipActions.
     */
    var isPlayerActiveGlobal = false

    private var pipReceiver: BroadcastReceiver? = null

    /**
     * When this is null, both the PiP broadcasts and the lifecycle pause codes are silently
     * dropped.
     */
    var playerActionHandler: ((Int) -> Unit)? = null

    /**
     * Last known play state, so entering PiP on leave shows the matching play or pause button.
     */
    var isPipPlayingState: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        pipReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == ACTION_PIP_CONTROL) {
                    val controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0)
                    playerActionHandler?.invoke(controlType)
                }
            }
        }
        val filter = IntentFilter(ACTION_PIP_CONTROL)
        // From Android 13 the receiver is registered as not exported. The PiP PendingIntents are
        // sent with this app's identity, so they still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pipReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(pipReceiver, filter)
        }

        setContent {
            val settings = MovindoApp.getInstance().settingsManager
            val appTheme by settings.appTheme.collectAsState()
            val dynamicColor by settings.dynamicColor.collectAsState()

            val systemIsDark = isSystemInDarkTheme()
            // "amoled" counts as dark and also turns on amoledMode. Any other value follows the
            // system dark setting.
            val isDarkMode = when (appTheme) {
                "dark"   -> true
                "amoled" -> true
                "light"  -> false
                else     -> systemIsDark
            }

            MovindoTheme(
                darkTheme = isDarkMode,
                amoledMode = appTheme == "amoled",
                dynamicColor = dynamicColor
            ) {
                MainActivityContent(activity = this)()
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        this.isInPipMode = isInPictureInPictureMode
        // The transition has finished in either direction, so the pending flag is cleared.
        isEnteringPip = false
        if (isInPictureInPictureMode) {
            playerActionHandler?.invoke(CONTROL_TYPE_ENSURE_PLAY)
        } else {
            if (isFinishing || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                playerActionHandler?.invoke(CONTROL_TYPE_PAUSE)
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // PictureInPictureParams only exists from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isPlayerActiveGlobal) {
            val autoPipEnabled = MovindoApp.getInstance().settingsManager.isAutoPipEnabled.value
            if (autoPipEnabled) enterPipMode(isPipPlayingState)
        }
    }

    fun enterPipMode(isPlaying: Boolean = true) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // enterPictureInPictureMode can throw, for example when PiP is unavailable; a
                // failure only clears isEnteringPip again.
                isEnteringPip = true
                isPipPlayingState = isPlaying
                val pipParams = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .setActions(buildPipActions(isPlaying))
                // From API 31 (S) auto-enter is always set here. In updatePipActions, it instead
                // depends on the setting and on whether the player is active.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pipParams.setAutoEnterEnabled(true)
                }
                enterPictureInPictureMode(pipParams.build())
            } catch (_: Exception) {
                isEnteringPip = false
            }
        }
    }

    /**
     * Refreshes the buttons of an open PiP window, or the parameters used for the next one. Any
     * failure is ignored.
     */
    fun updatePipActions(isPlaying: Boolean) {
        isPipPlayingState = isPlaying
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val pipParams = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .setActions(buildPipActions(isPlaying))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val autoPipEnabled = MovindoApp.getInstance().settingsManager.isAutoPipEnabled.value
                    pipParams.setAutoEnterEnabled(autoPipEnabled && isPlayerActiveGlobal)
                }
                setPictureInPictureParams(pipParams.build())
            } catch (_: Exception) {}
        }
    }

    /**
     * Builds the buttons in the order replay, play/pause, forward. The request codes 4, 1 and 5
     * keep the three PendingIntents distinct, because their intents differ only in extras.
     * FLAG_UPDATE_CURRENT replaces those extras on reuse.
     */
    private fun buildPipActions(isPlaying: Boolean): List<RemoteAction> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return emptyList()
        val actions = mutableListOf<RemoteAction>()

        val replayIntent = Intent(ACTION_PIP_CONTROL).apply {
            setPackage(packageName)
            putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_REPLAY)
        }
        val replayPI = PendingIntent.getBroadcast(
            this, 4, replayIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        actions.add(RemoteAction(
            Icon.createWithResource(this, R.drawable.ic_pip_replay),
            "Mundur 10d", "Mundur 10 detik", replayPI
        ))

        val playPauseIntent = Intent(ACTION_PIP_CONTROL).apply {
            setPackage(packageName)
            putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_PLAY_PAUSE)
        }
        val playPausePI = PendingIntent.getBroadcast(
            this, 1, playPauseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Only the icon and label change with the play state. The broadcast always carries the
        // play/pause toggle code.
        val iconRes = if (isPlaying) R.drawable.ic_pip_pause else R.drawable.ic_pip_play
        val title   = if (isPlaying) "Jeda" else "Putar"
        actions.add(RemoteAction(
            Icon.createWithResource(this, iconRes), title, title, playPausePI
        ))

        val forwardIntent = Intent(ACTION_PIP_CONTROL).apply {
            setPackage(packageName)
            putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_FORWARD)
        }
        val forwardPI = PendingIntent.getBroadcast(
            this, 5, forwardIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        actions.add(RemoteAction(
            Icon.createWithResource(this, R.drawable.ic_pip_forward),
            "Maju 10d", "Maju 10 detik", forwardPI
        ))

        return actions
    }

    override fun onStop() {
        super.onStop()
        // Pauses whenever the activity stops, including when a PiP window is dismissed.
        playerActionHandler?.invoke(CONTROL_TYPE_PAUSE)
    }

    override fun onDestroy() {
        super.onDestroy()
        playerActionHandler?.invoke(CONTROL_TYPE_PAUSE)
        // Unregistering is wrapped in try so that a receiver that is already gone does not crash
        // onDestroy.
        pipReceiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
    }
}
