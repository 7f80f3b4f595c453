package com.telriro.movindo

import com.telriro.movindo.stub.StubServer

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
