package com.telriro.movindo

import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telriro.movindo.core.util.UpdateChecker
import com.telriro.movindo.stub.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Drives MainActivity against the stub like a user. */
@Config(qualifiers = "w400dp-h1600dp", shadows = [RealTimeAudioTrack::class])
abstract class AppFlow {
    @get:Rule val rule = appComposeRule()
    lateinit var stub: StubServer
    lateinit var scenario: ActivityScenario<MainActivity>
    val app get() = MovindoApp.getInstance()

    @After fun close() { TestStub.server.brokenMedia = false; if (::scenario.isInitialized) scenario.close() }

    fun has(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /** Each check also moves Robolectric's clock (which ExoPlayer runs on, and the compose clock does not move) by 10 ms. */
    fun waitFor(what: String, ms: Long = 30_000, cond: () -> Boolean) = try {
        rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); cond() }
    } catch (e: Throwable) {
        fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + n.children.flatMap { texts(it) }
        throw AssertionError("no $what; screen: " + rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }, e)
    }
    fun await(m: SemanticsMatcher, ms: Long = 30_000) = waitFor("$m", ms) { has(m) }
    fun await(text: String, ms: Long = 30_000) = await(hasText(text), ms)
    fun click(m: SemanticsMatcher) { await(m); rule.onAllNodes(m).onFirst().performClick() }
    fun click(text: String) = click(hasText(text))
    fun tap(desc: String) = click(hasContentDescription(desc))
    fun toast() = ShadowToast.getTextOfLatestToast().orEmpty()
    fun <T> db(block: suspend () -> T) = runBlocking { block() }

    /** Starts the app, does [beforeSearch] on the first screen and opens [title] from a search in the Cari tab. */
    fun open(query: String, title: String, beforeSearch: () -> Unit = {}, setup: StubServer.() -> Unit = {}) {
        stub = TestStub.use().apply { releaseTag = UpdateChecker.CURRENT_VERSION_TAG; setup() }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        beforeSearch()
        click("Cari")
        await(hasSetTextAction())
        rule.onNode(hasSetTextAction()).performTextInput(query)
        click(title)
        await("Sinopsis")
    }

    fun player(): Player? {
        var found: Player? = null
        fun find(v: View) {
            if (v is PlayerView) found = v.player
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        scenario.onActivity { find(it.window.decorView) }
        return found
    }

    fun awaitPlayer(what: String, ms: Long = 30_000, check: (Player) -> Boolean) = waitFor("player $what", ms) { player()?.let(check) == true }
    fun mediaRequests() = stub.requests.filter { it.path.startsWith("/media/") && !it.path.endsWith(".png") }
}

/**
 * Robolectric's AudioTrack counts every written frame as played at once; this one plays them in time on its clock.
 * Robolectric's also keeps session 0 for a track made without one, where a real track gets a new session; then the
 * player's own session id, when it reaches the audio sink after the track was made (the main looper ran late),
 * flushes the sink and every frame written so far is lost, so playback stalls in buffering. This one gets a session.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0.0
    private var last = -1L
    private val session by lazy {
        ReflectionHelpers.getField<Int>(track, "mSessionId").takeIf { it != 0 }
            ?: RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!.generateAudioSessionId()
    }

    @Implementation
    protected fun getAudioSessionId(): Int = session

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (last >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - last) * track.sampleRate / 1000.0
        last = now
        played = played.coerceAtMost(super.getPlaybackHeadPosition().toDouble())
        return played.toInt()
    }

    @Implementation
    override fun flush() { super.flush(); played = 0.0 }
}

@RunWith(AndroidJUnit4::class)
class DetailsJobsTest : AppFlow() {
    /** Details of a series: title, poster, server, genres, synopsis, episode list; the bookmark toggles. */
    @Test
    fun seriesDetailsAndBookmark() {
        open("Langit", "Langit Jingga")
        listOf("Langit Jingga", "L", "Server Alpha", "Romantis", "Drama", "Mulai Nonton", "Daftar Episode (3)", "Episode 1", "Episode 3",
            "Dua sahabat lama bertemu lagi di kota kecil tempat mereka tumbuh.").forEach { await(it) }
        val dao = app.database.movieDao()
        tap("Simpan")
        waitFor("bookmark") { db { dao.getBookmarkedMovieList() }.map { it.title } == listOf("Langit Jingga") }
        tap("Simpan")
        waitFor("unbookmark") { db { dao.getBookmarkedMovieList() }.isEmpty() }
    }

    /** A film without episodes offers the full-film entry; its download is stored and listed under Unduhan. */
    @Test
    fun filmEntryAndDownload() {
        open("Dune", "Dune: Part Two")
        await("Putar Film")
        assertFalse(has(hasText("Daftar Episode", substring = true)))
        click("Unduh")
        waitFor("download toast") { toast().startsWith("Mulai mengunduh") }
        click("Koleksi")
        click("Unduhan")
        await("Selesai • ketuk untuk memutar")
        assertTrue(has(hasText("Dune: Part Two")))
        assertTrue(File(db { app.repository.allDownloads.first() }.single().filePath).length() > 44)
    }

    /** When no server yields a stream, play (first episode and an episode row) shows the toast and stays on details. */
    @Test
    fun playFailureToasts() {
        open("Pengabdi", "Pengabdi Malam") { failingSites.add("lk21") }
        click("Mulai Nonton")
        waitFor("toast") { toast() == "Gagal memuat server video, coba server lain di Pengaturan." }
        click("Episode 2")
        waitFor("row toast") { toast() == "Gagal memuat server video episode ini" }
        assertTrue(has(hasText("Sinopsis")) && player() == null)
    }
}
