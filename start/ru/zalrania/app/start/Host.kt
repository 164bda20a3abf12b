/*
 * Builds a Robolectric phone around MainActivity. It starts ZalraniaStubServer on the port of
 * Capacitor's configured serverUrl, launches the activity, sets the session cookie and creates a
 * Page bound to the activity. Tests then call the plugin through ok() and Page, put workouts into
 * HealthConnectStub, and answer prompts or fail loads by calling the activity's shadows directly.
 * close() must run, which tests do through use(), so the activity is destroyed and the server
 * stops before the next Host binds the same port.
 */
package ru.zalrania.app.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import com.getcapacitor.CapConfig
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.zalrania.app.MainActivity
import ru.zalrania.app.health.BackgroundSync
import ru.zalrania.app.stubs.HealthConnectStub
import ru.zalrania.app.stubs.ZalraniaStubServer
import java.io.Closeable
import java.util.concurrent.CountDownLatch
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

/**
 * The phone around the app under Robolectric: the stub server with one web session, MainActivity
 * started with [launch], the session's cookie set in the WebView as the site's login sets it, and
 * the prompts' answers.
 */
class Host(launch: Intent? = null) : Closeable {
    /**
     * Read from the Capacitor config so the server and the app agree on the origin.
     */
    val serverUrl: String = CapConfig.loadDefault(RuntimeEnvironment.getApplication()).serverUrl
    /**
     * The server accepts exactly one web session and maps it to USER.
     */
    val server = ZalraniaStubServer(Uri.parse(serverUrl).port, mapOf(SESSION to USER))
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val page: Page

    init {
        // setup() takes the activity through create, start and resume. A null launch intent gives
        // a plain start.
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // The cookie is set before any plugin call, so calls that check the web session find it.
        CookieManager.getInstance().setCookie(serverUrl, "session=$SESSION")
        page = Page(activity)
    }

    /**
     * Answers the permission prompt the app opened (POST_NOTIFICATIONS, or Health Connect's, which on
     * Android 14+ is the system one too): of the permissions asked, these are granted.
     */
    fun answerPrompt(granted: Set<String>) {
        // The prompt is the last activity started for a result, and the method fails if none is
        // pending.
        val asked = shadowOf(activity).nextStartedActivityForResult ?: error("no prompt is open")
        val names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
        val allowed = names.filter { it in granted }
        // Ordinary Android permissions are granted in the shadow application, and Health Connect
        // ones in HealthConnectStub, because each side tracks its own.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*allowed.filterNot { it.startsWith(HEALTH) }.toTypedArray())
        HealthConnectStub.permissions.grantPermissions(allowed.filter { it.startsWith(HEALTH) }.toSet())
        // Example: with names [READ_EXERCISE, READ_DISTANCE] and granted {READ_EXERCISE}, the
        // results are [GRANTED, DENIED] and only exercise reaches HealthConnectStub.
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                names.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        // Delivers the result to the activity as if the prompt had returned it.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    /** The WebView fails to load [url] with a WebViewClient error [code]. */
    fun failLoad(url: String, code: Int, mainFrame: Boolean = true) {
        // Only the URL and the main-frame flag vary; the other fields are fixed values of a plain
        // GET.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "net error"
        }
        val webView = activity.bridge.webView
        // The error goes straight to the app's WebViewClient, as the WebView would report it.
        shadowOf(webView).webViewClient.onReceivedError(webView, request, error)
        // Idling lets the client's reaction, such as loading the offline page, run before the
        // caller checks.
        page.idle()
    }

    /** A workout written into Health Connect by some fitness app, with its distance when given. */
    fun addWorkout(start: Instant, minutes: Long, type: Int = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, distanceM: Double? = null) {
        val end = start.plus(Duration.ofMinutes(minutes))
        // A manual entry with no route, as a fitness app could write it.
        val records = mutableListOf<Record>(ExerciseSessionRecord(start, ZoneOffset.UTC, end, ZoneOffset.UTC, Metadata.manualEntry(), type, exerciseRoute = null))
        // The distance record covers the same interval as the session, so a read over that
        // interval finds it.
        if (distanceM != null) records.add(DistanceRecord(start, ZoneOffset.UTC, end, ZoneOffset.UTC, Length.meters(distanceM), Metadata.manualEntry()))
        // insertRecords suspends, so the call blocks until the records are in HealthConnectStub.
        runBlocking { HealthConnectStub.fake.insertRecords(records) }
    }

    /**
     * Runs the scheduled background sync now, as WorkManager does when its time comes, unless
     * WorkManager already ran it by itself; its WorkInfo after.
     */
    fun runBackgroundWork(): WorkInfo? {
        val wm = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication())
        // The first unfinished work under the name. It is null when nothing is scheduled or the
        // job was already cancelled.
        val info = wm.getWorkInfosForUniqueWork(BackgroundSync.UNIQUE_NAME).get().firstOrNull { !it.state.isFinished }
            ?: return null
        val id = info.id.toString()
        val done = CountDownLatch(1)
        // The work database is read on WorkManager's task thread.
        wm.workTaskExecutor.executeOnTaskThread {
            val spec = wm.workDatabase.workSpecDao().getWorkSpec(id)
            // periodCount 0 and runAttemptCount 0 mean the work has never run or retried.
            // Otherwise WorkManager already ran it, and starting it again would give a second run.
            if (spec != null && spec.periodCount == 0 && spec.runAttemptCount == 0) {
                wm.processor.startWork(StartStopToken(WorkGenerationalId(id, info.generation)))
            }
            done.countDown()
        }
        // Waits until the task-thread block has finished and the processor no longer holds the
        // work, meaning the run is over.
        page.waitFor { if (done.count > 0 || wm.processor.isEnqueued(id)) null else true }
        // Read after the run, so the state shows its outcome: ENQUEUED for the next period,
        // CANCELLED, or a raised attempt count.
        return wm.getWorkInfoById(info.id).get()
    }

    /** Calls a plugin method that must succeed; the data it resolved with ({} when none). */
    fun ok(method: String, options: JSONObject = JSONObject()): JSONObject =
        page.call(method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data") ?: JSONObject()

    /** Sizes of the session batches the server received for sync. */
    fun sessionsSent() = server.requests.filter { it.path == "/api/health/sync" }.map { it.body!!.getJSONArray("sessions").length() }

    override fun close() {
        // Takes the activity through the lifecycle in order so it is torn down as on a phone.
        controller.pause().stop().destroy()
        server.stop()
    }

    companion object {
        const val SESSION = "web-session-1"
        const val USER = "Анна Петрова"
        private const val HEALTH = "android.permission.health."
    }
}
