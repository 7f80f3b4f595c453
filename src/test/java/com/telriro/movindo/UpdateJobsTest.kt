/*
 * Tests the release check at launch and the background movie update worker. Launch tests start
 * MainActivity against the shared stub server and look for the update dialog or for the started
 * download intent. Worker tests call doWork directly and read posted notifications from the shadow
 * NotificationManager, while the worker's seen list lives in shared preferences. TestStub.use()
 * resets the stub between tests, and the test that swaps the "idlix" provider restores it
 * afterwards.
 */
package com.telriro.movindo

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.telriro.movindo.core.data.local.SettingsManager
import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.core.model.MovieCategoryGroup
import com.telriro.movindo.core.model.StreamCandidate
import com.telriro.movindo.core.notification.MovieUpdateWorker
import com.telriro.movindo.core.provider.BaseProvider
import com.telriro.movindo.core.provider.ProviderRegistry
import com.telriro.movindo.core.util.UpdateChecker
import com.telriro.movindo.stub.StubServer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * These are getters, so each read is fresh. titles lists every notification posted so far in
     * the test, not just those from the last run.
     */
    private val app get() = MovindoApp.getInstance()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val titles get() = notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    /**
     * The worker is built directly and doWork is called synchronously, so WorkManager scheduling
     * is bypassed.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<MovieUpdateWorker>(app).build().doWork() }

    /**
     * This stores the titles as a quoted array, so seen("A", "B") writes ["A","B"]. commit()
     * writes before returning, so the next worker run reads the list.
     */
    private fun seen(vararg titles: String) = app.getSharedPreferences("movindo_movie_update_prefs", 0).edit()
        .putString("seen_movie_titles", titles.joinToString(",", "[", "]") { "\"$it\"" }).commit()

    private fun notifyNewDramaOff() {
        app.getSharedPreferences("movindo_settings", 0).edit().putBoolean("notify_new_drama", false).commit()
        // The new preference value is written first. Then the backing field of the app's lazy
        // settingsManager is replaced, so the app uses a SettingsManager created after that write.
        MovindoApp::class.java.getDeclaredField("settingsManager\$delegate").apply { isAccessible = true }
            .set(app, lazyOf(SettingsManager(app)))
    }

    /** A newer release at start opens the update dialog; its download button opens the download URL. */
    @Test
    fun newerReleaseOpensDialogAndDownload() {
        // use() sets the release tag to v1.0.12, which this test expects to be newer than the
        // running version.
        val stub = TestStub.use()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitUntil(20_000) { rule.onAllNodes(hasText("Pembaruan Tersedia")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasText("Versi v1.0.12", substring = true) and hasText("Movindo v1.0.12", substring = true)).assertExists()
            rule.onNode(hasText("Unduh")).performClick()
            rule.waitForIdle()
            scenario.onActivity { a ->
                val views = generateSequence { shadowOf(a).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }
                assertEquals("${stub.baseUrl}/download/movindo-v1.0.12.apk", views.first().dataString)
            }
        }
    }

    /** The same or an older release, a failing server and an unreachable one open nothing; the app keeps running. */
    @Test
    fun noDialogWithoutNewerRelease() {
        val stub = TestStub.server
        // A second stub is started only to obtain a base URL, then stopped, so that nothing
        // listens at that address.
        val unreachable = StubServer().start().run { baseUrl.also { stop() } }
        val cases = listOf<() -> Unit>(
            { stub.releaseTag = UpdateChecker.CURRENT_VERSION_TAG }, { stub.releaseTag = "v1.0.9" },
            { stub.down = true }, { app.settingsManager.setServerUrl(unreachable) }
        )
        for (setUp in cases) {
            // Each case begins from a reset stub, so the change made by the previous case does not
            // carry over.
            TestStub.use()
            setUp()
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.waitUntil(10_000) { stub.requests.any { it.path == "/api/release" } || stub.baseUrl !in app.settingsManager.serverUrl.value }
                // The extra second gives a late dialog time to appear, so its absence means
                // something.
                Thread.sleep(1_000)
                rule.waitForIdle()
                assertTrue(rule.onAllNodes(hasText("Pembaruan Tersedia")).fetchSemanticsNodes().isEmpty())
                rule.onNode(hasContentDescription("Menu")).assertExists()
                // A RESUMED state shows that the activity is still running after the failed or
                // older check.
                assertEquals(Lifecycle.State.RESUMED, scenario.state)
            }
        }
    }

    /** Worker: the first run only records titles; a later run notifies new ones, with collection wording for bookmarks. */
    @Test
    fun workerRecordsThenNotifiesNewTitles() {
        TestStub.use()
        // Bookmarking this title makes the second run announce it with the collection wording.
        runBlocking { app.repository.toggleBookmark(Movie("Langit Jingga", "u", id = "idlix-langit-jingga")) }
        assertEquals(Result.success(), runWorker())
        // On the first run there is no stored seen list, so titles are only recorded and nothing
        // is posted.
        assertEquals(emptyList<String>(), titles)
        val stored = app.getSharedPreferences("movindo_movie_update_prefs", 0).getString("seen_movie_titles", "")!!
        assertTrue(listOf("Kisah Kampung Sebelah Season 1", "Pengabdi Malam", "Langit Jingga").all { it in stored })
        // Overwriting the list with one title makes every other current title count as new on the
        // next run.
        seen("Pengabdi Malam")
        assertEquals(Result.success(), runWorker())
        assertEquals(
            setOf("Film Baru: Kisah Kampung Sebelah Season 1", "⭐ Film di Koleksi Tersedia: Langit Jingga"), titles.toSet()
        )
        // The second run recorded the notified titles, so this run adds nothing and the count
        // stays at two.
        runWorker()
        assertEquals(2, titles.size)
    }

    /** Worker: at most 5 notifications a run; the rest come on the next run. */
    @Test
    fun workerNotifiesAtMostFivePerRun() {
        // The real provider is saved, and the finally block registers it again so that later tests
        // get it back.
        val real = ProviderRegistry.get("idlix")!!
        // Registering under the same name replaces the "idlix" provider with one that returns
        // seven titles.
        ProviderRegistry.register(object : BaseProvider() {
            override val name = "idlix"
            override suspend fun getOngoing() = (1..7).map { Movie("Judul $it", "u$it") }
            override suspend fun search(query: String) = emptyList<Movie>()
            override suspend fun getEpisodes(url: String) = emptyList<Episode>()
            override suspend fun extractStreams(episode: Episode) = emptyList<StreamCandidate>()
            override suspend fun getMovieDetails(url: String): Movie? = null
            override suspend fun getCuratedCategories() = emptyList<MovieCategoryGroup>()
            override suspend fun getLatestMovies() = emptyList<Movie>()
        })
        try {
            // A non-empty seen list keeps this from being treated as a first run.
            seen("Lama")
            runWorker()
            assertEquals((1..5).map { "Film Baru: Judul $it" }.toSet(), titles.toSet())
            runWorker()
            // The second run posts the remaining two, which brings the total from five to seven.
            assertEquals(7, titles.size)
        } finally {
            ProviderRegistry.register(real)
        }
    }

    /** Worker: nothing is posted when the setting is off, and a provider failure still ends in success. */
    @Test
    fun workerSettingOffAndProviderFailure() {
        val stub = TestStub.use()
        seen("Pengabdi Malam")
        // Both sites fail, and the run must still report success.
        stub.failingSites += listOf("idlix", "lk21")
        assertEquals(Result.success(), runWorker())
        stub.failingSites.clear()
        notifyNewDramaOff()
        assertEquals(Result.success(), runWorker())
        // Neither run posts anything: the first because its sources failed, the second because
        // notifications are off.
        assertEquals(emptyList<String>(), titles)
    }

    /** The work is scheduled at start with notifications on and cancelled at start with them off. */
    @Test
    fun workScheduledAtStartAndCancelledWhenOff() {
        // single() also asserts that exactly one work item exists under this unique name.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("movindo_movie_updates_periodic").get().single() }
        // No activity is launched here, so this work was enqueued when the application started.
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
        assertEquals(TimeUnit.HOURS.toMillis(6), work().periodicityInfo!!.repeatIntervalMillis)
        notifyNewDramaOff()
        // onCreate is run again so the startup logic sees the setting turned off.
        app.onCreate()
        assertEquals(WorkInfo.State.CANCELLED, work().state)
    }
}
