package com.telriro.movindo.ui.screens.player

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.telriro.movindo.MainActivity
import java.util.Locale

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
    val lifecycleObserver = LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                val isInPip = activity?.isInPictureInPictureMode == true
                // Pauses here only when the lock is off and no picture-in-picture entry is in
                // progress, so a video heading into picture-in-picture keeps playing through the
                // transition.
                if (isPip && player.isPlaying && !isInPip && !isLocked) {
                    if (!MainActivity.isEnteringPip()) {
                        player.pause()
                    }
                }
            }
            // Ignores the lock and the pending-entry check, so a stop outside picture-in-picture
            // always pauses.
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
    val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            if (isPip && player.isPlaying) {
                player.pause()
            }
        }
    }
    // Screen-off broadcasts reach only receivers registered at runtime, so this one lives only as
    // long as the effect.
    context.registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
    // Removing the observer and receiver on dispose prevents duplicate pauses and a leaked
    // receiver if the effect runs again.
    return scope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        context.unregisterReceiver(screenOffReceiver)
    }
}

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
        // resizeMode.intValue must be a valid index into resizeModes, or this throws.
        setResizeMode(resizeModes[resizeMode.intValue])
        setKeepScreenOn(keepScreenOn)
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setPlayerViewState(playerViewRef, this)
    }
}

private fun updateResizeMode(resizeModes: List<Int>, resizeMode: MutableIntState, view: PlayerView): Unit {
    view.setResizeMode(resizeModes[resizeMode.intValue])
}

// Formats a position as HH:MM:SS, or MM:SS when under an hour; negative values count as zero.
private fun formatTime(millis: Long): String {
    // Integer division truncates, so 999 ms shows 00:00. For example, 3,725,000 ms gives 3725 s,
    // shown as 01:02:05.
    val totalSeconds = (millis / 1000).coerceAtLeast(0L)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0L) {
        String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
    }
}
