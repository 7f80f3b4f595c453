/*
 * Checks that route arguments survive navigation unchanged. The activity's content is replaced
 * with MainScaffoldContent around a test-held NavHostController. Routes built by
 * Screen.Details.createRoute and Screen.Player.createRoute are navigated to, and every String
 * argument on the new back-stack entry is read back through Screen.decodeParam. The inputs mix
 * spaces, ?, &, #, /, colons and non-ASCII text.
 */
package com.telriro.movindo

import androidx.activity.compose.setContent
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telriro.movindo.core.util.UpdateChecker
import com.telriro.movindo.ui.navigation.Screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RoutesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Details and player routes carry their arguments unchanged through MainScaffoldContent's graph; a missing provider arrives as "idlix". */
    @Test
    fun routesCarryArguments() {
        val base = TestStub.use().apply { releaseTag = UpdateChecker.CURRENT_VERSION_TAG }.baseUrl
        val url = "$base/idlix/movie/ayat ayat/?q=a b&x=1/2#c"
        val title = "Ayat-Ayat Cinta 2: Ça & ünï / 日本語?x=1"
        // Assigned during composition and read only inside runOnIdle, after composition has run.
        lateinit var nav: NavHostController
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                activity.setContent {
                    nav = rememberNavController()
                    MainScaffoldContent(false, activity, null, nav, {}, rememberCoroutineScope(),
                        rememberDrawerState(DrawerValue.Closed), {}, remember { mutableStateOf(false) })
                }
            }
            // Navigates in one idle pass and reads the arguments in a later one, once the new
            // entry is current; non-String arguments are left out of the map.
            fun go(route: String): Map<String, String> {
                rule.runOnIdle { nav.navigate(route) }
                return rule.runOnIdle {
                    val args = nav.currentBackStackEntry!!.arguments!!
                    args.keySet().filter { args.get(it) is String }.associateWith { Screen.decodeParam(args.getString(it)!!) }
                }
            }
            // Every optional argument given to createRoute comes back as passed, including the URL
            // under the dramaUrlB64 key.
            assertEquals(
                mapOf("dramaUrlB64" to url, "dramaId" to "id/1 ?", "title" to title, "poster" to "$base/p q.png?w=1", "provider" to "lk21"),
                go(Screen.Details.createRoute(url, dramaId = "id/1 ?", title = title, poster = "$base/p q.png?w=1", provider = "lk21"))
            )
            // Cutting the route at '?' drops the optional arguments, so the strings come back
            // empty and provider defaults to "idlix".
            assertEquals(
                mapOf("dramaUrlB64" to url, "dramaId" to "", "title" to "", "poster" to "", "provider" to "idlix"),
                go(Screen.Details.createRoute(url).substringBefore('?'))
            )
            // Leaving provider out of createRoute also gives "idlix".
            assertEquals("idlix", go(Screen.Details.createRoute(url, title = title))["provider"])
            val stream = "$base/media/a b/c.mp4?token=x/y&n=ü"
            // The player route carries all seven values through unchanged.
            assertEquals(
                mapOf("streamUrlB64" to stream, "titleB64" to title, "dramaId" to "d 1", "dramaTitle" to "Ünï / Ça",
                    "poster" to "$base/p.png?a=1", "epUrl" to url, "referer" to "$base/ref?x=1 2"),
                go(Screen.Player.createRoute(stream, title, "d 1", "Ünï / Ça", "$base/p.png?a=1", url, "$base/ref?x=1 2"))
            )
        }
    }
}
