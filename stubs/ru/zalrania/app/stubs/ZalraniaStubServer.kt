// Replacement for the ZalraNia server, which these machines do not have: a small working server
// (the JDK's com.sun.net.httpserver) on this machine with only what the app calls. Web sessions are
// given at start, as the site's login would have made them; every answer is worked out from what it
// is sent and what it holds.
package ru.zalrania.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID

/**
 * Requests are logged in requests as they arrive. Only a POST to /api/device/register is served
 * without a bearer token: its session cookie picks the user and adds a Device with the next
 * sequential id and a random UUID token. Every other route needs the Authorization header to match
 * an unrevoked device's token, else it answers 401. Health sync numbers session ids in first-seen
 * order, and choose answers 404 unless that number was handed out.
 */
class ZalraniaStubServer(port: Int, private val sessions: Map<String, String>) {
    class Device(val id: Int, val userName: String, val token: String) {
        var revoked = false
        var pushToken: Any = JSONObject.NULL
        val pushTokens = ArrayList<Any>()
    }

    class Request(val method: String, val path: String, val body: JSONObject?)

    val devices: MutableList<Device> = Collections.synchronizedList(ArrayList())
    val requests: MutableList<Request> = Collections.synchronizedList(ArrayList())
    private val activityIds = HashMap<String, Int>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        http.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) null else JSONObject(text)
        requests.add(Request(ex.requestMethod, path, body))
        if (path == "/api/device/register" && ex.requestMethod == "POST") {
            val cookies = ex.requestHeaders.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
            val name = cookies.firstNotNullOfOrNull { sessions[it.substringAfter("session=", "")] }
                ?: return answer(ex, 401, JSONObject().put("error", "no session"))
            val device = synchronized(devices) {
                Device(devices.size + 1, name, UUID.randomUUID().toString()).also { devices.add(it) }
            }
            return answer(ex, 200, JSONObject().put("token", device.token)
                .put("user", JSONObject().put("name", name)).put("device", JSONObject().put("id", device.id)))
        }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = synchronized(devices) { devices.firstOrNull { it.token == bearer && !it.revoked } }
            ?: return answer(ex, 401, JSONObject().put("error", "unauthorized"))
        when ("${ex.requestMethod} $path") {
            "GET /api/device/me" -> answer(ex, 200, JSONObject()
                .put("user", JSONObject().put("name", device.userName)).put("device", JSONObject().put("id", device.id)))
            "POST /api/device/revoke" -> {
                device.revoked = true
                answer(ex, 200, JSONObject().put("ok", true))
            }
            "POST /api/device/push-token" -> {
                device.pushToken = body?.opt("pushToken") ?: JSONObject.NULL
                device.pushTokens.add(device.pushToken)
                answer(ex, 200, JSONObject().put("ok", true))
            }
            "POST /api/health/sync" -> {
                val sessions = body?.optJSONArray("sessions") ?: JSONArray()
                val results = JSONArray()
                for (i in 0 until sessions.length()) {
                    val id = sessions.getJSONObject(i).optString("id")
                    val (known, activityId) = synchronized(activityIds) {
                        (id in activityIds) to activityIds.getOrPut(id) { activityIds.size + 1 }
                    }
                    results.put(JSONObject().put("id", id).put("status", if (known) "updated" else "created")
                        .put("activityId", activityId))
                }
                answer(ex, 200, JSONObject().put("results", results))
            }
            "POST /api/health/choose" -> {
                val activityId = body?.optInt("activityId") ?: 0
                if (synchronized(activityIds) { activityId !in activityIds.values }) {
                    return answer(ex, 404, JSONObject().put("error", "no such activity"))
                }
                val result = JSONObject().put("activityId", activityId).put("status", "chosen")
                for (k in listOf("trainingId", "trainerId", "own")) body?.opt(k)?.let { result.put(k, it) }
                answer(ex, 200, JSONObject().put("result", result))
            }
            else -> answer(ex, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun answer(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
