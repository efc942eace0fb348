package com.norsania.vanshavali

import android.Manifest.permission.POST_NOTIFICATIONS
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val portal = "https://portal.example/"

    @Before
    fun setUp() = startHost()

    private fun launch(): ActivityController<MainActivity> {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)

    /** Pages the user has opened, in the shadow's history, as the real WebView keeps them. */
    private fun WebView.visit(vararg urls: String) = urls.forEach { shadowOf(this).pushEntryToHistory(it) }

    /** Finishes a page load and gives a token request, if one starts, the time to end. */
    private fun finishPage(activity: MainActivity, url: String) {
        shadowOf(activity.webView()).webViewClient.onPageFinished(activity.webView(), url)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startShowsThePortalAndRecreationRestoresHistory() {
        assertTrue(context is VanshavaliApplication)
        val controller = launch()
        val webView = controller.get().webView()
        val loading = controller.get().findViewById<ProgressBar>(R.id.loading)
        assertEquals(portal, webView.url)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, loading.visibility)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, loading.visibility)

        webView.visit(portal, portal + "family")
        controller.recreate()
        assertEquals(portal + "family", controller.get().webView().url)
    }

    @Test
    fun backStepsThroughHistoryThenLeaves() {
        val activity = launch().get()
        activity.webView().visit(portal, portal + "family")
        activity.onBackPressed()
        assertEquals(portal, activity.webView().url)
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
        idleUntil { periodic.isDone }
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get().single().state)
    }

    @Test
    fun changedCookiesDropTheStoredToken() {
        val activity = launch().get()
        val store = SessionStore(context)
        store.saveWebCookies("session=old")
        store.saveAndroidToken("token")
        CookieManager.getInstance().setCookie(portal, "session=new")
        finishPage(activity, portal + "login")
        assertNull(store.androidToken())
        assertEquals("session=new", store.webCookies())
    }

    @Test
    fun tokenIsAskedForAfterSignInNotOnLoginPagesAndAgainAfterARefusal() {
        val activity = launch().get()
        val store = SessionStore(context)
        val cookies = CookieManager.getInstance()
        cookies.setCookie(portal, signIn())
        finishPage(activity, portal + "login")
        assertNull(store.androidToken())

        cookies.setCookie(portal, "session=unknown")
        finishPage(activity, portal)
        assertNull(store.androidToken())

        cookies.setCookie(portal, signIn())
        finishPage(activity, portal + "family")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Birthday notifications are now active.", ShadowToast.getTextOfLatestToast())
        assertTrue(store.androidToken()!!.isNotBlank())
    }
}
