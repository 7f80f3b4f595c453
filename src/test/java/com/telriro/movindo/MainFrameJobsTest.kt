/*
 * Compose UI tests that launch MainActivity against the test stub and check the frame around the
 * screens. These cover the bottom bar, drawer navigation, the update-check and route-sync dialogs,
 * the about and support dialogs, and history entries opening the player. The matchers split the
 * same visible text three ways: inside the drawer, inside the bottom bar, or in screen content.
 * `launch` waits for the home screen before running a test body and closes the activity
 * afterwards. `viewedUrls` drains Robolectric's queue of started activities, so calling it before
 * a click discards older intents.
 */
package com.telriro.movindo

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telriro.movindo.core.provider.DynamicDomainResolver
import com.telriro.movindo.core.util.UpdateChecker
import com.telriro.movindo.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainFrameJobsTest {
    /**
     * The rule is empty because each test starts the activity itself through ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The drawer is recognized as any node under one that carries a pane title. The bar is a
     * selectable group that contains a "Terbaru" label.
     */
    private val drawer = hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))
    private val bar = hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.SelectableGroup) and hasAnyDescendant(hasText("Terbaru")))
    /**
     * Screen text excludes the drawer and bar, so a screen title is not confused with a nav label
     * of the same text.
     */
    private fun screen(text: String) = hasText(text) and !drawer and !bar
    private fun barItem(label: String) = hasText(label) and bar

    /**
     * `waitUntil` fails the test if no matching node appears within 20 s.
     */
    private fun waitFor(m: SemanticsMatcher) =
        rule.waitUntil(20_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun click(m: SemanticsMatcher) {
        waitFor(m)
        rule.onAllNodes(m)[0].performClick()
    }

    private fun gone(m: SemanticsMatcher) =
        rule.waitUntil(20_000) { rule.onAllNodes(m).fetchSemanticsNodes().isEmpty() }

    /**
     * Opens the drawer from the menu button, then scrolls to the item, since it may sit below the
     * drawer's visible area.
     */
    private fun drawerItem(label: String) {
        click(hasContentDescription("Menu"))
        rule.onAllNodes(hasText(label) and drawer)[0].performScrollTo().performClick()
    }

    /**
     * `generateSequence` stops at the first null started activity, so one call consumes every
     * intent queued so far.
     */
    private fun viewedUrls(): List<String?> = generateSequence {
        shadowOf(ApplicationProvider.getApplicationContext<MovindoApp>()).nextStartedActivity
    }.filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }.toList()

    /**
     * The default stub reports the running version's tag as its release.
     */
    private fun launch(stub: StubServer = TestStub.use().apply { releaseTag = UpdateChecker.CURRENT_VERSION_TAG },
                       body: (ActivityScenario<MainActivity>) -> Unit) {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(screen("Film Terbaru"))
            body(it)
        }
    }

    private val ongoing = screen("Film Terbaru")
    /**
     * Drawer labels are paired with a marker of the screen they open. The Koleksi and Riwayat
     * markers are empty-state texts, so they assume no saved films and no history.
     */
    private val tops = listOf(
        "Cari Film" to screen("Cari Film"), "Box Office" to screen("Box Office"),
        "Koleksi" to hasText("Belum ada film tersimpan"), "Riwayat" to hasText("Belum ada riwayat tontonan"),
        "Film Terbaru" to ongoing
    )

    /** Bottom bar: switches between the top-level screens and hides in PiP. */
    @Test
    fun bottomBarSwitchesTopLevelScreens() = launch { scenario ->
        listOf("Cari", "Box Office", "Koleksi", "Riwayat", "Terbaru").zip(tops.map { it.second }).forEach { (label, marker) ->
            rule.onAllNodes(barItem(label))[0].performClick()
            // The marker confirms the screen, and the bar item must also be marked selected.
            waitFor(marker)
            rule.onAllNodes(barItem(label))[0].assertIsSelected()
        }
        // Simulates entering picture-in-picture: the bar must disappear, then come back on exit.
        scenario.onActivity { it.onPictureInPictureModeChanged(true, it.resources.configuration) }
        gone(barItem("Terbaru"))
        scenario.onActivity { it.onPictureInPictureModeChanged(false, it.resources.configuration) }
        waitFor(barItem("Terbaru"))
    }

    /** Drawer: each destination opens; the bottom bar hides on settings and the supporter wall. */
    @Test
    fun drawerDestinationsOpen() = launch {
        // The drawer must reach the same five screens as the bar, recognized by the same markers.
        tops.forEach { (label, marker) ->
            drawerItem(label)
            waitFor(marker)
        }
        drawerItem("Pengaturan")
        waitFor(screen("Pengaturan"))
        // The bar is expected to be hidden on settings, and on the supporter wall below.
        gone(barItem("Terbaru"))
        click(hasContentDescription("Kembali"))
        waitFor(ongoing)
        drawerItem("Papan Pendukung")
        waitFor(hasText("Budi"))
        gone(barItem("Terbaru"))
    }

    /** Drawer "check for update": new version with tag, title and download; up to date; server error. */
    @Test
    fun updateCheck() {
        val stub = TestStub.use().apply { releaseTag = UpdateChecker.CURRENT_VERSION_TAG }
        launch(stub) {
            // Waits for the release request made at startup before changing the tag, so that check
            // still sees the current version.
            rule.waitUntil(20_000) { stub.requests.any { it.path == "/api/release" } }
            stub.releaseTag = "v9.9.9"
            drawerItem("Periksa Pembaruan")
            waitFor(hasText("Versi baru tersedia: v9.9.9\n\nMovindo v9.9.9", substring = true))
            // Drains earlier intents, so the next call sees only the one from "Unduh".
            viewedUrls()
            click(hasText("Unduh"))
            assertEquals(listOf("${stub.baseUrl}/download/movindo-v9.9.9.apk"), viewedUrls())
            stub.releaseTag = UpdateChecker.CURRENT_VERSION_TAG
            drawerItem("Periksa Pembaruan")
            waitFor(hasText("movindo-app sudah versi terbaru (${UpdateChecker.CURRENT_VERSION_TAG})!"))
            click(hasText("OK"))
            // With the stub down, the same drawer item must show the failure message.
            stub.down = true
            drawerItem("Periksa Pembaruan")
            waitFor(hasText("Gagal memeriksa pembaruan: ", substring = true))
        }
    }

    /** Drawer "sync server routes": all three domains are fetched again and the result or error is shown. */
    @Test
    fun syncServerRoutes() {
        val stub = TestStub.use().apply { releaseTag = UpdateChecker.CURRENT_VERSION_TAG }
        // Resolves one domain before the app starts. Sync must still request the domains endpoint
        // three times.
        runBlocking { DynamicDomainResolver.resolve("idlix") }
        launch(stub) {
            // Clears the stub's request log, so the count below covers only the sync.
            stub.clearLog()
            drawerItem("Sinkronisasi Rute Server")
            waitFor(hasText("Routing Server Berhasil Disinkronkan!", substring = true))
            assertEquals(3, stub.requests.count { it.path == "/api/domains" })
            click(hasText("OK"))
            stub.down = true
            drawerItem("Sinkronisasi Rute Server")
            waitFor(hasText("Gagal menyinkronkan server: ", substring = true))
        }
    }

    /** Drawer about dialog with its site button; support dialog leading to the supporter wall. */
    @Test
    fun aboutAndSupport() = launch {
        drawerItem("Tentang Aplikasi")
        viewedUrls()
        click(hasText("Situs Resmi"))
        // Exactly one view intent is expected, for the site button's address.
        assertEquals(listOf("https://studio.example"), viewedUrls())
        // The about dialog must close after the button opens the site.
        gone(hasText("Tentang Movindo"))
        drawerItem("Dukung Kami")
        click(hasText("Lihat Pendukung"))
        waitFor(hasText("Budi"))
        // Moving to the supporter wall also closes the support dialog.
        gone(hasText("Dukung Movindo"))
    }

    /** History entry: a playable URL opens the player directly, a page URL is resolved first (or fails with a toast); no bottom bar on the player. */
    @Test
    fun historyEntryOpensPlayer() {
        val stub = TestStub.use().apply { releaseTag = UpdateChecker.CURRENT_VERSION_TAG }
        val page = "${stub.baseUrl}/lk21/series/kisah-kampung-sebelah/episode-1/"
        runBlocking {
            val repo = MovindoApp.getInstance().repository
            // Three history rows are saved: a direct media file, an episode page the stub can
            // resolve, and a page that fails to resolve. Each is at 1,000 of 100,000, so none
            // counts as completed.
            repo.saveEpisodeProgress("d1", "Film Langsung", "", "${stub.baseUrl}/media/x.mp4", "Bagian 1", "1", 1000, 100_000)
            repo.saveEpisodeProgress("d2", "Kisah Kampung Sebelah", "", page, "Episode 1", "1", 1000, 100_000)
            repo.saveEpisodeProgress("d3", "Judul Hilang", "", "${stub.baseUrl}/idlix/movie/judul-hilang/", "Film", "1", 1000, 100_000)
        }
        launch(stub) { scenario ->
            fun onMain(check: (MainActivity) -> Boolean) = rule.waitUntil(20_000) { var p = false; scenario.onActivity { p = check(it) }; p }
            fun inPlayer() = onMain { it.isPlayerActiveGlobal }
            click(barItem("Riwayat"))
            click(hasText("Film Langsung"))
            inPlayer()
            gone(barItem("Terbaru"))
            // A direct media URL must open without any page request to the stub.
            assertTrue(stub.requests.none { it.path.startsWith("/lk21") })
            rule.waitUntil(20_000) { stub.requests.any { it.path == "/media/x.mp4" } }
            click(hasContentDescription("Kembali"))
            click(hasText("Kisah Kampung Sebelah"))
            // The connecting toast is expected as soon as the page entry is tapped, before the
            // player opens.
            assertTrue(ShadowToast.showedToast("Menghubungkan ke server video..."))
            inPlayer()
            rule.waitUntil(20_000) { stub.requests.any { it.path == "/media/lk21-kisah-kampung-sebelah-1-720.mp4" } }
            click(hasContentDescription("Kembali"))
            click(hasText("Judul Hilang"))
            // The failure toast follows the resolution attempt, so it is polled for rather than
            // checked once.
            onMain { ShadowToast.showedToast("Gagal menghubungkan ke server video") }
            // After the failure, the player must not be active.
            scenario.onActivity { assertFalse(it.isPlayerActiveGlobal) }
        }
    }
}
