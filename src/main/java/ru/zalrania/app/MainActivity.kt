package ru.zalrania.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeActivity
import com.getcapacitor.BridgeWebViewClient
import ru.zalrania.app.api.ServerUrl
import ru.zalrania.app.api.TokenStore
import ru.zalrania.app.health.ZalraniaHealthPlugin
import ru.zalrania.app.push.PushSupport

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Свой плагин регистрируем до super.onCreate(), где создаётся мост.
        registerPlugin(ZalraniaHealthPlugin::class.java)
        super.onCreate(savedInstanceState)

        // Офлайн: при недоступном сервере показываем не заглушку WebView, а
        // свою офлайн-страницу.
        bridge?.webView?.let { wv -> wv.webViewClient = OfflineAwareClient(bridge) }

        // Создаём канал пушей сразу при запуске.
        PushSupport.ensureChannel(this)

        // Тап по уведомлению при холодном старте: intent уже здесь, грузим его URL,
        // когда WebView поднят.
        bridge?.webView?.post { openPushUrl(intent) }

        // Системная «назад» ведёт по истории WebView, а не закрывает экран; возможность
        // считываем в момент нажатия. Дошли до дна или стоим на офлайн-странице — отдаём
        // штатной «назад» (выход).
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val wv = bridge?.webView
                // On the offline page, back exits instead of walking history.
                if (wv != null && wv.canGoBack() && !isOfflinePage(wv.url)) wv.goBack()
                else {
                    // The callback is switched off while re-dispatching, so the dispatcher
                    // reaches the default handler and does not loop back here; switched on again,
                    // so back walks history once the app comes back (Android 12+ keeps it alive).
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    // Второй и далее intent: при холодном старте intent обрабатывается в onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Тап по пушу.
        if (openPushUrl(intent)) return

        // Возврат по ссылке ru.zalrania.app://enter?ticket=...: снимаем её с intent и
        // открываем вход в веб по тикету с сохранённым верификатором.
        val data = intent.data ?: return
        if (data.scheme != "ru.zalrania.app" || data.host != "enter") return
        val ticket = data.getQueryParameter("ticket")
        if (!ServerUrl.isTicket(ticket)) return
        // Replaces the handled link so code that reads getIntent() later does not start the same
        // ticket entry again.
        setIntent(Intent())
        val base = bridge?.serverUrl
        // TokenStore is built and read off the UI thread. takeVerifier() deletes the verifier, so
        // a repeated link finds none and stops here.
        Thread {
            val verifier = TokenStore(this).takeVerifier() ?: return@Thread
            // isTicket() passed, so ticket is non-null here.
            val url = ServerUrl.enterUrl(base, ticket!!, verifier)
            runOnUiThread { bridge?.webView?.loadUrl(url) }
        }.start()
    }

    // Клиент WebView: при сетевой ошибке главного фрейма открывает офлайн-страницу,
    // передавая в хеше URL-кодированный адрес, который не загрузился.
    private class OfflineAwareClient(bridge: Bridge) :
        BridgeWebViewClient(bridge) {
        private val serverUrl = bridge.serverUrl ?: ""

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // Flushing after every page keeps session cookies even if the process dies without
            // onPause.
            CookieManager.getInstance().flush()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            if (!request.isForMainFrame) return
            // Только сетевые проблемы: таймаут, ошибка ввода-вывода, отказ соединения,
            // нет адреса. Остальные ошибки не маскируем.
            val code = error.errorCode
            if (code != WebViewClient.ERROR_TIMEOUT &&
                code != WebViewClient.ERROR_IO &&
                code != WebViewClient.ERROR_CONNECT &&
                code != WebViewClient.ERROR_HOST_LOOKUP
            ) return
            // A blank request URL falls back to the server address.
            val failed = request.url.toString().ifBlank { null }
            val query = Uri.encode(failed ?: serverUrl)
            view.loadUrl("https://localhost/index.html#$query")
        }
    }

    private fun openPushUrl(intent: Intent?): Boolean {
        val url = intent?.getStringExtra(EXTRA_URL) ?: return false
        // Removed before validation, so the same intent never loads the URL twice, even if it is
        // rejected.
        intent.removeExtra(EXTRA_URL)
        // Доверяем только адресам своего сервера: url из intent никто не проверял.
        val dest = ServerUrl.safePushUrl(url, bridge?.serverUrl) ?: return false
        bridge?.webView?.loadUrl(dest)
        return true
    }

    // Сохраняем куки WebView при сворачивании.
    override fun onPause() { CookieManager.getInstance().flush(); super.onPause() }
    override fun onStop() { CookieManager.getInstance().flush(); super.onStop() }

    /**
     * Prefix match, so the offline page counts with any hash.
     */
    private fun isOfflinePage(url: String?): Boolean = url?.startsWith(OFFLINE_PAGE) == true

    companion object {
        private const val OFFLINE_PAGE = "https://localhost/index.html"

        // Extra с адресом тапнутого пуша.
        const val EXTRA_URL = "url"
    }
}
