/*
 * Tests the ZalraniaHealth Capacitor plugin one call at a time through Host and Page. They cover
 * origin checks, status and permission reporting, the OAuth start, QR scanner availability,
 * linking and unlinking against ZalraniaStubServer, choosing a result after sync, settings intents
 * and direct session reads. Failed calls are checked by their exact message through rejected().
 * Permission prompts are answered through Host.answerPrompt while the call is still pending.
 */
package ru.zalrania.app.health

import android.Manifest
import android.net.Uri
import android.provider.Settings
import androidx.health.connect.client.HealthConnectClient
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.zalrania.app.start.Host
import ru.zalrania.app.stubs.HealthConnectStub
import java.time.Instant
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val exercise = "android.permission.health.READ_EXERCISE"
    private val distance = "android.permission.health.READ_DISTANCE"
    private val background = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
    /**
     * Asserts that the call failed and returns its error message, so each test compares the exact
     * text the page would show.
     */
    private fun Host.rejected(method: String, options: JSONObject = JSONObject()): String =
        page.call(method, options).also { assertFalse(it.toString(), it.getBoolean("success")) }.getJSONObject("error").getString("message")
    /**
     * The call is sent without waiting, the method waits until the app has started the permission
     * activity, answers it, and only then waits for the reply. Host.ok would block for a reply
     * that only comes after the prompt is answered.
     */
    private fun Host.prompt(method: String, granted: Set<String>): JSONObject {
        val id = page.send(method)
        page.waitFor { shadowOf(activity).peekNextStartedActivityForResult() }
        answerPrompt(granted)
        return page.waitFor { page.answer(id) }.getJSONObject("data")
    }
    /**
     * All WorkInfos under the unique name, finished ones included, so a cancelled job is still
     * visible.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BackgroundSync.UNIQUE_NAME).get()

    @Test
    fun callsFromForeignPageAreRefused() = Host().use { h ->
        h.activity.bridge.webView.loadUrl("https://evil.example/")
        for (m in listOf("status", "link", "sync", "oauth")) assertEquals("forbidden origin", h.rejected(m))
    }

    @Test
    fun statusReportsPermissionsLinkAndKeepsBackgroundFlag() = Host().use { h ->
        HealthConnectStub.permissions.grantPermissions(setOf(exercise, distance, background))
        h.ok("link")
        val s = h.ok("status")
        // Only the exercise and distance reads are listed. The background permission is reported
        // through its own flags.
        assertEquals(listOf(distance, exercise), (0 until s.getJSONArray("granted").length()).map { s.getJSONArray("granted").getString(it) })
        assertTrue(s.getBoolean("allGranted") && s.getBoolean("backgroundAvailable") && s.getBoolean("backgroundGranted"))
        assertEquals(Host.USER, s.getString("userName"))
        assertEquals(1, s.getInt("deviceId"))
        // Linking with the background permission already granted records when background sync was
        // enabled.
        assertTrue(s.getLong("backgroundEnabledAt") > 0)
        // Revoking the background permission makes the next status call clear that timestamp.
        HealthConnectStub.permissions.revokePermission(background)
        val t = h.ok("status")
        assertFalse(t.getBoolean("backgroundGranted"))
        assertTrue(t.isNull("backgroundEnabledAt"))
    }

    @Test
    fun oauthOpensSignInWithChallengeOnlyForOurAuthPages() = Host().use { h ->
        h.ok("oauth", JSONObject().put("url", "${h.serverUrl}/auth/login?b=1&app=old"))
        val opened = Uri.parse(shadowOf(app).nextStartedActivity.dataString)
        assertEquals("/auth/login", opened.path)
        assertEquals(listOf("1"), opened.getQueryParameters("b"))
        assertEquals(43, opened.getQueryParameters("app").single().length)
        // Three refused forms: another path on our server, another host, and another scheme.
        for (bad in listOf("${h.serverUrl}/profile", "https://evil.example/auth", "ftp://127.0.0.1:18787/auth")) {
            assertEquals("Неизвестный адрес входа", h.rejected("oauth", JSONObject().put("url", bad)))
        }
    }

    @Test
    fun qrScannerNeedsPlayServices() = Host().use { h ->
        assertFalse(h.ok("scanQrAvailable").getBoolean("available"))
        assertEquals("На этом телефоне нет сервисов Google, сканер недоступен", h.rejected("scanQr"))
    }

    @Test
    fun linkRegistersDeviceSchedulesSyncAndSendsPushToken() = Host().use { h ->
        assertEquals(Host.USER, h.ok("link").getString("userName"))
        val device = h.server.devices.single()
        // Linking sends a null push token first. The later resume within a second must not send
        // the same null again.
        assertEquals(listOf(JSONObject.NULL), device.pushTokens)
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
        h.controller.pause().resume()
        h.page.idleFor(1000)
        assertEquals(1, device.pushTokens.size)
    }

    @Test
    fun linkWithoutWebSessionIsRejected() = Host().use { h ->
        android.webkit.CookieManager.getInstance().removeAllCookies(null)
        assertEquals("Сначала войдите в кабинет, потом подключайте устройство.", h.rejected("link"))
        assertTrue(h.server.devices.isEmpty())
    }

    @Test
    fun unlinkRevokesAndClearsEvenWhenForced() = Host().use { h ->
        h.ok("link")
        // Unlinking revokes the device on the server, clears the local link and cancels the
        // background schedule.
        assertFalse(h.ok("unlink").getBoolean("linked"))
        assertTrue(h.server.devices.single().revoked)
        assertFalse(h.ok("status").getBoolean("linked"))
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
        h.ok("link")
        // With the server down, a plain unlink fails with a network message, while force clears
        // the local link anyway.
        h.server.stop()
        assertEquals("Нет связи с сервером. Проверьте интернет и повторите.", h.rejected("unlink"))
        assertFalse(h.ok("unlink", JSONObject().put("force", true)).getBoolean("linked"))
    }

    @Test
    fun tokenRevokedOnServerUnlinksLocally() = Host().use { h ->
        h.ok("link")
        // The device is revoked on the server side only, and the next status call notices and
        // drops the local link.
        h.server.devices.single().revoked = true
        val s = h.ok("status")
        assertFalse(s.getBoolean("linked"))
        assertTrue(s.isNull("deviceId"))
    }

    @Test
    fun notificationPromptAnswerIsReported() = Host().use { h ->
        h.ok("link")
        // A denied prompt and then a granted one are both reported as they were answered.
        assertFalse(h.prompt("requestNotificationPermission", emptySet()).getBoolean("notificationsGranted"))
        assertTrue(h.prompt("requestNotificationPermission", setOf(Manifest.permission.POST_NOTIFICATIONS)).getBoolean("notificationsGranted"))
    }

    @Test
    fun chooseReplacesResultOfMatchingSessions() = Host().use { h ->
        HealthConnectStub.permissions.grantPermissions(setOf(exercise, distance))
        val now = Instant.now()
        h.addWorkout(now.minus(2, ChronoUnit.DAYS), 40)
        h.addWorkout(now.minus(1, ChronoUnit.DAYS), 30)
        h.ok("link")
        h.ok("sync")
        // choose without activityId is rejected with a message naming the missing field.
        assertEquals("activityId", h.rejected("choose"))
        val r = h.ok("choose", JSONObject().put("activityId", 2).put("trainingId", 9))
        assertEquals(9, r.getInt("trainingId"))
        val sessions = h.ok("lastSync").getJSONArray("sessions")
        val results = (0 until sessions.length()).map { sessions.getJSONObject(it).getJSONObject("result") }
        // Sorted by activityId, only activity 2's result changes to chosen, and the other session
        // keeps created.
        assertEquals(listOf("created", "chosen"), results.sortedBy { it.getInt("activityId") }.map { it.getString("status") })
    }

    @Test
    fun healthPermissionPromptsReportGrants() = Host().use { h ->
        h.ok("link")
        // Only exercise of the requested permissions is granted, so allGranted is false.
        val granted = h.prompt("requestPermissions", setOf(exercise))
        assertEquals(exercise, granted.getJSONArray("granted").getString(0))
        assertFalse(granted.getBoolean("allGranted"))
        assertTrue(h.prompt("requestBackgroundPermission", setOf(background)).getBoolean("backgroundGranted"))
        // Granting the background permission through the prompt records its enable time as well.
        assertTrue(h.ok("status").getLong("backgroundEnabledAt") > 0)
        // When the phone lacks the background-read feature, the request is refused before any
        // prompt opens.
        HealthConnectStub.backgroundFeature = false
        assertEquals("Фоновая отправка на этом телефоне недоступна", h.rejected("requestBackgroundPermission"))
    }

    @Test
    fun settingsScreensOpen() = Host().use { h ->
        h.ok("openBatterySettings")
        // openBatterySettings opens the system's battery-optimization list.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        h.ok("openSettings")
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // When Health Connect is unavailable, openSettings opens its store page instead of its
        // settings.
        HealthConnectStub.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        h.ok("openSettings")
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("market://details?id=com.google.android.apps.healthdata"))
    }

    @Test
    fun readSessionsGivesFullSessionsOfClampedWindow() = Host().use { h ->
        val now = Instant.now()
        h.addWorkout(now.minus(3, ChronoUnit.HOURS), 50, distanceM = 10_000.0)
        h.addWorkout(now.minus(3, ChronoUnit.DAYS), 50)
        // days = 0 is raised to a window that includes the workout from three hours ago but not
        // the one from three days ago.
        val r = h.ok("readSessions", JSONObject().put("days", 0))
        assertEquals(1, r.getInt("count"))
        val s = r.getJSONArray("sessions").getJSONObject(0)
        assertEquals(10_000.0, s.getDouble("distanceAnySourceM"), 0.1)
        // 50 minutes give 3000 seconds.
        assertEquals(3000, s.getInt("durationSec"))
        // The laps array is present even for a manual entry without laps.
        assertNotEquals(null, s.optJSONArray("laps"))
        HealthConnectStub.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        assertEquals("Health Connect недоступен", h.rejected("readSessions"))
    }
}
