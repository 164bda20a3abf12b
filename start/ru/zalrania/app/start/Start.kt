/*
 * Replays a script of JSON-lines steps against MainActivity under Robolectric and prints what
 * changed after each step. run reads the file named by the calls system property and builds a
 * launch intent from the first line when it has one. It then opens a Host and, for every remaining
 * line, calls play to act on the page, the activity or the fake providers, followed by report.
 * report prints plugin answers, loaded URLs, page events and started activities. play and report
 * share pending and loaded, so each answer and each URL is printed once, whenever it appears. main
 * sets the property from its first argument and runs the test through JUnitCore.
 */
package ru.zalrania.app.start

import android.content.Intent
import android.net.Uri
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.zalrania.app.MainActivity
import ru.zalrania.app.health.PermissionsRationaleActivity
import ru.zalrania.app.stubs.HealthConnectStub
import ru.zalrania.app.stubs.PageWebView
import java.io.File
import java.time.Instant
import kotlin.system.exitProcess

/**
 * Starts the app as a phone would, MainActivity under Robolectric, and plays the web page's and the
 * phone's part from a JSON-lines file (see README), printing what the plugin answered and what the
 * app did.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // Blank lines and lines starting with # are dropped, so a script can carry its own notes;
        // main must have set the calls property to an existing file first.
        val lines = File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val first = lines.firstOrNull()?.let(::JSONObject)
        // Only a first line holding a launch object becomes the starting intent; otherwise that
        // line is played as an ordinary step.
        val launch = first?.optJSONObject("launch")?.let(::intent)
        Host(launch).use { host ->
            println("started ${host.activity.javaClass.simpleName}: plugin ${host.activity.bridge.getPlugin("ZalraniaHealth")?.id}, server ${host.serverUrl}")
            report(host)
            // For example, lines [launch, call, back] start with the launch intent, and drop(1)
            // plays only call and back.
            for (line in lines.drop(if (launch != null) 1 else 0)) {
                println("> $line")
                play(host, JSONObject(line))
                report(host)
            }
        }
    }

    /**
     * A step runs the first branch whose key it has, in the order below, so a step holding both
     * call and back only sends the call.
     */
    private fun play(host: Host, step: JSONObject) {
        val page = host.page
        when {
            step.has("call") -> {
                val id = page.send(step.getString("call"), step.optJSONObject("options") ?: JSONObject())
                try {
                    // An answer missing after 5000 ms is taken as the plugin waiting on the user;
                    // the id goes into pending either way, so report prints the answer whenever it
                    // arrives.
                    page.waitFor(5_000) { page.answer(id) }
                } catch (_: IllegalStateException) {
                    println("  waiting for the user")
                }
                pending.add(id)
            }
            step.has("listen") -> page.listen(step.getString("listen"))
            step.has("intent") -> host.controller.newIntent(intent(step.getJSONObject("intent")))
            step.has("back") -> {
                host.activity.onBackPressedDispatcher.onBackPressed()
                // Going back loads no URL, so the page now shown is printed here.
                if (!host.activity.isFinishing) println("  back to ${host.activity.bridge.webView.url}")
            }
            step.has("pause") -> host.controller.pause()
            step.has("resume") -> host.controller.resume()
            step.has("webError") -> step.getJSONObject("webError").let {
                host.failLoad(it.getString("url"), it.getInt("code"), it.optBoolean("mainFrame", true))
            }
            step.has("workout") -> step.getJSONObject("workout").let {
                // minutes defaults to 30 and type to running; distance stays null unless distanceM
                // is given.
                host.addWorkout(Instant.parse(it.getString("start")), it.optLong("minutes", 30),
                    it.optInt("type", ExerciseSessionRecord.EXERCISE_TYPE_RUNNING), if (it.has("distanceM")) it.getDouble("distanceM") else null)
            }
            step.has("grant") -> HealthConnectStub.permissions.grantPermissions(strings(step.getJSONArray("grant")))
            step.has("revoke") -> strings(step.getJSONArray("revoke")).forEach { HealthConnectStub.permissions.revokePermission(it) }
            // Any value other than "available" makes the SDK unavailable.
            step.has("healthConnect") -> HealthConnectStub.sdkStatus =
                if (step.getString("healthConnect") == "available") HealthConnectClient.SDK_AVAILABLE else HealthConnectClient.SDK_UNAVAILABLE
            step.has("answer") -> host.answerPrompt(strings(step.getJSONArray("answer")))
            step.has("wait") -> page.idleFor(step.getLong("wait"))
            step.has("worker") -> println("  background work: " + (host.runBackgroundWork()?.let { "${it.state}, attempts ${it.runAttemptCount}" } ?: "none scheduled"))
            step.has("rationale") -> Robolectric.buildActivity(PermissionsRationaleActivity::class.java).setup()
                .get().let { println("  rationale screen ${if (it.isFinishing) "closed" else "open"}") }
            else -> println("  unknown step")
        }
        // Settles the page after every step, so the following report sees the step's effects.
        page.idle()
    }

    /**
     * How many entries of PageWebView.loaded have been printed; with 3 printed and 5 held, report
     * prints the last 2 and stores 5.
     */
    private var loaded = 0
    /**
     * Ids of sent calls whose answers have not been printed yet.
     */
    private val pending = ArrayList<String>()

    /** What the app did since the last look: URLs loaded, events, activities started or finished. */
    private fun report(host: Host) {
        host.page.idle()
        // Loops over a copy because answered ids are removed inside the loop.
        for (id in pending.toList()) {
            val a = host.page.answer(id) ?: continue
            // A success answer with no data prints as {}.
            println(if (a.optBoolean("success")) "  resolved ${a.opt("data") ?: "{}"}" else "  rejected ${a.opt("error")}")
            pending.remove(id)
        }
        PageWebView.loaded.drop(loaded).forEach { println("  loaded $it") }
        loaded = PageWebView.loaded.size
        host.page.events().forEach { (name, data) -> println("  event $name $data") }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains every activity start Robolectric recorded since the last report, printing the
        // intent's action, or its class name when there is no action, followed by its data URI.
        while (true) {
            val i = app.nextStartedActivity ?: break
            println("  started ${i.action ?: i.component?.className} ${i.dataString ?: ""}".trimEnd())
        }
        if (host.activity.isFinishing) println("  activity finished")
    }

    /**
     * url sets the extra; data makes it an ACTION_VIEW deep link. Both may be present.
     */
    private fun intent(o: JSONObject): Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).apply {
        if (o.has("url")) putExtra(MainActivity.EXTRA_URL, o.getString("url"))
        if (o.has("data")) { action = Intent.ACTION_VIEW; data = Uri.parse(o.getString("data")) }
    }

    /**
     * Returns a set, so repeated permission names count once.
     */
    private fun strings(a: org.json.JSONArray) = (0 until a.length()).map { a.getString(it) }.toSet()

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("calls", args[0])
            // Prints every failure's trace and exits 0 only when the run had no failures.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
