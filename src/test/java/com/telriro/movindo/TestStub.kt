package com.telriro.movindo

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.room.RoomDatabase
import com.telriro.movindo.stub.StubServer
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** One stub server for the whole test run; [use] resets its knobs and points the app at it. */
object TestStub {
    val server: StubServer by lazy { StubServer().start() }

    fun use(): StubServer = server.apply {
        down = false
        releaseTag = "v1.0.12"
        failingSites.clear()
        domainOverrides.clear()
        clearLog()
        MovindoApp.getInstance().settingsManager.setServerUrl(baseUrl)
    }
}

/**
 * The compose rule of the tests that drive MainActivity's screens. Effects run on a standard test dispatcher,
 * so after their IO work they resume on the main thread, as on a device. The default unconfined one resumes
 * them on the IO thread: a click handler would navigate from there, the player's resume seek threw (wrong
 * thread), and on a busy machine the latest films screen was seen to stay on its loading state. That
 * dispatcher also runs the Room queries made from composition on the main thread, so this rule tells Room
 * to allow it.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
fun appComposeRule(): ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher()).let { rule ->
    object : ComposeTestRule by rule {
        override fun apply(base: Statement, description: Description): Statement = rule.apply(object : Statement() {
            override fun evaluate() {
                RoomDatabase::class.java.getDeclaredField("allowMainThreadQueries").apply { isAccessible = true }
                    .setBoolean(MovindoApp.getInstance().database, true)
                base.evaluate()
            }
        }, description)
    }
}
