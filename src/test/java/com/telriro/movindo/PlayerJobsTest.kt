/*
 * Drives the app's player screen through taps, semantics actions and picture-in-picture control
 * broadcasts, then checks the media player and PlaybackQueue. The private helpers wrap the
 * recurring steps. playing waits for a ready item and checks the queue index, and seekBar jumps
 * through the slider's SetProgress action. controls makes the overlay buttons visible, pip sends a
 * control broadcast, and leaveApp reports whether leaving entered picture-in-picture. Each test is
 * one long sequence in which every step relies on the player state the previous step left, so
 * steps cannot be reordered freely.
 */
package com.telriro.movindo

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.telriro.movindo.MainActivity.Companion.CONTROL_TYPE_FORWARD
import com.telriro.movindo.MainActivity.Companion.CONTROL_TYPE_PLAY_PAUSE
import com.telriro.movindo.MainActivity.Companion.CONTROL_TYPE_REPLAY
import com.telriro.movindo.core.cast.CastManager
import com.telriro.movindo.core.player.PlaybackQueue
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlayerJobsTest : AppFlow() {
    private fun playing(id: String, index: Int) {
        // Safe calls turn a missing item into the URI string "null", so the wait keeps polling
        // until an item whose URI contains id is ready; id is also passed where the other
        // awaitPlayer calls pass a description.
        awaitPlayer(id) { it.playbackState == Player.STATE_READY && id in it.currentMediaItem?.localConfiguration?.uri.toString() }
        // Indexes are zero-based, so playing("langit-jingga-2", 1) expects the second episode of
        // the queue.
        assertEquals(index, PlaybackQueue.currentIndex.value)
    }

    /**
     * The !! throws when no player is available yet, which fails the test at that step.
     */
    private fun position() = player()!!.currentPosition

    /**
     * The slider value is given in milliseconds, so seekBar(30_000) asks for 30 s; onNode must
     * find exactly one node with SetProgress, so this works only while a single slider is on
     * screen.
     */
    private fun seekBar(ms: Long) = rule.onNode(keyIsDefined(SetProgress)).performSemanticsAction(SetProgress) { it(ms.toFloat()) }

    private fun controls() {
        // A tap at 50 % of the width and 70 % of the height of the first root brings up the
        // overlay; the tap is skipped when "Maju" is already visible.
        if (!has(hasContentDescription("Maju"))) rule.onAllNodes(isRoot()).onFirst().performTouchInput { this.click(percentOffset(0.5f, 0.7f)) }
        await(hasContentDescription("Maju"))
    }

    /**
     * setPackage limits the broadcast to the app's own package, and the control type travels in
     * EXTRA_CONTROL_TYPE.
     */
    private fun pip(type: Int) = app.sendBroadcast(
        Intent(MainActivity.ACTION_PIP_CONTROL).apply { setPackage(app.packageName); putExtra(MainActivity.EXTRA_CONTROL_TYPE, type) }
    )

    private fun leaveApp(): Boolean {
        var pip = false
        // callActivityOnUserLeaving runs the activity's user-leaving path, and the
        // picture-in-picture flag is read right after it in the same main-thread callback.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it); pip = it.isInPictureInPictureMode }
        return pip
    }

    /** An episode row plays with the referer; seek bar (also a held drag) and buttons; progress is saved while playing and on leaving, shown in details and resumed. */
    @Test
    fun episodeProgressSavedShownAndResumed() {
        open("Langit", "Langit Jingga")
        click("Episode 2")
        playing("langit-jingga-2", 1)
        // Opening one episode fills the queue with all three episodes of the series.
        assertEquals(3, PlaybackQueue.episodes.value.size)
        // The last media request must carry a Referer under the stub's base URL.
        assertTrue(mediaRequests().last().headers["Referer"].orEmpty().startsWith(stub.baseUrl))
        // This is a lambda, so every waitFor poll reads the stored progress for the episode page
        // afresh.
        val progress = { db { app.repository.getEpisodeProgress("${stub.baseUrl}/idlix/episode/langit-jingga-episode-2/") } }
        // Moves the Compose clock 6 s forward during playback before waiting for the first saved
        // row.
        rule.mainClock.advanceTimeBy(6_000)
        waitFor("progress saved while playing") { progress() != null }
        controls()
        tap("Jeda")
        awaitPlayer("paused") { !it.playWhenReady }
        // Dragged to about 0.43 of the bar (of 90 s) and held past the 500 ms position poll.
        val slider = rule.onNode(keyIsDefined(SetProgress))
        // The drag starts at width/9 ≈ 0.111 and eight moves of width/25 add 0.32, ending near
        // 0.431 of the width; 0.431 × 90 s ≈ 38.8 s, and the 30–50 s window below leaves slack
        // around it.
        slider.performTouchInput { down(centerLeft + Offset(width / 9f, 0f)); repeat(8) { moveBy(Offset(width / 25f, 0f)) } }
        // The pointer stays down for 1.5 s of test time, three poll periods, before up() releases
        // it.
        rule.mainClock.advanceTimeBy(1_500)
        slider.performTouchInput { up() }
        awaitPlayer("held seek bar drag") { it.currentPosition in 30_000L..50_000L }
        seekBar(30_000)
        tap("Maju")
        repeat(2) { tap("Mundur") }
        // Worked trace: the seek bar sets 30 s, "Maju" moves to 40 s, and two taps on "Mundur"
        // bring it to 20 s, so each button moves 10 s.
        awaitPlayer("seek bar and buttons") { it.currentPosition == 20_000L }
        tap("Kembali")
        // Playback is paused at 20 s, so the row saved on leaving must hold exactly 20_000.
        waitFor("progress saved on leaving") { progress()?.positionMs == 20_000L }
        // The fraction the details bar should show is positionMs / durationMs, for example 20_000
        // / 90_000 ≈ 0.222 for a 90 s episode.
        val watched = progress()!!.let { it.positionMs.toFloat() / it.durationMs }
        waitFor("watched progress in details") {
            // Any progress bar within 0.001 of that fraction passes, so other bars on the screen
            // do not matter.
            rule.onAllNodes(keyIsDefined(ProgressBarRangeInfo)).fetchSemanticsNodes()
                .any { abs(it.config[ProgressBarRangeInfo].current - watched) < 0.001f }
        }
        click("Episode 2")
        // Reopening the same episode must start at the saved 20 s or later.
        awaitPlayer("resume") { it.playbackState == Player.STATE_READY && it.currentPosition >= 20_000 }
    }

    /** PiP controls reach the player; the countdown near the end and auto-next (also after a switch); next/previous/playlist move the queue; leaving enters PiP only in the player. */
    @Test
    fun pipQueueAndAutoNext() {
        open("Langit", "Langit Jingga")
        // Leaving from the details screen must not enter picture-in-picture; the last line checks
        // the opposite from inside the player.
        assertFalse(leaveApp())
        click("Mulai Nonton")
        playing("langit-jingga-1", 0)
        // PLAY_PAUSE toggles: pause, play, then pause again, and each state is confirmed before
        // the next broadcast.
        pip(CONTROL_TYPE_PLAY_PAUSE)
        awaitPlayer("pip pause") { !it.playWhenReady }
        pip(CONTROL_TYPE_PLAY_PAUSE)
        awaitPlayer("pip play") { it.isPlaying }
        pip(CONTROL_TYPE_PLAY_PAUSE)
        awaitPlayer("pip pause") { !it.playWhenReady }
        controls()
        // Paused at 30 s; the forward and replay broadcasts then move 10 s each way, 30 → 40 → 30.
        seekBar(30_000)
        pip(CONTROL_TYPE_FORWARD)
        awaitPlayer("pip forward") { it.currentPosition == 40_000L }
        pip(CONTROL_TYPE_REPLAY)
        awaitPlayer("pip replay") { it.currentPosition == 30_000L }
        // Seeking to ten seconds before the end brings up the countdown to the next episode.
        seekBar(player()!!.duration - 10_000)
        await(hasText("Episode berikutnya dalam", substring = true))
        // Forward from duration − 10 s reaches the end, the toggle resumes playback, and the queue
        // must move on to episode 2 at index 1.
        pip(CONTROL_TYPE_FORWARD)
        pip(CONTROL_TYPE_PLAY_PAUSE)
        playing("langit-jingga-2", 1)
        controls()
        tap("Episode sebelumnya")
        playing("langit-jingga-1", 0)
        controls()
        tap("Episode berikutnya")
        playing("langit-jingga-2", 1)
        controls()
        // Five seconds before the end, a 10 s forward passes the end again, this time after
        // switching episodes, so the queue moves to episode 3 at index 2.
        seekBar(player()!!.duration - 5_000)
        pip(CONTROL_TYPE_FORWARD)
        playing("langit-jingga-3", 2)
        controls()
        // Picking "Episode 1" from the playlist jumps back to index 0.
        tap("Daftar episode")
        click("Episode 1")
        playing("langit-jingga-1", 0)
        // Inside the player, leaving the app enters picture-in-picture.
        assertTrue(leaveApp())
    }

    /** Controls act on the player (first episode of a film): reload/retry after an error, the default speed from the settings, play/pause, speed reset, resize, lock, cast. */
    @Test
    fun controlsErrorRetryAndCast() {
        // Starts without a cast session, so the later cast steps begin from a disconnected state.
        CastManager.disconnect()
        // Sets the default playback speed to 1.5x through the menu and settings; open receives it
        // together with a block that sets brokenMedia, so the first load fails.
        val pickDefaultSpeed = {
            tap("Menu")
            click("Pengaturan")
            click("Kecepatan Putar Bawaan")
            click("1.5x")
            tap("Kembali")
        }
        open("Dune", "Dune: Part Two", pickDefaultSpeed) { brokenMedia = true }
        click("Putar Film")
        // With broken media, the error view offers "Muat ulang".
        await("Muat ulang")
        // A film's queue holds only its single full-movie entry.
        assertEquals(listOf("Putar Film Penuh (Full Movie)"), PlaybackQueue.episodes.value.map { it.title })
        // Comparing the request count before and after proves the reload reached the server; since
        // the media is still broken, the next error offers "Coba lagi".
        val before = mediaRequests().size
        click("Muat ulang")
        waitFor("reload request") { mediaRequests().size > before }
        await("Coba lagi")
        // The media is served again only from this point, so the retry must play.
        stub.brokenMedia = false
        click("Coba lagi")
        playing("dune-part-two", 0)
        // The default speed chosen in the settings applies to the new playback.
        assertEquals(1.5f, player()!!.playbackParameters.speed)
        controls()
        tap("Jeda")
        awaitPlayer("paused") { !it.playWhenReady }
        tap("Putar")
        awaitPlayer("playing") { it.isPlaying }
        controls()
        tap("Jeda")
        // The reset goes back to the 1.5x default from the settings, so the speed stays 1.5.
        click("1.5x")
        click("Reset ke 1.5x")
        awaitPlayer("speed") { it.playbackParameters.speed == 1.5f }
        // Pressing "Fit" switches the resize mode, and the button then reads "Zoom".
        click("Fit")
        await("Zoom")
        // Walks the view tree depth-first from the decor view to the first PlayerView and checks
        // that its resize mode is zoom.
        scenario.onActivity { a ->
            fun find(v: android.view.View): PlayerView? = v as? PlayerView
                ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, find(a.window.decorView)!!.resizeMode)
        }
        // Locking hides the control buttons until "Buka kunci" is tapped.
        tap("Kunci")
        await(hasContentDescription("Buka kunci"))
        assertFalse(has(hasContentDescription("Maju")))
        tap("Buka kunci")
        tap("Maju")
        // The cast media must match the local item's URI and the local position within the same
        // poll.
        tap("Cast")
        click("Smart TV Ruang Tamu")
        val url = player()!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        waitFor("cast media") { CastManager.loadedMedia.value?.let { it.url == url && it.positionMs == position() } == true }
        await("Ditayangkan di Smart TV Ruang Tamu")
        // Disconnecting ends the cast session, and local playback must be set to play again.
        click("Putus")
        assertFalse(CastManager.isConnected.value)
        awaitPlayer("local playback resumed") { it.playWhenReady }
    }

    /** A film whose only live embed is the putarin player plays its HLS playlist, also when reloaded after an error. */
    @Test
    fun hlsStreamFromPutarinEmbed() {
        // The only embed for this film is the putarin player, and brokenMedia makes the first load
        // fail.
        open("Warung", "Warung Tengah Malam") { brokenMedia = true }
        click("Putar Film")
        await("Muat ulang")
        // The media is fixed before the reload, so the reload itself must play.
        stub.brokenMedia = false
        val before = mediaRequests().size
        click("Muat ulang")
        waitFor("reload request") { mediaRequests().size > before }
        // The item must be typed as an M3U8 playlist with a 10 s duration.
        awaitPlayer("hls playlist") { it.currentMediaItem?.localConfiguration?.mimeType == MimeTypes.APPLICATION_M3U8 && it.duration == 10_000L }
        // A request for this title's .m4s segment shows that the player went past the playlist
        // itself.
        waitFor("segment request") { mediaRequests().any { it.path.endsWith("warung-tengah-malam-1-0.m4s") } }
        awaitPlayer("hls playing") { it.playbackState == Player.STATE_READY && it.isPlaying && it.currentPosition > 0 }
    }
}
