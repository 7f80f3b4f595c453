package com.telriro.movindo

import android.app.Application
import androidx.work.Configuration
import com.telriro.movindo.core.data.local.AppDatabase
import com.telriro.movindo.core.data.local.SettingsManager
import com.telriro.movindo.core.data.repository.MovieRepository
import com.telriro.movindo.core.data.repository.SupporterRepository
import com.telriro.movindo.core.download.DownloadManager
import com.telriro.movindo.core.notification.MovieUpdateScheduler

/**
 * Application object holding the app-wide singletons. WorkManager is initialised on demand from
 * [workManagerConfiguration], since no library manifest provider starts it.
 */
class MovindoApp : Application(), Configuration.Provider {

    companion object {
        private lateinit var app: MovindoApp

        @get:JvmName("instance")
        val instance: MovindoApp get() = app

        fun getInstance(): MovindoApp = app
    }

    val settingsManager by lazy { SettingsManager(this) }
    val database by lazy { AppDatabase.build(this) }
    val repository by lazy { MovieRepository(database) }
    val downloadManager by lazy { DownloadManager(this, database) }
    val supporterRepository by lazy { SupporterRepository(settingsManager) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        app = this
        // New-release checks run every 6 hours while notifications are on; off cancels them.
        MovieUpdateScheduler.scheduleOrUpdate(this, settingsManager.notifyNewDrama.value, 6)
    }
}
