/*
 * Full-screen video player built on ExoPlayer and driven by Compose state. One player is created
 * for the composition and loaded with the given stream; its request headers are worked out per
 * data source from the current stream URL and Referer. Player listeners and two polling loops copy
 * playing, buffering, position and duration into state that the overlays read. Episode switches go
 * through PlaybackQueue and load into the same player, and progress goes to the repository on a
 * timer, before each switch and on dispose. Effects handle orientation, system bars, lifecycle
 * pauses, picture-in-picture actions from MainActivity and casting, and gestures handle seeking,
 * 2x hold, volume and brightness.
 */
package com.telriro.movindo.ui.screens.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.util.Rational
import android.util.TypedValue
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.telriro.movindo.MainActivity
import com.telriro.movindo.MovindoApp
import com.telriro.movindo.core.cast.CastManager
import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.network.NetworkClient
import com.telriro.movindo.core.player.PlaybackQueue
import com.telriro.movindo.ui.components.CastDeviceDialog
import java.io.File
import java.net.URI
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * streamUrl is either an http(s) URL or a local file path. A blank referer lets the data source
 * work out its own Referer header, and a blank episodeUrl turns off progress saving and resume.
 * isInPipMode hides every overlay and turns off gestures. onClose and onBackClick are separate
 * callbacks for the close icon and the back arrow or error "Kembali" button.
 */
@Composable
fun PlayerScreen(
    streamUrl: String,
    title: String,
    dramaId: String = "",
    dramaTitle: String = "",
    posterUrl: String = "",
    episodeUrl: String = "",
    referer: String = "",
    isInPipMode: Boolean = false,
    onClose: () -> Unit = {},
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // Null when the composition's context is not an Activity; every window, orientation and
    // picture-in-picture call below goes through a safe call or an explicit null check, so in that
    // case those steps are skipped.
    val activity = context as? Activity
    val repository = MovindoApp.instance.repository
    val scope = rememberCoroutineScope()

    // Settings are read once when the screen is first composed
    val settingsManager = remember { MovindoApp.instance.settingsManager }
    val keepScreenOn = remember { settingsManager.isKeepScreenAwake.value }
    val autoPauseOnScreenOff = remember { settingsManager.isAutoPauseScreenOff.value }
    val gestureControlsEnabled = remember { settingsManager.isGestureControlsEnabled.value }
    // Converts the seconds setting to milliseconds; for example a setting of 10 gives 10000, which
    // is both the seek step and the source of the "-10s"/"+10s" HUD text.
    val seekStepMs = remember { settingsManager.seekIntervalSeconds.value.toLong() * 1000L }
    // Clamped to 0..2 because the value is used directly as an index into the three-entry
    // resizeModes and resizeModeLabels lists.
    val defaultResizeMode = remember { settingsManager.defaultResizeMode.value.coerceIn(0, 2) }
    val defaultPlaybackSpeed = remember { settingsManager.defaultPlaybackSpeed.value }
    val autoNextEpisode = remember { settingsManager.isAutoNextEpisode.value }
    val autoPipEnabled = remember { settingsManager.isAutoPipEnabled.value }

    // isHolding2x is true only while a long press is holding playback at 2x; lastHoldEndTime
    // records when the last hold ended, so the tap and double-tap handlers can ignore the release
    // of a hold.
    var isHolding2x by remember { mutableStateOf(false) }
    var lastHoldEndTime by remember { mutableLongStateOf(0L) }
    // These four are keyed on their parameters, so new arguments reset them; between such resets,
    // playEpisode overwrites them when it switches episodes. The data source factory reads
    // currentStreamUrl and currentReferer each time it creates a source, so the headers follow
    // these values.
    var currentStreamUrl by remember(streamUrl) { mutableStateOf(streamUrl) }
    var currentEpTitle by remember(title) { mutableStateOf(title) }
    var currentEpUrl by remember(episodeUrl) { mutableStateOf(episodeUrl) }
    var currentReferer by remember(referer) { mutableStateOf(referer) }
    // While true, the switching card replaces the buffering spinner, the previous and next buttons
    // are disabled, and both the auto-next countdown and the ended-state auto-advance are held
    // back.
    var isSwitchingEpisode by remember { mutableStateOf(false) }
    var switchingStatusText by remember { mutableStateOf("") }
    var showPlaylistSheet by remember { mutableStateOf(false) }
    var showCastDialog by remember { mutableStateOf(false) }

    // Cast and queue state come from shared StateFlows, so changes made elsewhere recompose this
    // screen.
    val isCasting by CastManager.isConnected.collectAsState()
    val connectedDeviceName by CastManager.connectedDeviceName.collectAsState()
    val queueEpisodes by PlaybackQueue.episodes.collectAsState()
    val queueIndex by PlaybackQueue.currentIndex.collectAsState()

    // True only when a later episode exists. For example, with 5 episodes lastIndex is 4, so index
    // 3 gives true and index 4 gives false. An index of -1 or an empty queue (lastIndex -1, an
    // empty range) also gives false.
    val hasNextEp = queueIndex in 0 until queueEpisodes.lastIndex
    val hasPrevEp = queueIndex > 0

    // Both lookups are guarded by the flags above, so indexing stays within the list.
    val nextEp: Episode? = if (hasNextEp) queueEpisodes[queueIndex + 1] else null
    val prevEp: Episode? = if (hasPrevEp) queueEpisodes[queueIndex - 1] else null

    // -1 means no countdown is shown; a positive value is the number of seconds shown in the "next
    // episode" card.
    var countdownRemaining by remember { mutableIntStateOf(-1) }
    // Set by the countdown's "Batal" button and cleared by playEpisode, so a dismissal lasts until
    // the next episode switch.
    var autoNextDismissed by remember { mutableStateOf(false) }

    // Keyed on isInPipMode, so entering or leaving picture-in-picture disposes the previous run
    // and sets things up again. Landscape lock and hidden system bars are applied only outside
    // PiP.
    DisposableEffect(isInPipMode) {
        // The orientation in force before this run is captured so that onDispose can put it back.
        val previousOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (!isInPipMode) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        if (keepScreenOn) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        if (!isInPipMode && activity != null) {
            val window = activity.window
            if (window != null) {
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                // With this behavior, a swipe from the screen edge shows the hidden bars for a
                // short time, and they then hide again.
                insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        // Setting the auto-enter flag on PictureInPictureParams needs API 31 (S), so older devices
        // skip this block; any exception thrown by the builder or setter is swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity != null) {
            try {
                val pipParams = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .setAutoEnterEnabled(autoPipEnabled)
                    .build()
                activity.setPictureInPictureParams(pipParams)
            } catch (e: Exception) {
            }
        }

        // Orientation is restored only when this run changed it (not in PiP), and the
        // keep-screen-on flag is cleared only when this run set it.
        onDispose {
            if (!isInPipMode) {
                activity?.requestedOrientation = previousOrientation
            }
            if (keepScreenOn) {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    // maxVolume is the device's number of music-stream volume steps; it turns the 0..1 fraction
    // from the drag gesture into a step index.
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val maxVolume = remember { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }
    var isPlaying by remember { mutableStateOf(true) }
    var isBuffering by remember { mutableStateOf(true) }
    var playbackError by remember { mutableStateOf<String?>(null) }
    var currentPosition by remember { mutableLongStateOf(0L) }
    // While the seek bar is dragged, the polling loops leave the dragged position alone.
    val seekBarInteraction = remember { MutableInteractionSource() }
    val isSeekBarDragged by seekBarInteraction.collectIsDraggedAsState()
    var duration by remember { mutableLongStateOf(0L) }
    var isControlsVisible by remember { mutableStateOf(true) }
    var isLocked by remember { mutableStateOf(false) }
    // Fraction of the maximum volume; for example, step 7 of 15 starts the slider state at about
    // 0.47.
    var volumePercent by remember {
        mutableFloatStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume)
    }
    // A negative window brightness means no override is set (the system brightness is used), so
    // the gesture starts from 0.5 in that case.
    var brightnessPercent by remember {
        mutableFloatStateOf(
            activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f
        )
    }
    var showGestureHud by remember { mutableStateOf(false) }
    var gestureHudText by remember { mutableStateOf("") }
    var gestureHudIcon by remember { mutableStateOf(Icons.Default.VolumeUp) }
    // The user-chosen speed; the 2x hold and its release restore to this value, and the speed menu
    // resets it.
    var playbackSpeed by remember { mutableFloatStateOf(defaultPlaybackSpeed) }
    var showSpeedMenu by remember { mutableStateOf(false) }
    var resizeModeIndex by remember { mutableIntStateOf(defaultResizeMode) }
    // Order matters: index 0, 1 and 2 match the "Fit", "Zoom" and "Stretch" labels and the clamped
    // default from settings.
    val resizeModes = remember {
        listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL)
    }
    val resizeModeLabels = remember { listOf("Fit", "Zoom", "Stretch") }

    // Remembered without keys, so a single player lives for the whole composition; episode
    // switches replace its media item instead of building a new player, and the dispose effect
    // keyed on it releases it.
    val exoPlayer = remember {
        // This factory lambda runs each time ExoPlayer opens a data source, such as each HLS
        // playlist or segment, so it builds the headers from the state values current at that
        // moment.
        val dataSourceFactory = DataSource.Factory {
            val headers = mutableMapOf(
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
            )

            val refererHeader = currentReferer
            if (refererHeader.isNotBlank()) {
                headers["Referer"] = refererHeader
            } else {
                val currentUrl = currentStreamUrl
                if (currentUrl.contains("desustream") || currentUrl.contains("odcdn") || currentUrl.contains("odcloud")) {
                    headers["Referer"] = "https://desustream.net/"
                } else if (currentUrl.startsWith("http", ignoreCase = true)) {
                    try {
                        val uri = URI(currentUrl)
                        val host = uri.host
                        if (!host.isNullOrBlank()) {
                            headers["Referer"] = "https://$host/"
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            // The shared OkHttp client carries the requests; the same browser User-Agent is set
            // both as the factory's agent and in the default headers.
            OkHttpDataSource.Factory(NetworkClient.client)
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .setDefaultRequestProperties(headers)
                .createDataSource()
        }
        // DefaultDataSource.Factory wraps the HTTP factory, so file and content URIs are read
        // locally and only network URIs go through OkHttp with the headers above.
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(
                DefaultDataSource.Factory(context, dataSourceFactory)
            )

        val p = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        p.setPlaybackSpeed(defaultPlaybackSpeed)

        val uri = if (currentStreamUrl.startsWith("http://", ignoreCase = true) || currentStreamUrl.startsWith("https://", ignoreCase = true)) {
            Uri.parse(currentStreamUrl)
        } else {
            Uri.fromFile(File(currentStreamUrl))
        }

        // HLS is detected by substring, and its MIME type is set explicitly so that the player
        // picks HLS even when the URL has no .m3u8 extension.
        val mediaItem = if (currentStreamUrl.contains("/api/hls") || currentStreamUrl.contains(".m3u8")) {
            MediaItem.Builder()
                .setUri(uri)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build()
        } else {
            MediaItem.fromUri(uri)
        }

        // Preparing with playWhenReady set means playback starts as soon as enough data is
        // buffered; the resume effect may seek before that happens.
        p.setMediaItem(mediaItem)
        p.prepare()
        p.playWhenReady = true
        p
    }

    // Filled in by the AndroidView factory so that the resize button can change the live view at
    // once.
    var playerViewRef by remember { mutableStateOf<PlayerView?>(null) }

    // Forward seeks stop at the duration once it is known; an unknown one (C.TIME_UNSET) sets no
    // bound.
    fun seekForwardBy(stepMs: Long) {
        // For example, at 95 s with a 10 s step and a 100 s duration the target 105 s is cut back
        // to 100 s.
        exoPlayer.seekTo((exoPlayer.currentPosition + stepMs).coerceAtMost(exoPlayer.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE))
    }

    // Saves the progress of the current episode, resolves the chosen one's stream, moves the queue
    // to it and loads the stream into the same player
    fun playEpisode(target: Episode) {
        // Runs in the composition's coroutine scope, so a switch still in progress is cancelled
        // when the screen leaves the composition.
        scope.launch {
            isSwitchingEpisode = true
            switchingStatusText = "Memuat ${target.title}..."
            playbackError = null
            countdownRemaining = -1
            // The outgoing episode is saved only when it has a known duration, using the position
            // last copied into state by the polling loops.
            if (currentEpUrl.isNotBlank() && duration > 0L) {
                repository.saveEpisodeProgress(
                    dramaId, dramaTitle, posterUrl, currentEpUrl, currentEpTitle, "", currentPosition, duration
                )
            }
            try {
                // Resolved before any state changes, so a failure (null lands in the catch) keeps
                // the current item and queue position.
                val result = PlaybackQueue.resolveStream(target) ?: throw IllegalStateException("No stream for ${target.url}")
                // The queue index is found by equality in the current queue list, and it is moved
                // only after a stream has been resolved.
                PlaybackQueue.moveToIndex(PlaybackQueue.episodes.value.indexOf(target))
                currentEpUrl = target.url
                currentEpTitle = target.title
                // The stream URL and Referer are updated before the new item is prepared, so the
                // data source factory sends the new episode's headers when it opens the new
                // sources.
                currentStreamUrl = result.url
                // Without a resolver Referer, the episode page URL is sent.
                currentReferer = result.referer ?: target.url
                // Position and duration are reset so that the countdown and seek bar do not use
                // the previous episode's values before the new item reports its own.
                currentPosition = 0L
                duration = 0L
                autoNextDismissed = false
                isBuffering = true
                // HLS gets its MIME type set, as for the initial item.
                val isHls = result.isHls || result.url.contains("/api/hls") || result.url.contains(".m3u8")
                // A null MIME type leaves format detection to the player; for HLS the resolver's
                // flag or the URL pattern forces the HLS type.
                exoPlayer.setMediaItem(MediaItem.Builder().setUri(result.url).setMimeType(if (isHls) MimeTypes.APPLICATION_M3U8 else null).build())
                exoPlayer.prepare()
                exoPlayer.play()
            } catch (e: Exception) {
                // Any failure, including a null resolve turned into an exception, only shows a
                // toast; the old item keeps playing.
                Toast.makeText(context, "Gagal memuat episode", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success and on failure alike, so the switching card and disabled buttons
                // never stay stuck.
                isSwitchingEpisode = false
            }
        }
    }

    // When a cast session connects, local playback pauses and the receiver is given the combined
    // title, the current stream, the poster and the local position, so it can start where the
    // phone stopped.
    LaunchedEffect(isCasting) {
        if (isCasting) {
            exoPlayer.pause()
            val mediaTitle = if (dramaTitle.isNotBlank()) "$dramaTitle - $currentEpTitle" else currentEpTitle
            CastManager.loadMedia(mediaTitle, currentStreamUrl, posterUrl, exoPlayer.currentPosition)
        }
    }

    // Resume from the saved position of this episode
    LaunchedEffect(currentEpUrl) {
        // Episodes without a URL have no saved progress to look up.
        if (currentEpUrl.isBlank()) return@LaunchedEffect
        val progress = repository.getEpisodeProgress(currentEpUrl)
        // Saved positions of 5 s or less, and completed episodes, start from the beginning.
        // Because this effect is keyed on currentEpUrl, it runs for the first episode and again
        // after each switch.
        if (progress != null && progress.playbackPositionMs > 5000L && !progress.isCompleted) {
            exoPlayer.seekTo(progress.playbackPositionMs)
        }
    }

    // Always holds the latest nextEp, so the listener, which is created only once, can read the
    // current queue neighbour.
    val latestNextEp by rememberUpdatedState(nextEp)
    DisposableEffect(exoPlayer) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Every state change other than buffering clears the spinner flag, including
                // ready, ended and idle.
                isBuffering = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY) {
                    // A duration that is not yet known comes back negative and is stored as 0,
                    // which the countdown and save checks treat as unknown.
                    duration = exoPlayer.duration.coerceAtLeast(0L)
                    playbackError = null
                }
                // The listener is created once per player, so the next episode is read through
                // latestNextEp, which follows the queue after each switch.
                if (playbackState == Player.STATE_ENDED && autoNextEpisode && latestNextEp != null
                    && !autoNextDismissed && !isSwitchingEpisode
                ) {
                    countdownRemaining = -1
                    latestNextEp?.let { playEpisode(it) }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                isBuffering = false
                // Clearing isBuffering here lets the error card take the place of the spinner.
                playbackError = error.message ?: "Gagal memutar video"
            }
        }
        exoPlayer.addListener(listener)

        // The listener is removed first, so releasing the player fires no callbacks into state
        // that is being torn down.
        onDispose {
            exoPlayer.removeListener(listener)
            // Position, duration and episode identity are copied into local values before release,
            // because the player and the state can no longer be read reliably afterwards.
            val position = exoPlayer.currentPosition
            val total = exoPlayer.duration.coerceAtLeast(0L)
            val epUrl = currentEpUrl
            val epTitle = currentEpTitle
            if (epUrl.isNotBlank() && total > 0L) {
                // NonCancellable replaces the scope's job as parent, so the final save is not tied
                // to the composition scope that is cancelled as the screen leaves.
                scope.launch(NonCancellable) {
                    repository.saveEpisodeProgress(dramaId, dramaTitle, posterUrl, epUrl, epTitle, "", position, total)
                }
            }
            exoPlayer.release()
            // Removing the brightness override gives the window back to the system brightness that
            // the vertical drag gesture may have changed.
            activity?.window?.let { window ->
                val attributes = window.attributes
                attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                window.attributes = attributes
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-registered whenever the owner, the player or the PiP flag changes, so the observer never
    // reads a stale isInPipMode.
    DisposableEffect(lifecycleOwner, exoPlayer, isInPipMode) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // Either the parameter or the activity's own PiP flag counts as being in
                // picture-in-picture.
                val inPip = isInPipMode || activity?.isInPictureInPictureMode == true
                // Screen off: pause only if the auto-pause setting is on. Screen on but app
                // stopped: pause unless in PiP, so a PiP window keeps playing.
                if (!powerManager.isInteractive) {
                    if (autoPauseOnScreenOff) exoPlayer.pause()
                } else if (!inPip) {
                    exoPlayer.pause()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Actions coming from the picture-in-picture controls of MainActivity
    DisposableEffect(exoPlayer, isPlaying) {
        // Only a MainActivity host receives PiP actions; with any other host this effect does
        // nothing.
        val mainActivity = activity as? MainActivity
        // Replay and forward jump 10 s, clamped at 0 and at the duration once it is known.
        mainActivity?.playerActionHandler = { action ->
            when (action) {
                // Toggles on playWhenReady rather than isPlaying, so a player that is buffering
                // but meant to play counts as playing and gets paused.
                MainActivity.CONTROL_TYPE_PLAY_PAUSE -> if (exoPlayer.playWhenReady) exoPlayer.pause() else exoPlayer.play()
                MainActivity.CONTROL_TYPE_PLAY -> exoPlayer.play()
                MainActivity.CONTROL_TYPE_PAUSE -> exoPlayer.pause()
                MainActivity.CONTROL_TYPE_REPLAY -> exoPlayer.seekTo((exoPlayer.currentPosition - 10000L).coerceAtLeast(0L))
                MainActivity.CONTROL_TYPE_FORWARD -> seekForwardBy(10000L)
                MainActivity.CONTROL_TYPE_ENSURE_PLAY -> exoPlayer.play()
                else -> {}
            }
        }
        // Keyed on isPlaying, so the handler is installed again and the PiP buttons show play or
        // pause to match each change.
        mainActivity?.updatePipActions(isPlaying)
        onDispose {
            // Clearing the handler keeps MainActivity from calling into a player that has been
            // released.
            mainActivity?.playerActionHandler = null
        }
    }

    // Pushes the PiP action set again on every change of play state.
    LaunchedEffect(isPlaying) {
        (activity as? MainActivity)?.updatePipActions(isPlaying)
    }

    // Saves progress every fifth tick while playing
    LaunchedEffect(exoPlayer, currentEpUrl) {
        // Counts only seconds spent playing, with one tick per 1 s delay, so with a known duration
        // progress is saved about every 5 s of actual playback. Paused time adds no ticks.
        var tickCounter = 0
        while (isActive) {
            if (exoPlayer.isPlaying) {
                if (!isSeekBarDragged) currentPosition = exoPlayer.currentPosition
                duration = exoPlayer.duration.coerceAtLeast(0L)
                tickCounter++
                if (tickCounter % 5 == 0 && currentEpUrl.isNotBlank() && duration > 0L) {
                    repository.saveEpisodeProgress(
                        dramaId,
                        dramaTitle,
                        posterUrl,
                        currentEpUrl,
                        currentEpTitle,
                        "",
                        currentPosition,
                        duration
                    )
                }
            }
            delay(1000L)
        }
    }

    // Countdown to the next episode during the last 12 seconds
    LaunchedEffect(currentPosition, duration, isPlaying, autoNextEpisode, hasNextEp, autoNextDismissed, isSwitchingEpisode) {
        // Any disabled setting, a missing next episode, a dismissal, a switch in progress or PiP
        // hides the countdown. The card is only informational; the actual auto-advance comes from
        // STATE_ENDED in the listener.
        if (autoNextEpisode && hasNextEp && !autoNextDismissed && !isSwitchingEpisode && !isInPipMode) {
            // Episodes of 60 s or less never show a countdown.
            if (duration > 60000L) {
                val remaining = duration - currentPosition
                // For example, with a 1,500,000 ms duration and position 1,491,500 the remaining
                // 8,500 ms shows 8 s. A remaining 500 ms would compute 0 and is raised to 1. A
                // remaining 0 or less, or over 12,000 ms, gives -1.
                countdownRemaining = if (remaining in 1L..12000L) {
                    ((duration - currentPosition) / 1000L).toInt().coerceAtLeast(1)
                } else {
                    -1
                }
            } else {
                countdownRemaining = -1
            }
        } else {
            countdownRemaining = -1
        }
    }

    // Any change to the keys restarts the 4.5 s timer, so each toggle, play-state change or unlock
    // gives the controls a fresh full delay. Controls stay up while paused or locked.
    LaunchedEffect(isControlsVisible, isPlaying, isLocked, isInPipMode) {
        if (isInPipMode) {
            isControlsVisible = false
            return@LaunchedEffect
        }
        // A plain delay then hide; if a key changes first, the relaunch cancels this run before it
        // hides anything.
        if (isControlsVisible && isPlaying && !isLocked) {
            delay(4500L)
            isControlsVisible = false
        }
    }

    // This 500 ms loop runs even while paused, unlike the save loop, so seeks made while paused
    // still move the seek bar and time text.
    LaunchedEffect(exoPlayer, isPlaying) {
        while (isActive) {
            if (!isSeekBarDragged) currentPosition = exoPlayer.currentPosition.coerceAtLeast(0L)
            delay(500L)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(isLocked, seekStepMs, isInPipMode, playbackSpeed) {
                // In PiP no detector is installed, so taps pass through unhandled.
                if (isInPipMode) return@pointerInput

                detectTapGestures(
                    onDoubleTap = { offset ->
                        if (!isLocked && System.currentTimeMillis() - lastHoldEndTime > 300L) {
                            val half = size.width / 2f
                            // Whole seconds for the HUD text, for example 10000 ms gives "10".
                            val stepSeconds = seekStepMs / 1000L
                            if (offset.x < half) {
                                exoPlayer.seekTo((exoPlayer.currentPosition - seekStepMs).coerceAtLeast(0L))
                                gestureHudIcon = Icons.Default.Replay10
                                gestureHudText = "-${stepSeconds}s"
                            } else {
                                seekForwardBy(seekStepMs)
                                gestureHudIcon = Icons.Default.Forward10
                                gestureHudText = "+${stepSeconds}s"
                            }
                            showGestureHud = true
                            // The HUD hides after 800 ms; each double tap launches its own timer.
                            scope.launch {
                                delay(800L)
                                showGestureHud = false
                            }
                        }
                    },
                    onPress = {
                        // Holding plays at 2x until release
                        if (!isLocked) {
                            // The job turns on 2x only after 500 ms of holding, so a short tap or
                            // the first tap of a double tap never changes speed.
                            val holdJob = scope.launch {
                                delay(500L)
                                isHolding2x = true
                                isControlsVisible = false
                                exoPlayer.setPlaybackSpeed(2f)
                            }
                            // Suspends until the finger lifts or the gesture is cancelled.
                            tryAwaitRelease()
                            // Cancelling before the 500 ms elapse drops the pending speed change
                            // entirely.
                            holdJob.cancel()
                            if (isHolding2x) {
                                isHolding2x = false
                                // Restores the user's chosen speed, not a fixed 1x, and stamps the
                                // time for the tap and double-tap guards.
                                exoPlayer.setPlaybackSpeed(playbackSpeed)
                                lastHoldEndTime = System.currentTimeMillis()
                            }
                        }
                    },
                    onTap = {
                        if (System.currentTimeMillis() - lastHoldEndTime > 250L) {
                            isControlsVisible = !isControlsVisible
                        }
                    }
                )
            }
            .pointerInput(isLocked, gestureControlsEnabled, isInPipMode) {
                // Returning early installs no drag detector, so volume and brightness drags are
                // off when locked, in PiP or turned off in settings.
                if (isInPipMode || isLocked || !gestureControlsEnabled) return@pointerInput

                // Right half changes the volume, left half the brightness
                detectVerticalDragGestures(
                    onDragStart = { showGestureHud = true },
                    onDragEnd = {
                        scope.launch {
                            delay(800L)
                            showGestureHud = false
                        }
                    },
                    onVerticalDrag = { change, dragAmount ->
                        change.consume()
                        val delta = -dragAmount / 600f
                        if (change.position.x > size.width / 2f) {
                            // The fraction is truncated to a step index; for example 0.5 of 15
                            // steps sets step 7. Flag 0 changes the volume without showing the
                            // system volume UI.
                            val newVolume = (volumePercent + delta).coerceIn(0f, 1f)
                            volumePercent = newVolume
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVolume * newVolume).toInt(), 0)
                            gestureHudIcon = Icons.Default.VolumeUp
                            gestureHudText = "Volume ${(newVolume * 100).toInt()}%"
                        } else {
                            // The lower bound of 0.01 keeps the value positive, so it stays an
                            // explicit override and the screen never goes fully dark.
                            val newBrightness = (brightnessPercent + delta).coerceIn(0.01f, 1f)
                            brightnessPercent = newBrightness
                            // The attributes are assigned back to the window, because only that
                            // assignment applies the new brightness.
                            activity?.window?.let { window ->
                                val attributes = window.attributes
                                attributes.screenBrightness = newBrightness
                                window.attributes = attributes
                            }
                            gestureHudIcon = Icons.Default.BrightnessMedium
                            gestureHudText = "Kecerahan ${(newBrightness * 100).toInt()}%"
                        }
                    }
                )
            }
    ) {
        // Renderer
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The factory runs once; the update lambda below re-applies the resize mode on
                    // each recomposition that reads resizeModeIndex.
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Subtitles are drawn as white bold sans-serif text with a thick black outline
                    // and no background or window fill.
                    subtitleView?.setStyle(
                        CaptionStyleCompat(
                            android.graphics.Color.WHITE,

                            // Background transparan
                            android.graphics.Color.TRANSPARENT,

                            // Window transparan
                            android.graphics.Color.TRANSPARENT,

                            // Outline hitam tebal
                            CaptionStyleCompat.EDGE_TYPE_OUTLINE,

                            android.graphics.Color.BLACK,

                            // Bold font
                            Typeface.create(
                                Typeface.SANS_SERIF,
                                Typeface.BOLD
                            )
                        )
                    )

                    // A fixed 20 sp size is used instead of the size from the system caption
                    // settings.
                    subtitleView?.setFixedTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        20f
                    )
                    // PlayerView's own spinner is turned off because the Compose overlay draws the
                    // buffering indicator.
                    setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                    this.player = exoPlayer
                    // The built-in controller is turned off; all controls are the Compose overlays
                    // below.
                    useController = false
                    this.keepScreenOn = keepScreenOn
                    resizeMode = resizeModes[resizeModeIndex]
                    playerViewRef = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.resizeMode = resizeModes[resizeModeIndex]
            }
        )

        // While casting, a nearly opaque cover hides the local video, which the cast effect has
        // already paused.
        if (isCasting && !isInPipMode) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.92f)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.CastConnected,
                        contentDescription = null,
                        modifier = Modifier.size(56.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // "Smart TV" is shown when the cast manager reports no device name.
                    Text(
                        text = "Ditayangkan di ${connectedDeviceName ?: "Smart TV"}",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    val castTitle = if (dramaTitle.isNotBlank()) "$dramaTitle - $currentEpTitle" else currentEpTitle
                    Text(
                        text = castTitle,
                        color = Color.LightGray,
                        fontSize = 14.sp
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Button(
                            onClick = { showCastDialog = true },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary
                            )
                        ) {
                            Text("Kontrol")
                        }

                        // Disconnecting resumes local playback from where it was paused when
                        // casting started.
                        OutlinedButton(
                            onClick = {
                                CastManager.disconnect()
                                exoPlayer.play()
                            },
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = Color(0xFFFF6B6B)
                            )
                        ) {
                            Text("Putus")
                        }
                    }
                }
            }
        }

        if (!isInPipMode) {
            // Indikator muat / buffering di tengah
            if (isBuffering && playbackError == null && !isSwitchingEpisode) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primary
                )
            }

            if (isSwitchingEpisode) {
                Surface(
                    modifier = Modifier.align(Alignment.Center),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.Black.copy(alpha = 0.85f)
                ) {
                    Text(
                        text = switchingStatusText,
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Error message overlay card
            if (playbackError != null) {
                // Shown whenever an error message is set; every button here clears it before doing
                // anything else.
                Surface(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.Black.copy(alpha = 0.85f)
                ) {
                    Column(
                        Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Icon(
                            Icons.Default.Lock,
                            contentDescription = "Error",
                            modifier = Modifier.size(44.dp),
                            tint = MaterialTheme.colorScheme.error
                        )

                        Spacer(Modifier.height(12.dp))

                        Text(
                            text = playbackError ?: "Gagal memutar video",
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium
                        )

                        Spacer(Modifier.height(16.dp))

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            OutlinedButton(onClick = onBackClick) {
                                Text("Kembali")
                            }
                            Button(
                                onClick = {
                                    playbackError = null
                                    isBuffering = true
                                    scope.launch {
                                        // Reload rebuilds the media item from the current stream
                                        // URL, keeping the item's MIME type (HLS), and seeks back
                                        // to where playback stood. "Coba lagi" below only prepares
                                        // the existing item again.
                                        val position = exoPlayer.currentPosition
                                        // The current item's MIME type is reused, so an HLS stream
                                        // stays HLS after the reload.
                                        val mimeType = exoPlayer.currentMediaItem?.localConfiguration?.mimeType
                                        exoPlayer.setMediaItem(MediaItem.Builder().setUri(currentStreamUrl).setMimeType(mimeType).build())
                                        exoPlayer.prepare()
                                        // The position captured before setMediaItem is sought
                                        // again, because replacing the item moves playback back to
                                        // the start.
                                        exoPlayer.seekTo(position)
                                        exoPlayer.play()
                                    }
                                }
                            ) {
                                Text("Muat ulang")
                            }
                            // Only prepares the existing item again; a player in the error state
                            // can recover this way without a new media item.
                            Button(
                                onClick = {
                                    playbackError = null
                                    isBuffering = true
                                    exoPlayer.prepare()
                                    exoPlayer.play()
                                }
                            ) {
                                Text("Coba lagi")
                            }
                        }
                    }
                }
            }

            // Shared by the double-tap seek and the volume/brightness drags; each sets the icon
            // and text before making the HUD visible.
            AnimatedVisibility(
                visible = showGestureHud,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Surface(
                    modifier = Modifier.padding(16.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.Black.copy(alpha = 0.75f)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Icon(imageVector = gestureHudIcon, contentDescription = null, tint = Color.White)
                        Spacer(Modifier.width(10.dp))
                        Text(gestureHudText, color = Color.White)
                    }
                }
            }

            AnimatedVisibility(
                visible = isHolding2x,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 28.dp),
                enter = fadeIn() + scaleIn(),
                exit = fadeOut() + scaleOut()
            ) {
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = Color.Black.copy(alpha = 0.7f)
                ) {
                    Text(
                        "2x",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
                    )
                }
            }

            // The card is lifted when the controls are shown, so that it sits above the bottom
            // control column.
            AnimatedVisibility(
                visible = countdownRemaining > 0 && nextEp != null && !autoNextDismissed,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 24.dp, bottom = if (isControlsVisible) 115.dp else 24.dp),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color.Black.copy(alpha = 0.85f),
                    tonalElevation = 6.dp
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
                    ) {
                        Column {
                            Text(
                                "Episode berikutnya dalam ${countdownRemaining}s",
                                color = Color.White,
                                style = MaterialTheme.typography.bodySmall
                            )
                            nextEp?.let { episode ->
                                Text(episode.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
                            }
                        }
                        // Dismissing holds back both this card and the ended-state auto-advance
                        // until a switch clears the flag.
                        TextButton(
                            onClick = {
                                autoNextDismissed = true
                                countdownRemaining = -1
                            }
                        ) {
                            Text("Batal")
                        }
                        // Plays the next episode at once, without waiting for the end.
                        Button(
                            onClick = {
                                countdownRemaining = -1
                                nextEp?.let { playEpisode(it) }
                            }
                        ) {
                            Text("Putar")
                        }
                    }
                }
            }

            AnimatedVisibility(
                visible = isControlsVisible,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.45f))
                ) {
                    // When locked, only the unlock button is drawn, and both gesture detectors are
                    // keyed on isLocked, so taps other than toggling the controls have no effect.
                    if (isLocked) {
                        IconButton(
                            onClick = { isLocked = false },
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = 48.dp)
                                .size(56.dp)
                        ) {
                            Icon(Icons.Default.Lock, contentDescription = "Buka kunci", tint = Color.White)
                        }
                    } else {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .fillMaxWidth()
                                .padding(16.dp)
                        ) {
                            IconButton(onClick = onBackClick) {
                                Icon(Icons.Default.ArrowBack, contentDescription = "Kembali", tint = Color.White)
                            }
                            Text(
                                text = if (dramaTitle.isNotBlank()) "$dramaTitle - $currentEpTitle" else currentEpTitle,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                modifier = Modifier.weight(1f)
                            )
                            // The playlist button appears only when the queue has episodes,
                            // matching the condition on the dialog.
                            if (queueEpisodes.isNotEmpty()) {
                                IconButton(onClick = { showPlaylistSheet = true }) {
                                    Icon(Icons.Default.List, contentDescription = "Daftar episode", tint = Color.White)
                                }
                            }
                            IconButton(onClick = { showCastDialog = true }) {
                                Icon(
                                    if (isCasting) Icons.Default.CastConnected else Icons.Default.Cast,
                                    contentDescription = "Cast",
                                    tint = Color.White
                                )
                            }
                            IconButton(onClick = { isLocked = true }) {
                                Icon(Icons.Default.Lock, contentDescription = "Kunci", tint = Color.White)
                            }
                            IconButton(onClick = onClose) {
                                Icon(Icons.Default.Close, contentDescription = "Tutup", tint = Color.White)
                            }
                        }

                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(24.dp),
                            modifier = Modifier.align(Alignment.Center)
                        ) {
                            // Both skip buttons are disabled while a switch is in progress, so no
                            // second switch can start in the middle of one.
                            IconButton(
                                onClick = { prevEp?.let { playEpisode(it) } },
                                enabled = hasPrevEp && !isSwitchingEpisode
                            ) {
                                Icon(Icons.Default.SkipPrevious, contentDescription = "Episode sebelumnya", tint = Color.White)
                            }
                            IconButton(
                                onClick = {
                                    exoPlayer.seekTo((exoPlayer.currentPosition - seekStepMs).coerceAtLeast(0L))
                                }
                            ) {
                                Icon(Icons.Default.Replay10, contentDescription = "Mundur", tint = Color.White)
                            }
                            // The action follows playWhenReady while the icon follows isPlaying,
                            // so during buffering the icon can show play while a tap pauses.
                            IconButton(
                                onClick = {
                                    if (exoPlayer.playWhenReady) exoPlayer.pause() else exoPlayer.play()
                                },
                                modifier = Modifier.size(64.dp)
                            ) {
                                Icon(
                                    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                    contentDescription = if (isPlaying) "Jeda" else "Putar",
                                    tint = Color.White,
                                    modifier = Modifier.size(48.dp)
                                )
                            }
                            IconButton(
                                onClick = {
                                    seekForwardBy(seekStepMs)
                                }
                            ) {
                                Icon(Icons.Default.Forward10, contentDescription = "Maju", tint = Color.White)
                            }
                            IconButton(
                                onClick = {
                                    countdownRemaining = -1
                                    nextEp?.let { playEpisode(it) }
                                },
                                enabled = hasNextEp && !isSwitchingEpisode
                            ) {
                                Icon(Icons.Default.SkipNext, contentDescription = "Episode berikutnya", tint = Color.White)
                            }
                        }

                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(formatTime(currentPosition), color = Color.White, fontSize = 12.sp)
                                // The value is cut to the duration and the range's upper end is at
                                // least 1, so a 0 duration still gives the valid range 0..1.
                                // Dragging only updates state, the player seeks when the drag
                                // ends, and the drag flag stops the polling loops from overwriting
                                // the thumb meanwhile.
                                Slider(
                                    value = currentPosition.coerceAtMost(duration).toFloat(),
                                    onValueChange = { currentPosition = it.toLong() },
                                    onValueChangeFinished = { exoPlayer.seekTo(currentPosition) },
                                    interactionSource = seekBarInteraction,
                                    valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(horizontal = 8.dp)
                                )
                                Text(formatTime(duration), color = Color.White, fontSize = 12.sp)
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box {
                                    TextButton(onClick = { showSpeedMenu = true }) {
                                        // The menu holds a single entry that resets the speed to
                                        // the default from settings.
                                        Text("${playbackSpeed}x", color = Color.White)
                                    }
                                    DropdownMenu(
                                        expanded = showSpeedMenu,
                                        onDismissRequest = { showSpeedMenu = false }
                                    ) {
                                        DropdownMenuItem(
                                            text = { Text("Reset ke ${defaultPlaybackSpeed}x") },
                                            onClick = {
                                                playbackSpeed = defaultPlaybackSpeed
                                                exoPlayer.setPlaybackSpeed(defaultPlaybackSpeed)
                                                showSpeedMenu = false
                                            }
                                        )
                                    }
                                }
                                // Cycles 0, 1, 2, 0 and also sets the live view directly, besides
                                // the AndroidView update.
                                TextButton(
                                    onClick = {
                                        resizeModeIndex = (resizeModeIndex + 1) % resizeModes.size
                                        playerViewRef?.resizeMode = resizeModes[resizeModeIndex]
                                    }
                                ) {
                                    Text(resizeModeLabels[resizeModeIndex], color = Color.White)
                                }
                            }
                        }
                    }
                }
            }

            if (showPlaylistSheet && queueEpisodes.isNotEmpty()) {
                AlertDialog(
                    onDismissRequest = { showPlaylistSheet = false },
                    confirmButton = {
                        TextButton(onClick = { showPlaylistSheet = false }) {
                            Text("Tutup")
                        }
                    },
                    title = { Text(if (dramaTitle.isNotBlank()) dramaTitle else "Daftar Episode") },
                    text = {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(260.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // The current episode is found by queue index; tapping it only closes
                            // the dialog, without reloading.
                            itemsIndexed(queueEpisodes) { index, episode ->
                                val isCurrentEp = index == queueIndex
                                TextButton(
                                    onClick = {
                                        showPlaylistSheet = false
                                        if (!isCurrentEp) {
                                            playEpisode(episode)
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(
                                        episode.title,
                                        color = if (isCurrentEp)
                                            MaterialTheme.colorScheme.primary
                                        else
                                            MaterialTheme.colorScheme.onSurface
                                    )
                                }
                            }
                        }
                    }
                )
            }
        }

        // The cast dialog gets the same combined title, the current stream, the poster, the last
        // polled position and the Referer; its callback only closes it.
        if (showCastDialog) {
            val castTitle = if (dramaTitle.isNotBlank()) "$dramaTitle - $currentEpTitle" else currentEpTitle
            CastDeviceDialog(
                castTitle,
                currentStreamUrl,
                posterUrl,
                currentPosition,
                currentReferer
            ) {
                showCastDialog = false
            }
        }
    }
}

/**
 * Splits milliseconds into hours, minutes and seconds, and adds the hour field only when hours are
 * present. For example, 3,725,000 ms gives 3725 s, shown as 1:02:05; 65,000 ms gives 01:05; a
 * negative value gives 00:00.
 */
private fun formatTime(ms: Long): String {
    val totalSeconds = (ms / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}

/**
 * Stores the view in the given state holder, so composables reading that state are recomposed.
 */
private fun setPlayerViewState(state: MutableState<PlayerView?>, value: PlayerView) {
    state.value = value
}

// Pauses playback when the app goes to the background or the screen turns off,
// unless the activity is (or is about to be) in picture-in-picture mode.
private fun createPlaybackEffect(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    activity: Activity?,
    isPip: Boolean,
    player: ExoPlayer,
    isLocked: Boolean,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // ON_PAUSE pauses only when isPip is true, the player is playing, the activity is not already
    // in PiP, the screen is not locked, and MainActivity.isEnteringPip is false.
    val lifecycleObserver = LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                val isInPip = activity?.isInPictureInPictureMode == true
                if (isPip && player.isPlaying && !isInPip && !isLocked) {
                    if (!MainActivity.isEnteringPip) {
                        player.pause()
                    }
                }
            }
            // ON_STOP uses the same checks without the lock and entering-PiP conditions.
            Lifecycle.Event.ON_STOP -> {
                val isInPip = activity?.isInPictureInPictureMode == true
                if (isPip && player.isPlaying && !isInPip) {
                    player.pause()
                }
            }
            else -> {}
        }
    }
    lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    // On screen-off broadcasts the player is paused under the same isPip and is-playing
    // conditions.
    val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            if (isPip && player.isPlaying) {
                player.pause()
            }
        }
    }
    context.registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
    // Must be called from inside a DisposableEffect, since it returns that scope's disposal
    // result, which removes the observer and unregisters the receiver.
    return scope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        context.unregisterReceiver(screenOffReceiver)
    }
}

/**
 * Builds a full-size PlayerView bound to the player with the controller off, sets the resize mode
 * from the state index, applies keep-screen-on, and stores the view into the given state holder.
 * Unlike the inline factory, it sets no subtitle style and does not turn off the buffering
 * spinner.
 */
private fun createPlayerView(
    player: ExoPlayer,
    resizeModes: List<Int>,
    keepScreenOn: Boolean,
    resizeMode: MutableIntState,
    playerViewRef: MutableState<PlayerView?>,
    context: Context
): PlayerView {
    return PlayerView(context).apply {
        setPlayer(player)
        useController = false
        setResizeMode(resizeModes[resizeMode.intValue])
        setKeepScreenOn(keepScreenOn)
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setPlayerViewState(playerViewRef, this)
    }
}

/**
 * Reads the current index from the state and applies the matching resize mode to the view; the
 * index must be within the list's bounds.
 */
private fun updateResizeMode(resizeModes: List<Int>, resizeMode: MutableIntState, view: PlayerView): Unit {
    view.setResizeMode(resizeModes[resizeMode.intValue])
}
