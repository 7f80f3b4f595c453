/*
 * Declares the Room database behind the movies, episode progress and downloads tables, with a
 * factory that opens it from the file movindo.db.
 */
package com.telriro.movindo.core.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.telriro.movindo.core.data.local.dao.DownloadDao
import com.telriro.movindo.core.data.local.dao.EpisodeProgressDao
import com.telriro.movindo.core.data.local.dao.MovieDao
import com.telriro.movindo.core.data.local.entity.DownloadEntity
import com.telriro.movindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.movindo.core.data.local.entity.MovieEntity

/**
 * No schema JSON is exported, and the builder adds no migrations. Any entity change needs a higher
 * version and a migration, or opening the existing file fails.
 */
@Database(
    entities = [MovieEntity::class, EpisodeProgressEntity::class, DownloadEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun movieDao(): MovieDao
    abstract fun episodeProgressDao(): EpisodeProgressDao
    abstract fun downloadDao(): DownloadDao

    companion object {
        /**
         * Each call opens a new instance. MovindoApp calls this once through a lazy property, so
         * the app shares one.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "movindo.db").build()
    }
}
