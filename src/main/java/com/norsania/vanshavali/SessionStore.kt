/*
 * Keeps per-install session data in encrypted shared preferences: a generated client id, a web
 * cookie header, a device token and the last birthday-notification signature. All members share
 * the single prefs instance built at construction, and writes use apply, which updates memory at
 * once and saves to disk in the background.
 */
package com.norsania.vanshavali

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

class SessionStore(context: Context) {
    private val prefs: SharedPreferences = createPreferences(context.applicationContext)

    fun clientId(): String {
        // A stored non-blank id is returned as is; a missing or blank value is replaced by a fresh
        // random UUID.
        prefs.getString(KEY_CLIENT_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_CLIENT_ID, created).apply()
        return created
    }

    fun saveWebCookies(cookieHeader: String) {
        // Blank input is ignored, so a previously saved value is kept rather than erased.
        if (cookieHeader.isBlank()) return
        prefs.edit().putString(KEY_WEB_COOKIES, cookieHeader).apply()
    }

    fun webCookies(): String? = prefs.getString(KEY_WEB_COOKIES, null)

    fun saveAndroidToken(token: String) {
        if (token.isBlank()) return
        prefs.edit().putString(KEY_ANDROID_TOKEN, token).apply()
    }

    fun androidToken(): String? = prefs.getString(KEY_ANDROID_TOKEN, null)

    fun clearAndroidToken() {
        prefs.edit().remove(KEY_ANDROID_TOKEN).apply()
    }

    fun markBirthdayNotification(signature: String): Boolean {
        // Returns false when this exact signature is already stored, so a caller can notify once
        // per signature; any different signature replaces it and returns true.
        if (prefs.getString(KEY_BIRTHDAY_SIGNATURE, null) == signature) return false
        prefs.edit().putString(KEY_BIRTHDAY_SIGNATURE, signature).apply()
        return true
    }

    /**
     * AES256-SIV encrypts names deterministically, so each key maps to one stored entry; values
     * use AES256-GCM.
     */
    private fun createPreferences(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private companion object {
        const val PREFS_NAME = "vanshavali_android"
        const val KEY_CLIENT_ID = "client_id"
        const val KEY_WEB_COOKIES = "web_cookies"
        const val KEY_ANDROID_TOKEN = "android_token"
        const val KEY_BIRTHDAY_SIGNATURE = "birthday_signature"
    }
}
