/*
 * Robolectric tests of MainActivity's navigation, driven through Host. They cover plugin
 * registration and the first load, the offline fallback on network errors, back handling, which
 * push URLs may open, the sign-in return link and the privacy rationale screen. PageWebView.loaded
 * records every URL the WebView was asked to load, so most checks compare its contents before and
 * after an intent or a simulated failure.
 */
package ru.zalrania.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebViewClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.zalrania.app.health.PermissionsRationaleActivity
import ru.zalrania.app.health.ZalraniaHealthPlugin
import ru.zalrania.app.start.Host
import ru.zalrania.app.stubs.PageWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each access reads the application of the current Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The intent a notification tap delivers, with the page to open in EXTRA_URL.
     */
    private fun push(url: String) = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_URL, url)
    /**
     * The deep link the browser returns to after sign-in, carrying the ticket as a query
     * parameter.
     */
    private fun enter(ticket: String) = Intent(Intent.ACTION_VIEW, Uri.parse("ru.zalrania.app://enter?ticket=$ticket"))

    @Test
    fun startRegistersPluginLoadsServerAndCreatesPushChannel() = Host().use { h ->
        assertNotNull(h.activity.bridge.getPlugin("ZalraniaHealth")?.instance as? ZalraniaHealthPlugin)
        // The first thing the WebView loads is the configured server URL.
        assertEquals(h.serverUrl, PageWebView.loaded.first())
        assertEquals(1, app.getSystemService(NotificationManager::class.java)!!.notificationChannels.size)
    }

    @Test
    fun networkErrorOfMainFrameOpensOfflinePage() = Host().use { h ->
        val failed = "${h.serverUrl}/trainings?id=5"
        // Neither a bad-URL error nor a host-lookup failure of a sub-frame counts as being
        // offline, so the load list keeps only the first server load.
        h.failLoad(failed, WebViewClient.ERROR_BAD_URL)
        h.failLoad(failed, WebViewClient.ERROR_HOST_LOOKUP, mainFrame = false)
        assertEquals(listOf(h.serverUrl), PageWebView.loaded)
        h.failLoad(failed, WebViewClient.ERROR_HOST_LOOKUP)
        // The offline page is the local index.html with the failed URL in its fragment. The URL is
        // percent-encoded so that its slashes, question mark and equals sign do not break the
        // local URL.
        assertEquals("https://localhost/index.html#" + Uri.encode(failed), PageWebView.loaded.last())
    }

    @Test
    fun backWalksHistoryAndLeavesAtStartOrOnOfflinePage() {
        Host().use { h ->
            h.controller.newIntent(push("${h.serverUrl}/news/12")); h.page.idle()
            // Back from the pushed page returns to the start page and does not finish the
            // activity.
            h.activity.onBackPressedDispatcher.onBackPressed()
            assertEquals(h.serverUrl, h.activity.bridge.webView.url)
            assertFalse(h.activity.isFinishing)
            // Once the offline page is showing, back finishes the activity instead of walking
            // history.
            h.failLoad(h.serverUrl, WebViewClient.ERROR_CONNECT)
            h.activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(h.activity.isFinishing)
        }
        Host().use { h ->
            h.activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(h.activity.isFinishing)
            // Android 12+ only moves the app back: when it returns, back walks history again.
            h.controller.newIntent(push("${h.serverUrl}/news/12")); h.page.idle()
            h.activity.onBackPressedDispatcher.onBackPressed()
            assertEquals(h.serverUrl, h.activity.bridge.webView.url)
        }
    }

    @Test
    fun pushUrlOnlyOnServerOrigin() {
        // Matches the server URL Host reads from the Capacitor config, so this push counts as our
        // own origin.
        val server = "http://127.0.0.1:18787"
        Host(push("$server/news?id=1")).use { h ->
            assertEquals("${h.serverUrl}/news?id=1", PageWebView.loaded.last())
            // The three refused forms are another host, our host with user info, and our host on
            // another port. None of them may change the last load.
            for (foreign in listOf("https://evil.example/x", "http://user@127.0.0.1:18787/x", "http://127.0.0.1:1/x")) {
                h.controller.newIntent(push(foreign)); h.page.idle()
            }
            assertEquals("${h.serverUrl}/news?id=1", PageWebView.loaded.last())
            h.controller.newIntent(push("${h.serverUrl}/trainings/7")); h.page.idle()
            assertEquals("${h.serverUrl}/trainings/7", PageWebView.loaded.last())
        }
    }

    @Test
    fun signInReturnLinkEntersOnceWithStoredVerifier() = Host().use { h ->
        val ticket = "abcdefghijklmnopqrstuvwxyz_-0123"
        // The sleep gives the app time to handle the link off the main thread before the looper is
        // idled.
        h.controller.newIntent(enter(ticket)); Thread.sleep(300); h.page.idle()
        assertEquals(1, PageWebView.loaded.size) // no verifier stored yet
        // Starting oauth stores the verifier that a later return link needs.
        h.ok("oauth", JSONObject().put("url", "${h.serverUrl}/auth/login"))
        // A ticket of the wrong form is ignored even though a verifier is now stored.
        h.controller.newIntent(enter("short")); Thread.sleep(300); h.page.idle()
        assertEquals(1, PageWebView.loaded.size)
        h.controller.newIntent(enter(ticket))
        val url = h.page.waitFor { PageWebView.loaded.drop(1).firstOrNull() }
        // A valid ticket opens the server's enter page with the ticket and the stored verifier.
        assertTrue(url, url.startsWith("${h.serverUrl}/site/enter?ticket=$ticket&verifier="))
        // The verifier is used up, so the same link again loads nothing and the count stays at
        // two.
        h.controller.newIntent(enter(ticket)); Thread.sleep(300); h.page.idle()
        assertEquals(2, PageWebView.loaded.size)
    }

    @Test
    fun rationaleScreenOpensPrivacyPolicyAndCloses() {
        // setup() runs the rationale screen, which starts the browser on the policy page and
        // finishes itself at once.
        val screen = Robolectric.buildActivity(PermissionsRationaleActivity::class.java).setup().get()
        assertEquals("https://privacy-site.example/privacy", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(screen.isFinishing)
    }
}
