package ru.zalrania.app.start

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import kotlinx.coroutines.runBlocking
import com.getcapacitor.CapConfig
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.zalrania.app.MainActivity
import ru.zalrania.app.stubs.HealthConnectStub
import ru.zalrania.app.stubs.ZalraniaStubServer
import java.io.Closeable
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

/**
 * The phone around the app under Robolectric: the stub server with one web session, MainActivity
 * started with [launch], the session's cookie set in the WebView as the site's login sets it, and
 * the prompts' answers.
 */
class Host(launch: Intent? = null) : Closeable {
    val serverUrl: String = CapConfig.loadDefault(RuntimeEnvironment.getApplication()).serverUrl
    val server = ZalraniaStubServer(Uri.parse(serverUrl).port, mapOf(SESSION to USER))
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val page: Page

    init {
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        CookieManager.getInstance().setCookie(serverUrl, "session=$SESSION")
        page = Page(activity)
    }

    /** Answers the Health Connect permission prompt the app opened: these permissions are granted. */
    fun answerHealthPrompt(granted: Set<String>) {
        val asked = shadowOf(activity).nextStartedActivityForResult ?: error("no prompt is open")
        val requested = asked.intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS).orEmpty()
        HealthConnectStub.permissions.grantPermissions(granted)
        val data = Intent().putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, requested)
            .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS,
                requested.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    /** Answers the POST_NOTIFICATIONS prompt the app opened. */
    fun answerNotificationPrompt(allow: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission ?: error("no prompt is open")
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            asked.requestedPermissions.map { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
    }

    /** A workout written into Health Connect by some fitness app, with its distance when given. */
    fun addWorkout(start: Instant, minutes: Long, type: Int = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, distanceM: Double? = null) {
        val end = start.plus(Duration.ofMinutes(minutes))
        val records = mutableListOf<Record>(ExerciseSessionRecord(start, ZoneOffset.UTC, end, ZoneOffset.UTC, Metadata.manualEntry(), type, exerciseRoute = null))
        if (distanceM != null) records.add(DistanceRecord(start, ZoneOffset.UTC, end, ZoneOffset.UTC, Length.meters(distanceM), Metadata.manualEntry()))
        runBlocking { HealthConnectStub.fake.insertRecords(records) }
    }

    override fun close() {
        controller.pause().stop().destroy()
        server.stop()
    }

    companion object {
        const val SESSION = "web-session-1"
        const val USER = "Анна Петрова"
    }
}
