/*
 * Checks the settings screen through the UI by opening it from the home menu, then reading each
 * row, changing it through its picker or switch, and asserting the new value in the settings
 * manager. Theme changes are also checked by finding the background colour actually drawn under
 * the root. Sync and update rows talk to a local pass-through server, so the test can see the
 * progress indicator before the answer arrives and the result after it. The gate flag is shared
 * between the test thread and the server's handler threads.
 */
package com.telriro.movindo

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.telriro.movindo.JobsUi.jobsStub
import com.telriro.movindo.JobsUi.waitText
import com.telriro.movindo.ui.theme.SurfaceDark
import com.telriro.movindo.ui.theme.SurfaceLight
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifier gives a 600 by 1600 dp screen, and the tests click rows by text without scrolling.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w600dp-h1600dp")
class SettingsJobsTest {
    /**
     * An empty compose rule starts no activity, so each test launches MainActivity itself through
     * ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * This is a getter, so each read fetches the manager from the application instance.
     */
    private val settings get() = MovindoApp.getInstance().settingsManager

    @After
    fun tearDown() {
        // This flag is global and is switched on by the theme test, so it is reset after every
        // test to keep later tests from running with inspector info enabled.
        isDebugInspectorInfoEnabled = false
    }

    private fun openSettings() {
        // Each wait must pass before the next click: the menu button exists only once the home
        // screen is up, and the settings item only once the menu is open.
        rule.waitText("Film Terbaru")
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Pengaturan").performClick()
        rule.waitText("Tema Aplikasi")
    }

    /** Opens a row's picker, picks [option] and checks the row now shows it. */
    private fun pick(row: String, option: String) {
        rule.onNodeWithText(row).performClick()
        rule.onNodeWithText(option).performClick()
        rule.onNodeWithText(option).assertExists()
    }

    /** The colour of the first background drawn under the root: the main scaffold's. */
    private fun background(): Color {
        // This is a depth-first search that checks a node's own modifiers before its children, in
        // order, and returns the first colour carried by a modifier whose inspector name is
        // "background". The name and value are filled in only because the calling test turns on
        // isDebugInspectorInfoEnabled before launch.
        fun walk(n: SemanticsNode): Color? = n.layoutInfo.getModifierInfo().firstNotNullOfOrNull { info ->
            (info.modifier as? InspectableValue)?.takeIf { it.nameFallback == "background" }?.valueOverride as? Color
        } ?: n.children.firstNotNullOfOrNull { walk(it) }
        // The `!!` makes the test fail here if no background colour is found anywhere in the
        // unmerged tree.
        return walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())!!
    }

    /** Settings: each row shows its value, each picker and switch changes it, the theme recolours the app. */
    @Test
    fun rowsShowValuesAndPickersChangeThem() {
        // This is set before the launch, so the modifiers built for the first screen already carry
        // inspector info.
        isDebugInspectorInfoEnabled = true
        jobsStub()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            // These are the values shown before anything is changed, one per row.
            listOf("Mengikuti Pengaturan Sistem", "Server Alpha", "DNS Sistem (Tanpa DoH)", "Fit (Proporsional)", "1.0x", "10 Detik")
                .forEach { rule.onNodeWithText(it).assertExists() }
            // With the theme following the system, the test configuration draws the light surface.
            assertEquals(SurfaceLight, background())
            pick("Tema Aplikasi", "Tema Gelap (Dark)")
            // Pairing the stored value with the drawn colour checks both the saved setting and the
            // recolouring in one assertion.
            assertEquals("dark" to SurfaceDark, settings.appTheme.value to background())
            pick("Tema Aplikasi", "AMOLED Hitam Murni (Hemat Baterai)")
            assertEquals("amoled" to Color.Black, settings.appTheme.value to background())
            pick("Tema Aplikasi", "Tema Terang (Light)")
            assertEquals("light" to SurfaceLight, settings.appTheme.value to background())
            pick("Server Pencarian Utama", "Semua Server (Pencarian Serentak)")
            assertEquals("all", settings.defaultProvider.value)
            pick("DNS-over-HTTPS (Anti-Blokir)", "Google (8.8.8.8)")
            assertEquals("google", settings.dohProvider.value)
            pick("Rasio Aspek Bawaan", "Stretch (Rentangkan)")
            // The resize mode is stored as an index, and this option maps to 2.
            assertEquals(2, settings.defaultResizeMode.value)
            pick("Kecepatan Putar Bawaan", "1.5x")
            assertEquals(1.5f, settings.defaultPlaybackSpeed.value)
            pick("Durasi Lompat (Double Tap Seek)", "30 Detik")
            assertEquals(30, settings.seekIntervalSeconds.value)
            // Each row is clicked by its text, and then the toggleable node under that row's text
            // is checked. Ending up off means both switches start on.
            for (row in listOf("Kontrol Gestur Layar", "Layar Tetap Menyala (Keep Awake)")) {
                rule.onNodeWithText(row).performClick()
                rule.onNode(isToggleable() and hasAnyAncestor(hasText(row))).assertIsOff()
            }
            assertFalse(settings.isGestureControlsEnabled.value || settings.isKeepScreenAwake.value)
        }
    }

    @Volatile
    private var gateOpen = false

    /** A pass-through to [target] that holds every answer until [gateOpen], so progress can be seen. */
    private fun gate(target: String) = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A cached pool lets several held requests wait at once, and daemon threads cannot keep
        // the JVM alive after the run.
        executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        createContext("/") { ex ->
            repeat(1000) { if (!gateOpen) Thread.sleep(20) }
            // The request path and query are appended to the target base, and the body is fetched
            // in full before being sent back with status 200.
            val body = URL(target + ex.requestURI).readBytes()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    private fun progressThenResult(row: String, result: String) {
        // The gate must be closed before the click, or the answer could arrive before the progress
        // indicator is checked.
        gateOpen = false
        rule.onNodeWithText(row, substring = true).performClick()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        gateOpen = true
        rule.waitText(result, true)
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertDoesNotExist()
        // This dismisses the result dialog so that the next row can be clicked.
        rule.onNodeWithText("OK").performClick()
    }

    /** Settings: server sync and update check show progress then results; test notification; portal; supporter wall and back. */
    @Test
    fun syncUpdateNotificationPortalAndSupporterWall() {
        val stub = jobsStub()
        val app = MovindoApp.getInstance()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            val proxy = gate(stub.baseUrl)
            try {
                // The app's server URL points at the proxy only for the two progress checks. The
                // finally block stops the proxy and restores the stub URL for the steps after it.
                settings.setServerUrl("http://127.0.0.1:${proxy.address.port}")
                progressThenResult("Perbarui mirror domain", "Routing Server Berhasil Disinkronkan!")
                // This makes the stub report a newer release, so the update check answers with a
                // new version.
                stub.releaseTag = "v9.9.9"
                progressThenResult("Periksa Pembaruan Aplikasi", "Versi baru tersedia: v9.9.9")
            } finally {
                proxy.stop(0)
                settings.setServerUrl(stub.baseUrl)
            }

            rule.onNodeWithText("Uji Coba Notifikasi (Test)").performClick()
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            // This checks that exactly one notification was posted, and reads its title from the
            // notification extras.
            assertEquals(listOf("🔔 Tes Notifikasi Movindo"), posted.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })

            rule.onNodeWithText("Portal Resmi & Lisensi").performClick()
            // The portal row should start a VIEW intent, which is read from the application's
            // started-activity queue.
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "https://portal-app.example", view.action to view.dataString)

            rule.onNodeWithText("Papan Pendukung (Supporter Wall)").performClick()
            rule.waitText("Biaya Server Bulan Ini")
            listOf("Rp 125.000 / Rp 500.000", "Budi", "Siti", "Anonim", "Semangat terus!")
                .forEach { rule.onNodeWithText(it).assertExists() }
            // Back must return to the settings screen, which is checked by its theme row.
            rule.onNodeWithContentDescription("Kembali").performClick()
            rule.waitText("Tema Aplikasi")
        }
    }
}
