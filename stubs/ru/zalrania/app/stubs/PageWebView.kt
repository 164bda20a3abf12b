// Robolectric's WebView runs no page: this shadow keeps what the app sends to the page (every
// evaluateJavascript script, Capacitor's answers and events among them) and every URL it loads,
// each also a history entry as in a phone's WebView, so canGoBack, goBack and url follow them.
// ShadowServiceWorkerController stands in for the service worker control that Capacitor sets up at
// start and that Robolectric's WebView lacks.
package ru.zalrania.app.stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.Collections

@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun loadUrl(url: String) {
        loaded.add(url)
        super.loadUrl(url)
        pushEntryToHistory(url)
    }

    companion object {
        val scripts: MutableList<String> = Collections.synchronizedList(ArrayList())
        val loaded: MutableList<String> = Collections.synchronizedList(ArrayList())
    }
}

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        private val controller = object : ServiceWorkerController() {
            var client: ServiceWorkerClient? = null
            // Service worker settings throw here, whereas Android returns a settings object.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            // The client is only stored and never called, whereas Android routes service worker
            // requests to it.
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) { this.client = client }
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}
