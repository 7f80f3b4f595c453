/*
 * Robolectric tests that exercise the data side through the app singleton: bookmarks, episode
 * progress and history, downloads, and settings persistence. All tests share that singleton's
 * repository, database and download manager. Each test therefore either undoes its own changes or
 * compares only what it added, such as the scrobble count. The `await` helper polls by idling the
 * main looper, so work posted to the main thread runs between checks. Downloads are served by the
 * test stub, or by a local slow HTTP server when a download must still be running.
 */
package com.telriro.movindo

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telriro.movindo.core.data.local.SettingsManager
import com.telriro.movindo.core.data.local.entity.DownloadEntity
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.core.tracking.SyncManager
import com.telriro.movindo.ui.screens.details.DetailsViewModel
import com.telriro.movindo.ui.screens.settings.SettingsViewModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DataJobsTest {
    /**
     * These are getters rather than stored values, so each access reads the current app instance.
     */
    private val app get() = MovindoApp.getInstance()
    private val repo get() = app.repository
    private val movie = Movie("Langit Jingga", "idlix/series/langit-jingga/", "poster.png", id = "idlix-langit-jingga")

    /**
     * Polls up to 500 times. Each round idles the main looper before testing `cond`, then sleeps
     * 20 ms, which gives about 10 s of sleeping before the assertion fails.
     */
    private fun await(cond: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    /** Bookmark toggles on and off, a new DetailsViewModel sees it, and the bookmarks flow lists it. */
    @Test
    fun bookmarkTogglesAndSurvivesViewModelRestart() {
        // The first view model stores the bookmark.
        val first = DetailsViewModel().apply { setMovieInfo(movie) }
        first.toggleBookmark(movie)
        await { first.isBookmarked.value }
        // This view model is created after the bookmark was stored, so it can only learn the state
        // from storage.
        val second = DetailsViewModel().apply { setMovieInfo(movie) }
        await { second.isBookmarked.value }
        assertEquals(listOf(movie.title), runBlocking { repo.bookmarkedMovies.first() }.map { it.title })
        second.toggleBookmark(movie)
        // Both view models must see the removal. That means each one follows stored state rather
        // than keeping its own flag.
        await { !second.isBookmarked.value && !first.isBookmarked.value }
        assertEquals(emptyList<Movie>(), runBlocking { repo.bookmarkedMovies.first() })
    }

    /** Progress: one row per stream, blanks filled from stored data, 85% rule, history order, delete/clear, scrobble. */
    @Test
    fun progressRowsHistoryAndScrobble() = runBlocking {
        // Other tests may already have added scrobbles, so only entries after this count are
        // compared.
        val scrobbled = SyncManager.scrobbles.size
        // Advances the main looper's clock by one second between saves. This separates their times
        // and fixes the history order checked below.
        val tick = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        // The movie is bookmarked first, so the blank title and poster in the next save can be
        // filled from the stored movie.
        repo.toggleBookmark(movie)
        // A position of 84,000 of 100,000 is 84%, below the 85% mark, so this row is not
        // completed.
        repo.saveEpisodeProgress(movie.id, "", "", "s/a", "Ep 1", "", 84_000, 100_000)
        var a = repo.getStreamProgress("s/a")!!
        assertEquals(listOf(movie.title, movie.posterUrl, movie.id, false), listOf(a.dramaTitle, a.dramaPosterUrl, a.dramaId, a.isCompleted))
        tick()
        // Duration 0 leaves the row not completed, even with a large position.
        repo.saveEpisodeProgress("", "Film B", "", "s/b", "Ep 2", "", 99_000, 0)
        assertFalse(repo.getStreamProgress("s/b")!!.isCompleted)
        tick()
        // 85,000 of 100,000 reaches 85%, so the row is now completed. All fields passed are blank,
        // and the asserts expect title, poster and id kept from the existing row.
        repo.saveEpisodeProgress("", "", "", "s/a", "Ep 1", "", 85_000, 100_000)
        a = repo.getStreamProgress("s/a")!!
        assertEquals(listOf(movie.title, movie.posterUrl, movie.id, true), listOf(a.dramaTitle, a.dramaPosterUrl, a.dramaId, a.isCompleted))
        // Exactly one new scrobble is expected, from `s/a` reaching completion, in the form
        // title|Movie|episode.
        assertEquals(listOf("${movie.title}|Movie|Ep 1"), SyncManager.scrobbles.drop(scrobbled))
        // History is newest first: `s/a` was saved last, after two ticks.
        assertEquals(listOf("s/a", "s/b"), repo.recentHistory.first().map { it.streamUrl })
        repo.deleteHistory("s/a")
        assertEquals(listOf("s/b"), repo.recentHistory.first().map { it.streamUrl })
        repo.clearHistory()
        assertEquals(0, repo.recentHistory.first().size)
    }

    /** A stub media download ends done with the served bytes; a failing URL ends failed; delete removes file and row. */
    @Test
    fun downloadStoresServedBytesFailsAndDeletes() {
        val stub = TestStub.use()
        val dao = app.database.downloadDao()
        // Enqueues, then polls until the row's status is anything other than "downloading". A row
        // that is not yet present counts as not finished. The row read on the last poll is
        // returned.
        fun download(url: String): DownloadEntity {
            val id = app.downloadManager.enqueueDownload("idlix-dune", "Dune", "", "Film", "ep", url, "")
            var row: DownloadEntity? = null
            await { runBlocking { dao.getDownloadById(id) }.also { row = it }?.status?.let { it != "downloading" } == true }
            return row!!
        }
        val url = "${stub.baseUrl}/media/idlix-dune-part-two-1-720.mp4"
        val done = download(url)
        // A finished download must be at status "done" with progress 100, and its file must match
        // the bytes fetched directly from the same URL.
        assertEquals("done" to 100, done.status to done.progress)
        assertArrayEquals(URL(url).readBytes(), File(done.filePath).readBytes())
        val failed = download("${stub.baseUrl}/media/missing.bin")
        // A failed download keeps an empty file path.
        assertEquals("failed" to "", failed.status to failed.filePath)
        runBlocking { repo.deleteDownload(done.id, done.filePath) }
        assertFalse(File(done.filePath).exists())
        assertNull(runBlocking { dao.getDownloadById(done.id) })
    }

    /** Deleting a download that is still running stops it: no row, and no file left once it would have ended. */
    @Test
    fun deletingRunningDownloadStopsIt() {
        // Listens on a free loopback port and declares 409,600 bytes (100 × 4096). It writes one
        // chunk every 20 ms, so a full body takes at least 2 s. `runCatching` absorbs write errors
        // once the client goes away.
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                ex.sendResponseHeaders(200, 100L * 4096)
                runCatching { ex.responseBody.use { out -> repeat(100) { out.write(ByteArray(4096)); out.flush(); Thread.sleep(20) } } }
            }
            // A cached pool runs each exchange on its own thread, so a slow response does not hold
            // up the server.
            executor = Executors.newCachedThreadPool()
            start()
        }
        val dir = File(app.filesDir, "downloads")
        val id = app.downloadManager.enqueueDownload("idlix-dune", "Dune", "", "Film", "ep", "http://127.0.0.1:${slow.address.port}/dune.mp4", "")
        // Waits for progress above 0, so the delete below hits a download that is already
        // transferring.
        await { runBlocking { app.database.downloadDao().getDownloadById(id) }?.progress?.let { it > 0 } == true }
        runBlocking { repo.deleteDownload(id) }
        // Waits longer than the roughly 2 s the full body needs. A download that kept running
        // would have finished and left its file by then.
        Thread.sleep(2_500)
        slow.stop(0)
        assertNull(runBlocking { app.database.downloadDao().getDownloadById(id) })
        // `list()` returns null when the folder does not exist, which counts as no leftover file.
        assertEquals(emptyList<String>(), dir.list().orEmpty().filter { it.startsWith(id) })
    }

    /** Settings set from the settings screen survive a new SettingsManager on the same preferences. */
    @Test
    fun settingsSurviveNewSettingsManager() {
        // Every setting except the server URL goes through the settings screen's view model.
        SettingsViewModel().apply {
            setAppTheme("amoled"); setDefaultProvider("lk21"); setDohProvider("google"); setDefaultResizeMode(2)
            setDefaultPlaybackSpeed(1.5f); setSeekInterval(30); setGestureControls(false); setKeepScreenAwake(false)
        }
        app.settingsManager.setServerUrl("http://127.0.0.1:9")
        // A fresh manager over the same preferences must report every value, compared through each
        // flow's current value.
        val s = SettingsManager(app)
        assertEquals(
            listOf("amoled", "lk21", "google", 2, 1.5f, 30, false, false, "http://127.0.0.1:9"),
            listOf(s.appTheme, s.defaultProvider, s.dohProvider, s.defaultResizeMode, s.defaultPlaybackSpeed,
                s.seekIntervalSeconds, s.isGestureControlsEnabled, s.isKeepScreenAwake, s.serverUrl).map { it.value }
        )
    }
}
