/*
 * Turns a list of birthdays into one expandable notification with a line per person, whose tap
 * opens MainActivity.
 */
package com.norsania.vanshavali

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object BirthdayNotificationHelper {
    private const val CHANNEL_ID = "birthdays"

    fun show(context: Context, birthdays: List<BirthdayItem>) {
        // Android leaves an existing channel with this id untouched, so creating it on every call
        // is harmless.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Birthdays", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val text = birthdays.joinToString("\n") {
            // For example, Ravi with birthdayDays 1 gives "Ravi: tomorrow", and 5 gives "in 5
            // days"; the lines are joined with newlines.
            it.name + ": " + when (it.birthdayDays) {
                0 -> "today"
                1 -> "tomorrow"
                else -> "in ${it.birthdayDays} days"
            }
        }
        val openApp = Intent(context, MainActivity::class.java)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Upcoming birthdays")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_IMMUTABLE))
            .build()
        // The fixed id 1 makes each call replace the previous birthday notification instead of
        // adding another.
        NotificationManagerCompat.from(context).notify(1, notification)
    }
}
