/*
 * Shows the web portal in a WebView and, after each page finishes loading, uses the portal's
 * cookies to get an Android token for background birthday syncing. The cookie header is stored in
 * SessionStore, and a changed header clears the token so a new one is requested for the new
 * session. No request is made on auth pages, while a request is pending, without cookies, or when
 * a token already exists. A successful request saves the token, schedules periodic and immediate
 * syncs, and shows a toast. Notification permission is requested on Android 13 and later.
 */
package com.norsania.vanshavali

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var loading: ProgressBar
    private lateinit var sessionStore: SessionStore
    private val apiClient = BirthdayApiClient()
    /**
     * Stops overlapping token requests, because onPageFinished can fire repeatedly. It is set
     * before the request is posted and reset in finally.
     */
    private var tokenBootstrapInFlight = false

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity starts. A grant reschedules the periodic work.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                BirthdayScheduler.schedulePeriodic(this)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sessionStore = SessionStore(this)
        webView = findViewById(R.id.webView)
        loading = findViewById(R.id.loading)

        setupNotifications()
        setupWebView()
        // Scheduled whatever the permission or token state. The worker returns early when no token
        // is stored.
        BirthdayScheduler.schedulePeriodic(this)

        // A fresh launch loads the portal root. When the activity is recreated, the history saved
        // by onSaveInstanceState is restored instead.
        if (savedInstanceState == null) {
            webView.loadUrl("https://portal.example/")
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun setupWebView() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
            // Blocks http subresources on https pages.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                loading.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                super.onProgressChanged(view, newProgress)
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                loading.visibility = View.GONE
                // Persists the cookie store before the header is read back for the token logic.
                cookieManager.flush()
                captureCookiesAndBootstrapToken(url)
            }
        }
    }

    private fun setupNotifications() {
        // The runtime notification permission exists only from API 33. Older versions need no
        // prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun captureCookiesAndBootstrapToken(url: String?) {
        val baseUrl = "https://portal.example/"
        // getCookie gives null when no cookies exist. orEmpty lets the blank checks below treat
        // that the same as an empty header.
        val cookieHeader = CookieManager.getInstance().getCookie(baseUrl).orEmpty()

        // Cookies changed since the last page load: drop the stored Android token.
        val previousCookieHeader = sessionStore.webCookies()
        // Example: the stored header is "sid=A" and the current one is "sid=B", so the token is
        // cleared. An empty current header after a stored one, such as after logout, also clears
        // it.
        if (!previousCookieHeader.isNullOrBlank() && previousCookieHeader != cookieHeader) {
            sessionStore.clearAndroidToken()
        }

        // Blank headers are not saved, so the last non-blank session stays the basis for
        // comparison.
        if (cookieHeader.isNotBlank()) {
            sessionStore.saveWebCookies(cookieHeader)
        }

        // The cookie bookkeeping above runs even on auth pages, so a login or logout page still
        // clears a stale token. Only the request waits for a non-auth page.
        if (tokenBootstrapInFlight || isAuthPage(url) || cookieHeader.isBlank()) {
            return
        }
        if (sessionStore.androidToken() != null) {
            return
        }

        tokenBootstrapInFlight = true
        // The request runs 500 ms later on the IO dispatcher. It uses the header read now, not one
        // read at request time.
        webView.postDelayed(
            {
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val issued = apiClient.requestAndroidToken(
                            cookieHeader = cookieHeader,
                            clientId = sessionStore.clientId()
                        )
                        // A null result saves nothing. The flag still resets, so a later page load
                        // can try again.
                        if (issued != null) {
                            sessionStore.saveAndroidToken(issued.token)
                            BirthdayScheduler.schedulePeriodic(this@MainActivity)
                            // Starts an immediate sync so the first notification doesn't wait for
                            // the periodic interval.
                            BirthdayScheduler.runNow(this@MainActivity)
                            withContext(Dispatchers.Main) {
                                Toast.makeText(
                                    this@MainActivity,
                                    "Birthday notifications are now active.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } finally {
                        tokenBootstrapInFlight = false
                    }
                }
            },
            500
        )
    }

    /**
     * Looks for these path fragments anywhere in the lowercased URL, so "/Login?next=x" matches. A
     * null URL becomes empty and counts as a non-auth page.
     */
    private fun isAuthPage(url: String?): Boolean {
        val normalized = url.orEmpty().lowercase(Locale.ROOT)
        return normalized.contains("/login") ||
            normalized.contains("/register") ||
            normalized.contains("/authenticate") ||
            normalized.contains("/verify-registration") ||
            normalized.contains("/admin-login")
    }
}
