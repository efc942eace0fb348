/*
 * Queues BirthdaySyncWorker through WorkManager, either as a named 12-hour periodic job or as a
 * single immediate run.
 */
package com.norsania.vanshavali

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object BirthdayScheduler {
    const val PERIODIC_WORK_NAME = "birthday-sync"

    // KEEP: the call on every start leaves an existing schedule as it is.
    fun schedulePeriodic(context: Context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<BirthdaySyncWorker>(12, TimeUnit.HOURS).build()
        )
    }

    /**
     * Not unique: each call adds another one-time run next to the periodic one.
     */
    fun runNow(context: Context) {
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequestBuilder<BirthdaySyncWorker>().build())
    }
}
