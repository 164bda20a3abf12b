/*
 * Plays the page's JavaScript from outside. send() posts a Capacitor message with a fresh callback
 * id to the WebView's androidBridge interface. The app's replies are taken from the scripts
 * PageWebView recorded, parsed out of the window.Capacitor.fromNative calls and matched by
 * callback id. Replies are posted on the main looper, so waitFor() and idle() must run it.
 * listen() and events() follow plugin events by the callback id of the addListener call.
 */
package ru.zalrania.app.start

import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import ru.zalrania.app.MainActivity
import ru.zalrania.app.stubs.PageWebView

/**
 * The web page's part of the app, played from outside: it calls the plugin through Capacitor's
 * bridge as the page's JavaScript does (androidBridge.postMessage) and reads Capacitor's answers
 * and events from what the app sends to the page.
 */
class Page(private val activity: MainActivity) {
    /**
     * Counts sent calls, so callback ids are unique within one Page.
     */
    private var next = 0
    /**
     * How many replies events() has already looked at.
     */
    private var read = 0
    /**
     * Callback id of each addListener call, mapped to its event name.
     */
    private val listeners = HashMap<String, String>()

    /** Calls a plugin method and waits for its answer: {success, data} or {success: false, error}. */
    fun call(method: String, options: JSONObject = JSONObject()): JSONObject = send(method, options).let { id -> waitFor { answer(id) } }

    /** Sends a plugin call as the page's JavaScript does; its callback id. */
    fun send(method: String, options: JSONObject = JSONObject()): String {
        // The first id is page-1.
        val id = "page-${++next}"
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "ZalraniaHealth")
            .put("methodName", method).put("options", options).toString())
        return id
    }

    /** The answer to the call [id], once it came. */
    fun answer(id: String): JSONObject? = answers().firstOrNull { it.optString("callbackId") == id }

    /** Starts listening for a plugin event; its payloads come from [events]. */
    fun listen(event: String) {
        // Events come back under the addListener call's callback id. Idling processes the
        // registration before the caller triggers anything.
        listeners[send("addListener", JSONObject().put("eventName", event))] = event
        idle()
    }

    /** Events delivered since the last look: (event name, payload). */
    fun events(): List<Pair<String, JSONObject>> {
        val all = answers()
        val fresh = all.drop(read)
        // read counts all replies, not only events, so replies to other calls made between looks
        // are passed over as well.
        read = all.size
        // Replies that do not belong to a listener are dropped.
        return fresh.mapNotNull { a -> listeners[a.optString("callbackId")]?.let { it to a.optJSONObject("data") } }
    }

    /** Every answer the app sent to the page (window.Capacitor.fromNative). */
    private fun answers(): List<JSONObject> = synchronized(PageWebView.scripts) {
        PageWebView.scripts.filter { it.startsWith(FROM_NATIVE) }
            .map { JSONObject(it.removePrefix(FROM_NATIVE).removeSuffix(")")) }
    }

    /** Runs the main looper until [probe] gives an answer. */
    fun <T : Any> waitFor(timeoutMs: Long = 20_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            // The probe runs after idling, so work that was just posted is seen.
            probe()?.let { return it }
            // The deadline is checked after the probe, so a result that arrives at the last moment
            // still counts.
            check(System.currentTimeMillis() < end) { "no answer in $timeoutMs ms" }
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for [ms] milliseconds. */
    fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Returns true once the time is up, while waitFor keeps running the looper until then.
        waitFor { if (System.currentTimeMillis() > end) true else null }
    }

    /** Runs what is due on the main looper. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("
    }
}
