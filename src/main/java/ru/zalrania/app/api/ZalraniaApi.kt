/*
 * Wraps a per-server token store and JSON-over-HTTP calls for one server address; every stored
 * value except the verifier is keyed by that address. link uses a web-session cookie to register
 * the device, then saves the returned token, user name and device id. Later server calls go
 * through authorized, which reads the saved token, makes the request and, on 401, wipes the local
 * binding and cancels background sync. Every store access runs on the IO dispatcher via io. Every
 * failure in call is turned into an ApiException with a user-facing message.
 */
package ru.zalrania.app.api

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.zalrania.app.health.BackgroundSync
import ru.zalrania.app.push.PushSupport
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** API-клиент к ZalraNia. Два способа авторизации:
 *  - cookie web-сессии → привязка устройства и первый токен;
 *  - Bearer-токен (все последующие вызовы фонового и UI-синка). */
class ZalraniaApi(private val context: Context, private val base: String) {

    private val store = TokenStore(context)

    /** Адрес сервера, с которым связан клиент. */
    fun base(): String = base

    /** Любой дисковый KV-ввод/вывод — с фоновой нити. */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    suspend fun isLinked(): Boolean = io { store.token(base) != null }
    suspend fun cachedName(): String? = io { store.userName(base) }

    suspend fun saveVerifier(verifier: String) = io { store.saveVerifier(verifier) }
    suspend fun takeVerifier(): String? = io { store.takeVerifier() }

    suspend fun changesToken(): String? = io { store.changesToken(base) }
    suspend fun saveChangesToken(token: String) = io { store.saveChangesToken(base, token) }

    suspend fun lastBackgroundAt(): Long = io { store.lastBackgroundAt(base) }
    suspend fun saveLastBackgroundAt(at: Long) = io { store.saveLastBackgroundAt(base, at) }

    suspend fun backgroundEnabledAt(): Long = io { store.backgroundEnabledAt(base) }
    /**
     * Writes only when the stored value is 0, so repeated calls keep the first enable time;
     * clearBackgroundEnabled resets it to 0 so the next call records a fresh time.
     */
    suspend fun markBackgroundEnabled() = io {
        if (store.backgroundEnabledAt(base) == 0L) store.saveBackgroundEnabledAt(base, System.currentTimeMillis())
    }
    suspend fun clearBackgroundEnabled() = io { store.saveBackgroundEnabledAt(base, 0L) }

    suspend fun linkedAt(): Long = io { store.linkedAt(base) }

    suspend fun rememberServerBase() = io { store.saveServerBase(base) }

    suspend fun deviceId(): Int = io { store.deviceId(base) }

    suspend fun lastSync(): String? = io { store.lastSync(base) }
    suspend fun saveLastSync(json: String) = io { store.saveLastSync(base, json) }

    suspend fun sentPushToken(): String? = io { store.sentPushToken(base) }

    /** Отправить (или убрать, token=null) push-токен устройства и запомнить его. */
    suspend fun sendPushToken(token: String?) {
        // A null token is sent as an explicit JSON null, so the key is always present in the body.
        val body = JSONObject().put("pushToken", token ?: JSONObject.NULL)
        authorized("POST", "/api/device/push-token", body)
        // Reached only if the request did not throw, so after a failure the previously saved token
        // stays.
        io { store.saveSentPushToken(base, token) }
    }

    suspend fun lastAutoAt(): Long = io { store.lastAutoAt(base) }
    suspend fun saveLastAutoAt(at: Long) = io { store.saveLastAutoAt(base, at) }

    /** Привязка по cookie web-сессии. Возвращает имя пользователя. */
    suspend fun link(cookie: String?): String? {
        // A missing cookie is rejected before any network call, with the same message as a 401
        // from the server.
        if (cookie.isNullOrBlank()) throw ApiException("Сначала войдите в кабинет, потом подключайте устройство.")
        // trim only strips the edge space when MANUFACTURER or MODEL is empty.
        val body = JSONObject().put("name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        val obj = try {
            call("POST", "$base/api/device/register", body, bearer = null, cookie = cookie)
        } catch (e: ApiException) {
            if (e.unauthorized) throw ApiException("Сначала войдите в кабинет, потом подключайте устройство.")
            throw e
        }
        // optString gives an empty string for a missing key, which the blank check below rejects.
        val token = obj.optString("token")
        if (token.isBlank()) throw ApiException("Сервер не выдал токен. Попробуйте ещё раз.")
        val name = obj.optJSONObject("user")?.optString("name")
        io {
            store.save(base, token, name)
            // A response without a device object stores id 0.
            store.saveDeviceId(base, obj.optJSONObject("device")?.optInt("id") ?: 0)
        }
        return name
    }

    /** Проверка текущей привязки: null, если устройство не привязано или токен сброшен на сервере. */
    suspend fun me(): String? {
        // No saved token means not linked, with no request made.
        val token = io { store.token(base) } ?: return null
        return try {
            // Uses a shorter 10-second timeout instead of call's 20-second default.
            val obj = call("GET", "$base/api/device/me", null, bearer = token, cookie = null, timeoutMs = 10_000)
            val name = obj.optJSONObject("user")?.optString("name")
            io {
                store.saveName(base, name)
                // The stored device id changes only when the response carries a device object.
                obj.optJSONObject("device")?.let { store.saveDeviceId(base, it.optInt("id")) }
            }
            name
        } catch (e: ApiException) {
            // A 401 means the token was revoked, so the local binding is dropped and background
            // sync is stopped.
            if (e.unauthorized) {
                io { store.clear(base) }
                BackgroundSync.cancel(context)
                null
            } else io { store.userName(base) } // сеть/сервер лежит — считаем, что привязка жива
        }
    }

    /** Отправить батч сессий на разбор. Большие окна бьём на куски. */
    suspend fun sync(sessions: JSONArray): JSONArray {
        // Sends sessions in slices of CHUNK and concatenates the results in order; for example,
        // 250 sessions give requests for 0..99, 100..199 and 200..249. An empty array makes no
        // request and returns an empty array. A failure on any slice throws, and results from
        // earlier slices are not returned.
        val results = JSONArray()
        var i = 0
        while (i < sessions.length()) {
            val chunk = JSONArray()
            for (k in i until (i + CHUNK).coerceAtMost(sessions.length())) chunk.put(sessions.get(k))
            val body = JSONObject().put("sessions", chunk)
            val obj = authorized("POST", "/api/health/sync", body)
            // A response without results adds nothing for that slice.
            val r = obj.optJSONArray("results") ?: JSONArray()
            for (k in 0 until r.length()) results.put(r.get(k))
            i += CHUNK
        }
        return results
    }

    /** Переразбор спорной тренировки по выбранному варианту. */
    suspend fun choose(body: JSONObject): JSONObject {
        val obj = authorized("POST", "/api/health/choose", body)
        // An empty object is returned when the response has no result field.
        return obj.optJSONObject("result") ?: JSONObject()
    }

    /** Отвязать устройство (отозвать токен на сервере + очистить всё локально). */
    suspend fun unlink(force: Boolean = false) {
        // Without a token, nothing is sent and nothing is cleared locally.
        val token = io { store.token(base) } ?: return
        try {
            call("POST", "$base/api/device/revoke", JSONObject(), bearer = token, cookie = null)
        } catch (e: ApiException) {
            // A 401 counts as already revoked; with force, every failure is ignored so local
            // cleanup still runs.
            if (!e.unauthorized && !force) throw e
        } catch (e: Exception) {
            if (!force) throw e
        }
        io { store.clear(base) }
        BackgroundSync.cancel(context)
        PushSupport.deleteToken(context)
    }

    /** Вызов с Bearer-токеном; при 401 — очистка привязки и исключение без повтора. */
    private suspend fun authorized(method: String, path: String, body: JSONObject?): JSONObject {
        // A missing token fails as unauthorized without touching the network.
        val token = io { store.token(base) }
            ?: throw ApiException("Устройство не подключено — подключите его к ZalraNia.", unauthorized = true)
        return try {
            call(method, "$base$path", body, bearer = token, cookie = null)
        } catch (e: ApiException) {
            if (e.unauthorized) {
                io { store.clear(base) }
                BackgroundSync.cancel(context)
                throw ApiException("Устройство отключено — подключите заново", unauthorized = true)
            }
            throw e
        }
    }

    /**
     * Performs one request and returns the body parsed as a JSON object. Any other outcome becomes
     * an ApiException, flagged unauthorized only for 401.
     */
    private suspend fun call(
        method: String,
        url: String,
        body: JSONObject?,
        bearer: String?,
        cookie: String?,
        timeoutMs: Int = 20_000
    ): JSONObject = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                // Redirects are not followed, so a 3xx reaches the check below instead of being
                // silently followed.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-ZalraNia-App", "1")
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
                if (cookie != null) setRequestProperty("Cookie", cookie)
            }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Setting doOutput and writing the body before reading responseCode is what sends
                // the payload.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // 401 is checked before reading any body, so its content is ignored.
            if (code == 401) throw ApiException("Нет доступа", unauthorized = true)
            // Своя заглушка на редирект важнее сырого HTTP 3xx.
            if (code in 300..399) throw ApiException("Сервер ответил переадресацией. Проверьте адрес сервера.")
            // errorStream may be null, and the elvis below then turns the text into an empty
            // string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                val msg = when {
                    code == 429 -> "Слишком часто. Подождите немного и повторите."
                    else -> "Сервер ответил ошибкой ($code). Попробуйте позже."
                }
                throw ApiException(msg)
            }
            // The body must be a JSON object; an empty body or a top-level array lands here.
            try { JSONObject(text) } catch (_: JSONException) {
                throw ApiException("Сервер ответил не так, как ожидалось. Проверьте адрес сервера.")
            }
        } catch (e: IOException) {
            // Connection failures and timeouts surface as IOException and all get the same
            // no-connection message.
            throw ApiException("Нет связи с сервером. Проверьте интернет и повторите.")
        } finally {
            // Runs on every path, including the exceptions thrown above.
            conn.disconnect()
        }
    }

    companion object {
        /**
         * Maximum number of sessions sent in one sync request.
         */
        const val CHUNK = 100

        /** Cookie web-сессии для сервера из CookieManager. */
        fun cookieFor(base: String): String? = CookieManager.getInstance().getCookie(base)
    }
}
