/*
 * Draws the on-screen controls layered over a video player: a top bar, a lock toggle, centre
 * transport buttons and a bottom seek bar. Every piece of state comes in through the constructor
 * as Compose state holders or an ExoPlayer owned by the caller. The overlay reads those holders to
 * draw itself, and its taps write back into them or call the player directly. Episode changes all
 * go through switchEpisode with the same long argument list, differing only in the target episode.
 * Locking hides the centre buttons and the bottom bar but leaves the top row and the lock button
 * on screen.
 */
package com.telriro.movindo.ui.screens.player

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Replay5
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.telriro.movindo.core.data.repository.MovieRepository
import com.telriro.movindo.core.model.Episode
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; every mutable value lives in the holders passed in, so the caller and
 * this overlay see the same values and each recomposes when they change. resizeModes must not be
 * empty, and resizeLabels must have an entry for each of its indices, because resizeModeIndex is
 * used to index both lists. hasPrevEp and hasNextEp are plain Booleans, separate from prevEp and
 * nextEp, so the caller decides which skip buttons appear.
 */
internal class PlayerControlsOverlay(
    private val onBackClick: () -> Unit,
    private val onEnterPip: () -> Unit,
    private val context: Context,
    private val resizeModes: List<Int>,
    private val currentEpTitle: MutableState<String>,
    private val queueEpisodes: State<List<Episode>>,
    private val showPlaylistSheet: MutableState<Boolean>,
    private val showCastDialog: MutableState<Boolean>,
    private val isCasting: State<Boolean>,
    private val resizeModeIndex: MutableIntState,
    private val playerViewRef: MutableState<PlayerView?>,
    private val resizeLabels: List<String>,
    private val showSpeedMenu: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val playbackSpeed: MutableFloatState,
    private val isLocked: MutableState<Boolean>,
    private val hasPrevEp: Boolean,
    private val prevEp: Episode?,
    private val scope: CoroutineScope,
    private val currentEpUrl: MutableState<String>,
    private val repository: MovieRepository,
    private val dramaId: String,
    private val dramaTitle: String,
    private val posterUrl: String,
    private val currentStreamUrl: MutableState<String>,
    private val currentReferer: MutableState<String>,
    private val hasNextEp: Boolean,
    private val nextEp: Episode?,
    private val isSwitchingEpisode: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val switchingStatusText: MutableState<String>,
    private val duration: MutableLongState,
    private val currentPosition: MutableLongState,
    private val autoNextDismissed: MutableState<Boolean>,
    private val countdownRemaining: MutableIntState,
    private val playbackError: MutableState<String>,
    private val seekStepMs: Long,
    private val isPlaying: MutableState<Boolean>
) {
    // Calling the instance like a function composes the whole overlay; the animatedVisibilityScope
    // parameter is not read anywhere in this body.
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Children of this Box are drawn in declaration order, so each gradient is placed before
        // the controls it sits behind and the later controls are drawn on top.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // A 100dp band fading from 85% black to transparent behind the top row, so the white
            // icons and title stay readable over bright video.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp)
                    .align(Alignment.TopCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent)
                        )
                    )
            )
            // Stays visible even when the screen is locked, because it sits outside both isLocked
            // checks below.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopStart)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Hands back navigation to the caller's callback unchanged.
                IconButton(
                    onClick = onBackClick,
                    content = {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Kembali",
                            tint = Color.White
                        )
                    }
                )
                // weight(1f) lets the title take whatever width the buttons leave, which pushes
                // every following button to the right edge; maxLines = 1 keeps a long title from
                // growing the bar.
                Text(
                    text = currentEpTitle.value,
                    modifier = Modifier
                        .weight(1.0f)
                        .padding(horizontal = 8.dp),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                // The playlist button only appears once the queue has at least one episode;
                // tapping it only raises the flag, and the sheet is shown by whoever observes
                // showPlaylistSheet.
                if (queueEpisodes.value.isNotEmpty()) {
                    IconButton(
                        onClick = {
                            showPlaylistSheet.value = true
                        },
                        content = {
                            Icon(
                                imageVector = Icons.Default.List,
                                contentDescription = "Daftar Episode",
                                tint = Color.White
                            )
                        }
                    )
                }
                // Only sets showCastDialog; the icon switches to the theme's primary colour and an
                // "end cast" description while isCasting is true.
                IconButton(
                    onClick = {
                        showCastDialog.value = true
                    },
                    content = {
                        val tint = if (isCasting.value) MaterialTheme.colorScheme.primary else Color.White
                        Icon(
                            imageVector = Icons.Default.Cast,
                            contentDescription = if (isCasting.value) "Akhiri Cast" else "Cast ke TV",
                            tint = tint
                        )
                    }
                )
                // The version check runs at tap time, so the button is always drawn and older
                // devices get a short Toast instead of the callback.
                IconButton(
                    onClick = {
                        // Picture-in-Picture is only available from Android 8.0 (API 26)
                        if (Build.VERSION.SDK_INT >= 26) {
                            onEnterPip()
                        } else {
                            Toast.makeText(context, "Picture-in-Picture membutuhkan Android 8.0+", Toast.LENGTH_SHORT).show()
                        }
                    },
                    content = {
                        Icon(
                            imageVector = Icons.Default.PictureInPicture,
                            contentDescription = "Picture-in-Picture",
                            tint = Color.White
                        )
                    }
                )
                // Each tap advances the index with wrap-around, e.g. with three modes an index of
                // 2 becomes (2 + 1) % 3 = 0. The label shown on the button is read from
                // resizeLabels at that same index.
                IconButton(
                    onClick = {
                        // Cycle to the next resize mode and apply it to the player view
                        resizeModeIndex.intValue = (resizeModeIndex.intValue + 1) % resizeModes.size
                        val view = playerViewRef.value
                        if (view != null) {
                            // The new mode is only pushed to the view when playerViewRef holds
                            // one; the index still advances when it is null.
                            view.resizeMode = resizeModes[resizeModeIndex.intValue]
                        }
                    },
                    content = {
                        Text(
                            text = resizeLabels[resizeModeIndex.intValue],
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                )
                // The Box wraps the button and its menu together so the DropdownMenu is anchored
                // to the speed button.
                Box {
                    IconButton(
                        onClick = {
                            showSpeedMenu.value = true
                        },
                        content = {
                            Icon(
                                imageVector = Icons.Default.Speed,
                                contentDescription = "Kecepatan",
                                tint = Color.White
                            )
                        }
                    )
                    // Open and closed is driven entirely by showSpeedMenu: the button sets it
                    // true, and a dismiss such as an outside tap sets it false. SpeedMenuItems
                    // receives the player, the speed holder and this flag.
                    DropdownMenu(
                        expanded = showSpeedMenu.value,
                        onDismissRequest = {
                            showSpeedMenu.value = false
                        },
                        content = {
                            SpeedMenuItems(exoPlayer, playbackSpeed, showSpeedMenu)
                        }
                    )
                }
            }

            // Flips isLocked and shows a closed or open lock to match. It is drawn outside the
            // isLocked checks so the screen can be unlocked again.
            IconButton(
                onClick = {
                    isLocked.value = !isLocked.value
                },
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 16.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape),
                content = {
                    Icon(
                        imageVector = if (isLocked.value) Icons.Default.Lock else Icons.Default.LockOpen,
                        contentDescription = "Kunci Layar",
                        tint = Color.White
                    )
                }
            )
            // While locked, this centre row and the bottom bar are not composed at all, so their
            // taps cannot fire.
            if (!isLocked.value) {
                // Buttons run left to right as previous episode, rewind, play or pause, forward,
                // next episode, spaced 20dp apart. For forward, at 95000 ms with a 10000 ms step
                // and a 100000 ms duration the target is capped to 100000. While the duration is
                // still C.TIME_UNSET, the cap is Long.MAX_VALUE, so there is no limit.
                Row(
                    modifier = Modifier
                        .align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // prevEp is copied to a local and null-checked inside the click, so when
                    // hasPrevEp is true but prevEp is null the button is drawn and a tap does
                    // nothing.
                    if (hasPrevEp) {
                        val episode = prevEp
                        IconButton(
                            onClick = {
                                if (episode != null) {
                                    // Passes the shared player, repository, scope and every
                                    // related state holder together with the chosen episode, so
                                    // switchEpisode can update title, URLs, position, duration and
                                    // buffering state in one place.
                                    switchEpisode(
                                        scope, exoPlayer, repository, dramaId, dramaTitle, posterUrl, context,
                                        isSwitchingEpisode, isBuffering, switchingStatusText, currentEpUrl,
                                        duration, currentEpTitle, currentPosition, currentStreamUrl,
                                        currentReferer, autoNextDismissed, countdownRemaining,
                                        playbackError, episode
                                    )
                                }
                            },
                            modifier = Modifier
                                .size(44.dp)
                                .background(Color.Black.copy(alpha = 0.45f), CircleShape),
                            content = {
                                Icon(
                                    imageVector = Icons.Default.SkipPrevious,
                                    contentDescription = "Episode Sebelumnya",
                                    tint = Color.White
                                )
                            }
                        )
                    }
                    // Rewinds by seekStepMs but never below zero, e.g. from 3000 ms with a 10000
                    // ms step, 3000 - 10000 = -7000 is raised to 0. The icon uses integer
                    // division: 5000 ms gives 5 and the Replay5 icon, while any other value such
                    // as 10000 or 7500 gives Replay10.
                    IconButton(
                        onClick = {
                            exoPlayer.seekTo((exoPlayer.currentPosition - seekStepMs).coerceAtLeast(0L))
                        },
                        modifier = Modifier
                            .size(48.dp)
                            .background(Color.Black.copy(alpha = 0.45f), CircleShape),
                        content = {
                            Icon(
                                imageVector = if (seekStepMs / 1000L == 5L) Icons.Default.Replay5 else Icons.Default.Replay10,
                                contentDescription = "Mundur ${seekStepMs / 1000L} detik",
                                tint = Color.White
                            )
                        }
                    )
                    // The toggle reads exoPlayer.playWhenReady from the player itself, so a tap
                    // while buffering pauses. The icon, however, follows the isPlaying state.
                    IconButton(
                        onClick = {
                            if (exoPlayer.playWhenReady) exoPlayer.pause() else exoPlayer.play()
                        },
                        modifier = Modifier
                            .size(64.dp)
                            .background(MaterialTheme.colorScheme.primary, CircleShape),
                        content = {
                            Icon(
                                imageVector = if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = if (isPlaying.value) "Jeda" else "Putar",
                                tint = Color.White,
                                modifier = Modifier
                                    .size(36.dp)
                            )
                        }
                    )
                    // A forward seek is capped at the player's reported duration, once it is known,
                    // rather than going past the end.
                    IconButton(
                        onClick = {
                            exoPlayer.seekTo(
                                (exoPlayer.currentPosition + seekStepMs).coerceAtMost(exoPlayer.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE)
                            )
                        },
                        modifier = Modifier
                            .size(48.dp)
                            .background(Color.Black.copy(alpha = 0.45f), CircleShape),
                        content = {
                            Icon(
                                imageVector = Icons.Default.Forward10,
                                contentDescription = "Maju",
                                tint = Color.White
                            )
                        }
                    )
                    // Works like the previous-episode button: drawn when hasNextEp is true, and a
                    // null nextEp makes the tap a no-op.
                    if (hasNextEp) {
                        val episode = nextEp
                        IconButton(
                            onClick = {
                                if (episode != null) {
                                    switchEpisode(
                                        scope, exoPlayer, repository, dramaId, dramaTitle, posterUrl, context,
                                        isSwitchingEpisode, isBuffering, switchingStatusText, currentEpUrl,
                                        duration, currentEpTitle, currentPosition, currentStreamUrl,
                                        currentReferer, autoNextDismissed, countdownRemaining,
                                        playbackError, episode
                                    )
                                }
                            },
                            modifier = Modifier
                                .size(44.dp)
                                .background(Color.Black.copy(alpha = 0.45f), CircleShape),
                            content = {
                                Icon(
                                    imageVector = Icons.Default.SkipNext,
                                    contentDescription = "Episode Berikutnya",
                                    tint = Color.White
                                )
                            }
                        )
                    }
                }
            }
            // The same lock check is repeated here because the bottom band is a separate child of
            // the root Box and is aligned independently of the centre row.
            if (!isLocked.value) {
                // A 130dp gradient, reversed from the top one, darkening towards the bottom edge
                // behind the times and slider.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(130.dp)
                        .align(Alignment.BottomCenter)
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))
                            )
                        )
                )
                // Stacks the optional next-episode chip, the time labels and the slider from top
                // to bottom, anchored to the bottom edge.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Both conditions are needed: the chip only appears when the caller allows a
                    // next episode and one is actually available to pass to switchEpisode.
                    if (hasNextEp && nextEp != null) {
                        Row(
                            modifier = Modifier.padding(bottom = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // selected stays false, so the chip acts as a plain button styled with
                            // a faint primary-coloured container rather than as a toggle.
                            FilterChip(
                                selected = false,
                                onClick = {
                                    switchEpisode(
                                        scope, exoPlayer, repository, dramaId, dramaTitle, posterUrl, context,
                                        isSwitchingEpisode, isBuffering, switchingStatusText, currentEpUrl,
                                        duration, currentEpTitle, currentPosition, currentStreamUrl,
                                        currentReferer, autoNextDismissed, countdownRemaining,
                                        playbackError, nextEp
                                    )
                                },
                                label = {
                                    Text(
                                        text = "Episode Berikutnya ⏭"
                                    )
                                },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f),
                                    labelColor = MaterialTheme.colorScheme.primary
                                )
                            )
                        }
                    }
                    // SpaceBetween pushes the elapsed time to the left edge and the total duration
                    // to the right.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows the currentPosition holder, which the slider below also writes, so
                        // the label follows a drag at once.
                        Text(
                            text = formatTime(currentPosition.longValue),
                            color = Color.White,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium
                        )
                        // Drawn at 70% white so the total reads as secondary to the elapsed time.
                        Text(
                            text = formatTime(duration.longValue),
                            color = Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Fraction of the episode played, clamped to 0..1; e.g. 30000 ms of 120000 ms
                    // gives 0.25. A duration of zero or less, as before it is known, gives 0 and
                    // avoids dividing by zero.
                    val progress = if (duration.longValue > 0L)
                        (currentPosition.longValue.toFloat() / duration.longValue)
                            .coerceIn(0.0f, 1.0f)
                    else
                        0.0f
                    // The slider works in 0..1 fractions and converts back to milliseconds on
                    // every drag step, seeking as it moves rather than waiting for release.
                    Slider(
                        value = progress,
                        onValueChange = { fraction ->
                            if (duration.longValue > 0L) {
                                // e.g. a fraction of 0.5 on a 120000 ms episode gives 60000 ms;
                                // toLong truncates any fractional millisecond.
                                val newPos = (fraction * duration.longValue).toLong()
                                // Writing the holder first moves the thumb and the elapsed label
                                // right away, without waiting for another part of the app to
                                // update the position from the player.
                                currentPosition.longValue = newPos
                                // Drags are ignored while the duration is not positive, since
                                // there is no length to scale the fraction against.
                                exoPlayer.seekTo(newPos)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth(),
                        colors = SliderDefaults.colors(
                            thumbColor = MaterialTheme.colorScheme.primary,
                            activeTrackColor = MaterialTheme.colorScheme.primary,
                            inactiveTrackColor = Color.White.copy(alpha = 0.3f)
                        )
                    )
                }
            }
        }
    }
}
