/*
 * Drives the main screens of MainActivity through Compose semantics under Robolectric on a 1000 ×
 * 1400 dp screen. What the screens show is compared with StubCatalogue, the stub server's request
 * log and the repository. JobsUi prepares the stub and providers and supplies the wait and tab
 * helpers. Each test calls jobsStub() first, seeds bookmarks, history or downloads through the
 * repository or database where needed, and only then launches the activity. Film cards are read as
 * lists of texts sorted by screen position, so the assertions compare the order shown on screen.
 */
package com.telriro.movindo

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telriro.movindo.JobsUi.jobsStub
import com.telriro.movindo.JobsUi.tab
import com.telriro.movindo.JobsUi.waitFor
import com.telriro.movindo.JobsUi.waitText
import com.telriro.movindo.core.data.local.entity.DownloadEntity
import com.telriro.movindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.core.provider.DynamicDomainResolver
import com.telriro.movindo.core.provider.IdlixProvider
import com.telriro.movindo.core.provider.Lk21Provider
import com.telriro.movindo.core.provider.ProviderRegistry
import com.telriro.movindo.core.util.TitleSanitizer
import com.telriro.movindo.core.util.UpdateChecker
import com.telriro.movindo.stub.StubCatalogue
import com.telriro.movindo.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Shared by the screen and settings job tests. */
internal object JobsUi {
    /** Resets the stub, the real providers and their domains; the stub's release matches, so no update dialog. */
    fun jobsStub(): StubServer = TestStub.use().also {
        it.releaseTag = UpdateChecker.CURRENT_VERSION_TAG
        // The providers are registered afresh under the listed keys on every call.
        ProviderRegistry.register(IdlixProvider(), "idlix", "server_idlix", "default")
        ProviderRegistry.register(Lk21Provider(), "lk21", "server_lk21", "bioskop", "layarkaca21")
        // Forced, so the idlix domain is fetched again instead of keeping an earlier result.
        runBlocking { DynamicDomainResolver.resolve("idlix", true) }
    }

    /**
     * Waits up to 20 s for at least one matching node; it does not require a single match.
     */
    fun ComposeTestRule.waitFor(m: SemanticsMatcher) =
        waitUntil(20_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeTestRule.waitText(t: String, sub: Boolean = false) = waitFor(hasText(t, substring = sub))

    /** A bottom-bar or library tab, not the (closed) drawer's item of the same name. */
    fun ComposeTestRule.tab(label: String) = (hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and
        !hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))).let { waitFor(it); onNode(it).performClick() }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1000dp-h1400dp")
class ScreensJobsTest {
    @get:Rule
    val rule = appComposeRule()

    /**
     * A getter, so each use reads the repository of the current app instance.
     */
    private val repo get() = MovindoApp.getInstance().repository
    private fun names(site: String) = StubCatalogue.on(site).map { it.name(site) }

    /** Film cards in screen order, each as its texts (letter, title, rating line). */
    private fun cards() = rule.onAllNodes(hasText("★", substring = true) and hasClickAction()).fetchSemanticsNodes()
        .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
        .map { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /**
     * Index 1 holds the title among a card's texts.
     */
    private fun titles() = cards().map { it[1] }

    private fun sort(label: String) {
        rule.onNodeWithContentDescription("Urutkan").performClick()
        // Restricting the match to a popup keeps labels such as "Rating Tertinggi", which is also
        // a category name, from matching elsewhere.
        rule.onNode(hasText(label) and hasAnyAncestor(isPopup())).performClick()
    }

    /** What the player view plays; idles first so main-thread navigation has run. */
    private fun playing(a: MainActivity): android.net.Uri? {
        // Searches depth-first from the decor view, and returns null when there is no PlayerView
        // or no current item.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        rule.waitForIdle()
        return find(a.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri
    }

    /**
     * The activity is captured in onActivity and block then runs on the test thread; use closes
     * the scenario afterwards.
     */
    private fun launch(block: (MainActivity) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { sc ->
        lateinit var activity: MainActivity
        sc.onActivity { activity = it }
        block(activity)
    }

    /** Latest films: the provider's list, every sort order and back to default, a film opens its details. */
    @Test
    fun latestFilmsSortAndOpenDetails() {
        jobsStub()
        launch {
            // Cards carry a ★ rating line, so their appearance marks the end of loading.
            rule.waitFor(hasText("★", substring = true))
            val default = names("idlix")
            assertEquals(default, titles())
            sort("Rating Tertinggi")
            // sortedByDescending is stable, so titles with equal ratings keep catalogue order in
            // the expected list.
            assertEquals(StubCatalogue.on("idlix").sortedByDescending { it.rating }.map { it.name("idlix") }, titles())
            sort("A - Z")
            // A - Z compares lowercase titles, and Z - A is exactly the reverse.
            assertEquals(default.sortedBy { it.lowercase() }, titles())
            sort("Z - A")
            assertEquals(default.sortedBy { it.lowercase() }.reversed(), titles())
            sort("Terbaru")
            // "Terbaru" restores the provider's own order.
            assertEquals(default, titles())
            rule.onNode(hasText("Dune: Part Two") and hasClickAction()).performClick()
            rule.waitText("Paul Atreides bersatu", true)
        }
    }

    /** Latest films: a failed load shows the error, retry falls back to the other site, the search icon opens Box Office. */
    @Test
    fun latestFilmsErrorRetryAndSearchIcon() {
        val stub = jobsStub()
        // Both sites fail, so the first load shows the empty-list message.
        stub.failingSites += listOf("idlix", "lk21")
        launch {
            rule.waitText("Tidak ada film terbaru yang ditemukan", true)
            // Only lk21 is restored, so the retry must show lk21's list.
            stub.failingSites -= "lk21"
            rule.onNodeWithText("Coba Lagi").performClick()
            rule.waitFor(hasText("★", substring = true))
            assertEquals(names("lk21"), titles())
            rule.onNodeWithContentDescription("Cari").performClick()
            // The category chip shows its film count, 2 here.
            rule.waitText("Box Office Minggu Ini (2)")
        }
    }

    /** Search: finds films on both sites, sorts by rating, no match shows its message (kept on a sort change), clearing returns to idle. */
    @Test
    fun searchAcrossProvidersSortNoMatchAndClear() {
        jobsStub()
        launch {
            rule.tab("Cari")
            rule.waitText("Ketik judul film untuk mencari")
            rule.onNode(hasSetTextAction()).performTextInput("ng")
            rule.waitFor(hasText("★", substring = true))
            // Titles from both sites that contain "ng" are normalised with normalizeKey; comparing
            // the set and the found count also rules out the same film appearing twice.
            val expected = listOf("idlix", "lk21").flatMap { names(it) }.filter { it.contains("ng") }.map(TitleSanitizer::normalizeKey).toSet()
            val found = titles()
            assertEquals(expected to expected.size, found.map(TitleSanitizer::normalizeKey).toSet() to found.size)
            rule.onNode(hasText("Langit Jingga") and hasText("Server Alpha", true)).assertExists()
            rule.onNode(hasText("Warung Tengah Malam") and hasText("Server Beta", true)).assertExists()
            sort("Rating Tertinggi")
            // The rating is the number after "★ " in a card's third text, up to the next space.
            val ratings = cards().map { it[2].substringAfter("★ ").substringBefore(" ").toFloat() }
            assertEquals(ratings.sortedDescending(), ratings)
            rule.onNode(hasSetTextAction()).performTextReplacement("zzqx")
            rule.waitText("Tidak ada film yang ditemukan untuk 'zzqx'")
            // Changing the sort while nothing matches must keep the message and show no cards.
            sort("A - Z")
            rule.waitForIdle()
            assertEquals(emptyList<String>(), titles())
            rule.onNodeWithText("Tidak ada film yang ditemukan untuk 'zzqx'").assertExists()
            rule.onNodeWithContentDescription("Hapus").performClick()
            rule.waitText("Ketik judul film untuk mencari")
        }
    }

    /** Box office: category chips, picking one, filtering, refresh, bookmark mark and opening a film. */
    @Test
    fun boxOfficeCategoriesFilterRefreshBookmarkAndDetails() {
        val stub = jobsStub()
        runBlocking {
            // Bookmarked before launch, so the box office list can mark it.
            repo.toggleBookmark(Movie("Dune: Part Two", "${stub.baseUrl}/idlix/movie/dune-part-two/", id = "idlix-dune-part-two"))
        }
        launch {
            rule.tab("Box Office")
            rule.waitText("Box Office Minggu Ini (2)")
            // Chip labels include the film count of each category.
            rule.onNodeWithText("Rating Tertinggi (4)").assertExists()
            assertEquals(listOf("Dune: Part Two", "Spider-Man: No Way Home"), titles())
            rule.waitFor(hasText("Dune: Part Two") and hasContentDescription("Tersimpan"))
            rule.onNode(hasText("Spider-Man: No Way Home") and hasContentDescription("Tersimpan")).assertDoesNotExist()
            rule.onNodeWithText("Rating Tertinggi (4)").performClick()
            rule.waitText("Langit Jingga")
            // Filtering the selected category by "lang" leaves one film.
            rule.onNode(hasSetTextAction()).performTextInput("lang")
            rule.waitForIdle()
            assertEquals(listOf("Langit Jingga"), titles())
            // The log is cleared so that the wait counts only the box office request made by the
            // refresh.
            stub.clearLog()
            rule.onNodeWithContentDescription("Muat Ulang").performClick()
            rule.waitUntil(20_000) { stub.requests.any { it.path == "/idlix/box-office/" } }
            // Waits for the refresh button to be present before opening a film.
            rule.waitFor(hasContentDescription("Muat Ulang"))
            rule.onNode(hasText("Langit Jingga") and hasClickAction()).performClick()
            rule.waitText("Dua sahabat lama bertemu lagi", true)
        }
    }

    /** Library: history opens, deletes one and clears; a bookmark opens details; a download plays its file and is deleted. */
    @Test
    fun libraryHistoryBookmarksAndDownloads() {
        val stub = jobsStub()
        val app = MovindoApp.getInstance()
        // A 64-byte file under filesDir/downloads serves as the download's file; the test checks
        // later that it is played and then removed.
        val file = File(app.filesDir, "downloads/dune.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        // History rows are saved at 30 s of 100 s, and the last argument differs per row: Langit
        // Jingga gets 2_000 against 1_000 for Kisah Kampung Sebelah.
        fun entry(url: String, title: String, at: Long) =
            EpisodeProgressEntity(url, "", title, "", "Episode 1", "Movie", 30_000, 100_000, false, at)
        runBlocking {
            repo.toggleBookmark(Movie("Spider-Man: No Way Home", "${stub.baseUrl}/idlix/movie/spider-man-no-way-home/", id = "idlix-spider-man-no-way-home"))
            app.database.episodeProgressDao().upsertProgress(entry("${stub.baseUrl}/lk21/series/kisah-kampung-sebelah/episode-1/", "Kisah Kampung Sebelah", 1_000))
            app.database.episodeProgressDao().upsertProgress(entry("${stub.baseUrl}/idlix/episode/langit-jingga-episode-1/", "Langit Jingga", 2_000))
            // A download in state "done" whose path is the file above.
            app.database.downloadDao().upsertDownload(
                DownloadEntity("d1", "idlix-dune-part-two", "Dune: Part Two", "", "Film", "", "", "", file.path, "done", 100, 1L)
            )
        }
        launch { activity ->
            rule.tab("Riwayat")
            rule.waitText("Langit Jingga")
            rule.onNode(hasText("Langit Jingga") and hasClickAction()).performClick()
            // Opening the history row plays the idlix media of Langit Jingga episode 1.
            rule.waitUntil(20_000) { playing(activity)?.toString()?.contains("/media/idlix-langit-jingga-1") == true }
            activity.onBackPressedDispatcher.onBackPressed()
            rule.waitText("Kisah Kampung Sebelah")
            // The first delete button removes Langit Jingga, the row with the later 2_000 value,
            // and Kisah Kampung Sebelah stays.
            rule.onAllNodesWithContentDescription("Hapus riwayat")[0].performClick()
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Langit Jingga")).fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText("Kisah Kampung Sebelah").assertExists()
            // Clearing all rows leaves the empty-history message.
            rule.onNodeWithText("Hapus Semua").performClick()
            rule.waitText("Belum ada riwayat tontonan")

            rule.tab("Koleksi")
            rule.waitText("Spider-Man: No Way Home")
            rule.onNode(hasText("Spider-Man: No Way Home") and hasClickAction()).performClick()
            // The bookmark opens the film's details.
            rule.waitText("Identitas Spider-Man terbongkar", true)
            activity.onBackPressedDispatcher.onBackPressed()
            rule.tab("Unduhan")
            rule.waitText("Selesai • ketuk untuk memutar")
            rule.onNode(hasText("Dune: Part Two") and hasClickAction()).performClick()
            rule.waitUntil(20_000) { playing(activity) != null }
            // The player plays the downloaded file directly, compared by path.
            assertEquals(file.path, playing(activity)!!.path)
            activity.onBackPressedDispatcher.onBackPressed()
            rule.waitFor(hasContentDescription("Hapus unduhan"))
            rule.onNodeWithContentDescription("Hapus unduhan").performClick()
            rule.waitText("Belum ada unduhan")
            // Deleting the download also removes its file from disk.
            assertFalse(file.exists())
        }
    }
}
