/*
 * Robolectric tests that drive MainActivity, the sync worker, the notification helper and
 * SessionStore against a portal reached over HTTP at the portal.url system property. Before each
 * test the key store stub is installed, WorkManager's leftover statics are cleared and the startup
 * provider rebuilds WorkManager. Network calls and workers run off the main thread, so the helpers
 * poll with real sleeps while advancing the main looper.
 */
package com.norsania.vanshavali

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.*
import androidx.work.WorkInfo.State.*
import androidx.work.impl.WorkManagerImpl
import java.net.URL
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Equals BirthdayApiClient's default address; tests compare loaded URLs with it and store cookies
 * under it.
 */
const val PORTAL = "https://portal.example/"

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store by lazy { SessionStore(context) }

    /** The host's part: the key store, and the manifest's provider that starts WorkManager. */
    @Before
    fun startHost() {
        AndroidKeyStoreStub.install()
        // These statics outlive a test in the reused sandbox.
        listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            AppInitializer::class.java to "sInstance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // The authority follows androidx.startup's package-name pattern, and starting the provider
        // initializes WorkManager for this test's application.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.norsania.vanshavali.androidx-startup")
    }

    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    ).setup()

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)

    /**
     * Sends a GET with the given cookie and returns the first part of Set-Cookie, so "session=abc;
     * Path=/" gives "session=abc". It returns null when no cookie is set.
     */
    private fun portal(path: String, cookie: String = "") = URL(System.getProperty("portal.url") + path)
        .openConnection().apply { setRequestProperty("Cookie", cookie) }.getHeaderField("Set-Cookie")?.substringBefore(";")

    /**
     * Each round advances the main looper by 100 ms of fake time and sleeps 20 ms of real time for
     * background threads. After 20 real seconds, check fails the test.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Finishes a page load, and gives a token request the time to end. */
    private fun MainActivity.finishPage(url: String, cookie: String) {
        CookieManager.getInstance().setCookie(PORTAL, cookie)
        shadowOf(webView()).webViewClient.onPageFinished(webView(), url)
        // Only time is waited for, so every call costs at least 800 ms.
        val end = System.currentTimeMillis() + 800
        idleUntil { System.currentTimeMillis() > end }
    }

    private fun notifications() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * A worker that asks for a retry returns to ENQUEUED with a higher attempt count, so that also
     * ends the wait, next to SUCCEEDED, FAILED and CANCELLED.
     */
    private fun runSync(): WorkInfo.State {
        val request = OneTimeWorkRequestBuilder<BirthdaySyncWorker>().build()
        val manager = WorkManager.getInstance(context).apply { enqueue(request) }
        lateinit var run: WorkInfo
        idleUntil {
            run = manager.getWorkInfoById(request.id).get()
            run.state.isFinished || run.state == ENQUEUED && run.runAttemptCount > 0
        }
        return run.state
    }

    @Test
    fun startShowsThePortalWithProgressAndRecreationRestoresHistory() {
        assertTrue(context is VanshavaliApplication)
        val controller = launch()
        val webView = controller.get().webView()
        val loading = controller.get().findViewById<ProgressBar>(R.id.loading)
        assertEquals(PORTAL, webView.url)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, loading.visibility)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, loading.visibility)
        shadowOf(webView).pushEntryToHistory(PORTAL + "family")
        controller.recreate()
        assertEquals(PORTAL + "family", controller.get().webView().url)
    }

    @Test
    fun backStepsThroughHistoryThenLeaves() {
        val activity = launch().get()
        shadowOf(activity.webView()).run { pushEntryToHistory(PORTAL); pushEntryToHistory(PORTAL + "family") }
        // The first back goes one step back in history; the second, with no history left, finishes
        // the activity.
        activity.onBackPressed()
        assertEquals(PORTAL, activity.webView().url)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun asksForNotificationsOnlyWhenNotGrantedAndSchedulesTheSync() {
        assertEquals(POST_NOTIFICATIONS, shadowOf(launch().get()).lastRequestedPermission.requestedPermissions.single())
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS)
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
        val periodic = WorkManager.getInstance(context).getWorkInfosForUniqueWork(BirthdayScheduler.PERIODIC_WORK_NAME)
        // Two launches still leave a single periodic run, because KEEP leaves the first schedule
        // in place.
        assertEquals(ENQUEUED, periodic.get().single().state)
    }

    /** Also the README's start. */
    @Test
    fun signedInPageGetsATokenButNotOnLoginPagesAndAgainAfterARefusal() {
        val activity = launch().get()
        // A valid session on the login page must not fetch a token.
        activity.finishPage(PORTAL + "login", portal("login")!!)
        assertNull(store.androidToken())
        // The portal refuses an unknown session, so no token is stored.
        activity.finishPage(PORTAL, "session=unknown")
        assertNull(store.androidToken())
        // A fresh session on a member page yields a token, and the test then waits for both a
        // toast and a birthday notification.
        activity.finishPage(PORTAL + "family", portal("login")!!)
        idleUntil { notifications().isNotEmpty() && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Birthday notifications are now active.", ShadowToast.getTextOfLatestToast())

        // Reaching the login page again clears the token and keeps the page's cookies.
        activity.finishPage(PORTAL + "login", "session=new")
        assertNull(store.androidToken())
        assertEquals("session=new", store.webCookies())
    }

    @Test
    fun syncNotifiesOncePerDayAndDropsARevokedToken() {
        val cookie = portal("login")!!
        store.saveAndroidToken(BirthdayApiClient().requestAndroidToken(cookie, store.clientId())!!.token)
        assertEquals(SUCCEEDED, runSync())
        assertEquals(1, notifications().size)
        context.getSystemService(NotificationManager::class.java).cancelAll()
        // A second sync the same day posts nothing, even after the first notification was cleared.
        runSync()
        assertTrue(notifications().isEmpty())

        // Logging out revokes the token on the portal; the next sync still succeeds but drops it.
        portal("logout", cookie)
        assertEquals(SUCCEEDED, runSync())
        assertNull(store.androidToken())
    }

    @Test
    fun syncEndsWithoutATokenAndRetriesWhenThePortalIsUnreachable() {
        val portalUrl = System.getProperty("portal.url")
        System.setProperty("portal.url", "http://localhost:1/")
        try {
            // Without a token, the unreachable address does not stop the sync from succeeding;
            // with one, the sync asks for a retry.
            assertEquals(SUCCEEDED, runSync())
            store.saveAndroidToken("token")
            assertEquals(ENQUEUED, runSync())
        } finally {
            System.setProperty("portal.url", portalUrl)
        }
    }

    @Test
    fun notificationNamesEachBirthdayAndWhenItIs() {
        BirthdayNotificationHelper.show(context, listOf(BirthdayItem("1", "Asha", "2026-12-16", 0),
            BirthdayItem("2", "Ravi", "2026-12-17", 1), BirthdayItem("3", "Mira", "2026-12-21", 5)))
        val text = notifications().single().extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
        assertEquals("Asha: today\nRavi: tomorrow\nMira: in 5 days", text.toString())
    }

    @Test
    fun sessionStoreKeepsTheClientIdAndIgnoresBlankTokens() {
        // A second store reading the same client id shows the id is kept, not made anew per
        // instance.
        assertEquals(store.clientId(), SessionStore(context).clientId())
        store.saveAndroidToken("token")
        // A blank token leaves the stored one in place.
        store.saveAndroidToken(" ")
        assertEquals("token", store.androidToken())
    }
}
