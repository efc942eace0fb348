package com.norsania.vanshavali

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object BirthdayScheduler {
    const val PERIODIC_WORK_NAME = "birthday-sync"

    /** Keeps an existing schedule, so calling it on every start does not reset the period. */
    fun schedulePeriodic(context: Context) {
        val request = PeriodicWorkRequestBuilder<BirthdaySyncWorker>(12, TimeUnit.HOURS).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun runNow(context: Context) {
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequestBuilder<BirthdaySyncWorker>().build())
    }
}
