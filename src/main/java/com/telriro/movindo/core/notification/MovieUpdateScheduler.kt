/*
 * Turns the user's update setting into WorkManager state: when disabled it cancels the periodic
 * job, otherwise it enqueues a network-constrained periodic MovieUpdateWorker under one unique
 * name, so repeated calls keep a single job instead of stacking copies.
 */
package com.telriro.movindo.core.notification

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules background movie update checks via WorkManager.
 */
object MovieUpdateScheduler {

    private const val UNIQUE_WORK_NAME = "movindo_movie_updates_periodic"

    fun scheduleOrUpdate(context: Context, enabled: Boolean, intervalHours: Int) {
        val wm = WorkManager.getInstance(context)
        if (!enabled) {
            wm.cancelUniqueWork(UNIQUE_WORK_NAME)
            return
        }

        // A period of 0 or -3 hours both become 1 hour.
        val hours = intervalHours.coerceAtLeast(1).toLong()
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val periodic = PeriodicWorkRequest.Builder(MovieUpdateWorker::class.java, hours, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()

        // UPDATE changes the period and constraints of an existing job in place rather than
        // cancelling it and starting a new one.
        wm.enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodic
        )
    }
}
