/*
 * Trades a signed-in browser cookie and a client id for a bearer token, then uses that token to
 * fetch upcoming birthdays as JSON. Both calls append a path to baseUrl. The token call turns
 * every failure into null. The birthday fetch throws instead, keeping a refused token
 * (ApiUnauthorizedException) apart from other failures.
 */
package com.norsania.vanshavali

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class AndroidTokenResponse(val token: String)

data class BirthdayItem(val id: String, val name: String, val nextBirthday: String, val birthdayDays: Int)

class ApiUnauthorizedException : Exception("The portal refused the Android token")

/** The portal's API, at another address when the system property portal.url names one. */
class BirthdayApiClient {
    /**
     * Read once per client, so a changed property only reaches clients made afterwards. Paths are
     * appended directly, so the address must end in a slash.
     */
    private val baseUrl = System.getProperty("portal.url") ?: "https://portal.example/"

    fun requestAndroidToken(cookieHeader: String, clientId: String): AndroidTokenResponse? = try {
        val connection = open("api/android/token")
        connection.doOutput = true
        connection.setRequestProperty("Cookie", cookieHeader)
        // Writing a body makes the request a POST, and encoding keeps characters such as & or = in
        // the id from breaking the form field.
        connection.outputStream.use { it.write("clientId=${URLEncoder.encode(clientId, "UTF-8")}".toByteArray()) }
        // A non-200 answer gives null, and optString yields an empty string for a missing token,
        // which takeIf also turns into null.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) null
        else JSONObject(body(connection)).optString("token").takeIf { it.isNotBlank() }?.let(::AndroidTokenResponse)
    } catch (_: IOException) {
        null
    } catch (_: JSONException) {
        null
    }

    fun fetchUpcomingBirthdays(token: String): List<BirthdayItem> {
        val connection = open("api/android/birthdays")
        connection.setRequestProperty("Authorization", "Bearer $token")
        when (connection.responseCode) {
            HttpURLConnection.HTTP_OK -> Unit
            HttpURLConnection.HTTP_UNAUTHORIZED -> throw ApiUnauthorizedException()
            else -> throw IOException("The portal answered ${connection.responseCode}")
        }
        val items = JSONArray(body(connection))
        return List(items.length()) { index ->
            val item = items.getJSONObject(index)
            BirthdayItem(item.getString("id"), item.getString("name"), item.getString("nextBirthday"), item.getInt("birthdayDays"))
        }
    }

    private fun open(path: String) = URL(baseUrl + path).openConnection() as HttpURLConnection

    private fun body(connection: HttpURLConnection) = connection.inputStream.bufferedReader().use { it.readText() }
}
