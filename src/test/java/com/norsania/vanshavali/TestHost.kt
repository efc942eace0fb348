package com.norsania.vanshavali

import android.app.NotificationManager
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the host's part that Robolectric leaves out: the key store and the manifest's WorkManager provider. */
fun startHost() {
    AndroidKeyStoreStub.install()
    // These statics outlive a test in the reused sandbox and would hold the last test's application.
    for ((type, name) in listOf(
        WorkManagerImpl::class.java to "sDefaultInstance",
        WorkManagerImpl::class.java to "sDelegatedInstance",
        AppInitializer::class.java to "sInstance"
    )) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.norsania.vanshavali.androidx-startup")
}

/** Posts to the portal replacement and returns the connection, answered. */
fun portal(path: String, body: String, cookie: String = ""): HttpURLConnection =
    (URL(System.getProperty("portal.url") + path).openConnection() as HttpURLConnection).apply {
        doOutput = true
        setRequestProperty("Cookie", cookie)
        outputStream.use { it.write(body.toByteArray()) }
        responseCode
    }

/** Signs in on the portal replacement and returns the session cookie. */
fun signIn(user: String = "family") = portal("login", "user=$user").getHeaderField("Set-Cookie").substringBefore(";")

/** Runs the main looper, and so what WorkManager and the activity post to it, until the condition holds. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

fun syncRuns(): List<WorkInfo> {
    val runs = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        .getWorkInfosByTag(BirthdaySyncWorker::class.java.name)
    idleUntil { runs.isDone }
    return runs.get()
}

fun notifications() =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
