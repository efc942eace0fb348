/*
 * Runs a background job that uses the stored Android token to fetch upcoming birthdays and show a
 * notification when SessionStore accepts this result's signature. Without a token it ends at once.
 * An unauthorized response clears the token. IO failures ask WorkManager to retry.
 */
package com.norsania.vanshavali

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BirthdaySyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val sessionStore = SessionStore(applicationContext)
        // No token means there is nothing to sync. Returning success instead of failure or retry
        // keeps WorkManager from rescheduling this run.
        val token = sessionStore.androidToken() ?: return Result.success()

        return try {
            val client = BirthdayApiClient()
            val birthdays = client.fetchUpcomingBirthdays(token)
            if (birthdays.isEmpty()) {
                return Result.success()
            }

            val signature = buildSignature(birthdays)
            val shouldNotify = sessionStore.markBirthdayNotification(signature)
            if (shouldNotify) {
                BirthdayNotificationHelper.show(applicationContext, birthdays)
            }
            Result.success()
        } catch (_: ApiUnauthorizedException) {
            sessionStore.clearAndroidToken()
            Result.success()
        } catch (_: IOException) {
            // IO errors are treated as temporary, so WorkManager runs the job again later with its
            // backoff.
            Result.retry()
        }
    }

    private fun buildSignature(birthdays: List<BirthdayItem>): String {
        // Locale.US keeps the date digits the same on every device. Putting today's date first
        // means the same birthday list gives a new signature on a new day. For items 7 and 9 the
        // digest reads "7:<next>:<days>|9:<next>:<days>".
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val digest = birthdays.joinToString("|") { "${it.id}:${it.nextBirthday}:${it.birthdayDays}" }
        return "$today:$digest"
    }
}
