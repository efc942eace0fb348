package com.norsania.vanshavali

import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BirthdaySyncTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = startHost()

    private fun runSync(): WorkInfo {
        val earlier = syncRuns().map { it.id }
        BirthdayScheduler.runNow(context)
        var run: WorkInfo? = null
        idleUntil {
            run = syncRuns().singleOrNull { it.id !in earlier }
            run?.let { it.state.isFinished || it.runAttemptCount > 0 } == true
        }
        return run!!
    }

    private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()

    @Test
    fun syncNotifiesOncePerDayAndDropsARevokedToken() {
        val cookie = signIn()
        val store = SessionStore(context)
        store.saveAndroidToken(BirthdayApiClient().requestAndroidToken(cookie, store.clientId())!!.token)
        val upcoming = BirthdayApiClient().fetchUpcomingBirthdays(store.androidToken()!!)
        assertTrue(upcoming.isNotEmpty())

        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)
        val posted = notifications().single()
        upcoming.forEach { assertTrue(text(posted).contains(it.name)) }

        context.getSystemService(NotificationManager::class.java).cancelAll()
        runSync()
        assertTrue(notifications().isEmpty())

        portal("logout", "", cookie)
        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)
        assertNull(store.androidToken())
    }

    @Test
    fun syncEndsWithoutATokenAndRetriesWhenThePortalIsUnreachable() {
        val portalUrl = System.getProperty("portal.url")
        System.setProperty("portal.url", "http://localhost:1/")
        try {
            assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)
            SessionStore(context).saveAndroidToken("token")
            val retried = runSync()
            assertEquals(WorkInfo.State.ENQUEUED, retried.state)
            assertEquals(1, retried.runAttemptCount)
        } finally {
            System.setProperty("portal.url", portalUrl)
        }
    }

    @Test
    fun notificationNamesEachBirthdayAndWhenItIs() {
        BirthdayNotificationHelper.show(context, listOf(
            BirthdayItem("1", "Asha", "2026-12-16", 0),
            BirthdayItem("2", "Ravi", "2026-12-17", 1),
            BirthdayItem("3", "Mira", "2026-12-21", 5)
        ))
        assertEquals("Asha: today\nRavi: tomorrow\nMira: in 5 days", text(notifications().single()))
    }

    @Test
    fun sessionStoreKeepsTheClientIdAndIgnoresBlankTokens() {
        val clientId = SessionStore(context).clientId()
        assertEquals(clientId, SessionStore(context).clientId())
        SessionStore(context).saveAndroidToken("token")
        SessionStore(context).saveAndroidToken(" ")
        assertEquals("token", SessionStore(context).androidToken())
    }
}
