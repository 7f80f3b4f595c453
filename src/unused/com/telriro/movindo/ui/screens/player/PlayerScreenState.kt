/*
 * Wraps caller-owned Compose state holders in one-line readers and writers, and runs an episode
 * switch on top of them. switchEpisode launches a coroutine on the given scope and returns at
 * once. That coroutine raises the switching and buffering flags, pauses the player, and stores
 * progress for the episode being left. It then resolves the new stream on the IO dispatcher and
 * either loads it into the ExoPlayer or shows a toast. Once either branch finishes, the switching
 * flag and status text are cleared.
 */
package com.telriro.movindo.ui.screens.player

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.telriro.movindo.core.data.repository.MovieRepository
import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.model.StreamResult
import com.telriro.movindo.core.player.PlaybackQueue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Small state readers and writers used by the player screen, plus the switchEpisode routine
// that saves progress, changes the queue position, and starts playback of a new episode.

private fun isShowControls(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowControls(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLastInteractionTime(state: MutableLongState): Long = state.longValue

private fun getCurrentStreamUrl(state: MutableState<String>): String = state.value

internal fun getCurrentEpTitle(state: MutableState<String>): String = state.value

internal fun getCurrentEpUrl(state: MutableState<String>): String = state.value

private fun getCurrentReferer(state: MutableState<String>): String = state.value

internal fun isSwitchingEpisode(state: MutableState<Boolean>): Boolean = state.value

private fun setSwitchingEpisode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getSwitchingStatusText(state: MutableState<String>): String = state.value

private fun isShowEpisodeList(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowEpisodeList(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isShowSettings(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowSettings(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * switchEpisode writes -1 here when a new stream loads.
 */
internal fun getCountdownRemaining(state: MutableIntState): Int = state.intValue

/**
 * Reset to false by every successful switchEpisode, so the next episode's auto-next prompt can
 * appear again.
 */
internal fun isAutoNextDismissed(state: MutableState<Boolean>): Boolean = state.value

internal fun setAutoNextDismissed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isPlaying(state: MutableState<Boolean>): Boolean = state.value

internal fun setPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBuffering(state: MutableState<Boolean>): Boolean = state.value

internal fun setBuffering(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPlaybackError(state: MutableState<String?>): String? = state.value

internal fun getCurrentPosition(state: MutableLongState): Long = state.longValue

internal fun getDuration(state: MutableLongState): Long = state.longValue

private fun isLocked(state: MutableState<Boolean>): Boolean = state.value

internal fun setLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isShowSpeedMenu(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowSpeedMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getBrightness(state: MutableFloatState): Float = state.floatValue

private fun getVolume(state: MutableFloatState): Float = state.floatValue

private fun isShowGestureIndicator(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowGestureIndicator(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getGestureIndicatorText(state: MutableState<String>): String = state.value

internal fun getGestureIndicatorIcon(state: MutableState<ImageVector>): ImageVector = state.value

internal fun getGestureIndicatorProgress(state: MutableFloatState): Float = state.floatValue

internal fun setFullscreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isFullscreen(state: MutableState<Boolean>): Boolean = state.value

internal fun getResizeMode(state: MutableIntState): Int = state.intValue

internal fun getPlayerView(state: MutableState<PlayerView?>): PlayerView? = state.value

/**
 * Every state holder passed in is read and written from the launched coroutine, not from the
 * calling frame. Writes that follow withContext run back on the scope's own dispatcher.
 */
internal fun switchEpisode(
    scope: CoroutineScope,
    exoPlayer: ExoPlayer,
    repository: MovieRepository,
    dramaId: String,
    dramaTitle: String,
    posterUrl: String,
    context: Context,
    isSwitchingEpisode: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    switchingStatusText: MutableState<String>,
    currentEpUrl: MutableState<String>,
    duration: MutableLongState,
    currentEpTitle: MutableState<String>,
    currentPosition: MutableLongState,
    currentStreamUrl: MutableState<String>,
    currentReferer: MutableState<String>,
    autoNextDismissed: MutableState<Boolean>,
    countdownRemaining: MutableIntState,
    playbackError: MutableState<String?>,
    episode: Episode
) {
    // The flags and status text are set before the first suspension, so the UI can show the
    // switching state while the stream is still being resolved.
    scope.launch {
        setSwitchingEpisode(isSwitchingEpisode, true)
        setBuffering(isBuffering, true)
        setSwitchingStatusText(switchingStatusText, "Menghubungkan ke ${episode.title}...")
        try {
            // Any exception from pause is ignored, so a player fault does not stop the progress
            // save or the switch.
            exoPlayer.pause()
        } catch (e: Exception) {
        }

        // Save progress of the episode being left before switching
        if (getCurrentEpUrl(currentEpUrl).isNotBlank() && getDuration(duration) > 0L) {
            // Progress is saved only for a known episode with a positive duration. A duration of
            // 0, which is set just before each new media item loads, skips the save. Position and
            // duration are read here, before the success branch resets them to 0.
            repository.saveEpisodeProgress(
                dramaId,
                dramaTitle,
                posterUrl,
                getCurrentEpUrl(currentEpUrl),
                getCurrentEpTitle(currentEpTitle),
                "",
                getCurrentPosition(currentPosition),
                getDuration(duration)
            )
        }

        // A null result or a blank URL both take the failure branch below.
        val streamResult: StreamResult? = withContext(Dispatchers.IO) {
            PlaybackQueue.resolveStream(episode)
        }

        if (streamResult != null && streamResult.url.isNotBlank()) {
            // The queue moves only once the stream resolved. An episode that is not in the queue
            // leaves the queue position unchanged (index -1).
            val index = PlaybackQueue.episodes.value.indexOfFirst { it.url == episode.url }
            // With a queue of three episodes and a match at position 2, moveToIndex(2) is called.
            if (index != -1) {
                PlaybackQueue.moveToIndex(index)
            }
            setCurrentStreamUrl(currentStreamUrl, streamResult.url)
            setCurrentEpTitle(currentEpTitle, episode.title)
            setCurrentEpUrl(currentEpUrl, episode.url)
            // When the resolver gives no referer, the episode URL is stored as the referer
            // instead.
            setCurrentReferer(currentReferer, streamResult.referer ?: episode.url)
            setAutoNextDismissed(autoNextDismissed, false)
            setCountdownRemaining(countdownRemaining, -1)

            // Non-http URLs are local files
            val uri = if (!streamResult.url.startsWith("http://", ignoreCase = true) &&
                !streamResult.url.startsWith("https://", ignoreCase = true)
            ) {
                Uri.fromFile(File(streamResult.url))
            } else {
                Uri.parse(streamResult.url)
            }

            // HLS streams need their MIME type set explicitly
            val mediaItem = if (!streamResult.url.contains("/api/hls") && !streamResult.url.contains(".m3u8")) {
                MediaItem.fromUri(uri)
            } else {
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build()
            }

            // The error is cleared and position and duration are zeroed before the new item is
            // set. Any save check made before the player reports fresh values therefore sees
            // duration 0 and skips the save.
            setPlaybackError(playbackError, null)
            setCurrentPosition(currentPosition, 0L)
            setDuration(duration, 0L)
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.prepare()
            exoPlayer.play()
        } else {
            // On failure the previous episode's state, queue position and media item stay in
            // place, and the player stays paused.
            setBuffering(isBuffering, false)
            // The toast is shown from the scope's dispatcher, not from the IO context used for
            // resolving.
            Toast.makeText(context, "Gagal memuat video ${episode.title}", Toast.LENGTH_SHORT).show()
        }

        // Both branches reach this point. On success the buffering flag is left true here, and
        // only the failure branch clears it.
        setSwitchingEpisode(isSwitchingEpisode, false)
        setSwitchingStatusText(switchingStatusText, "")
    }
}
