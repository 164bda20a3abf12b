/*
 * Exposes a Capacitor plugin that lets the web page drive Health Connect permissions and syncing,
 * account linking to the server, a PKCE sign-in launch, QR login scanning, push-permission prompts
 * and settings shortcuts. Each plugin method first checks the WebView's current origin through
 * allowed(), then either answers at once or launches a coroutine on the main-thread scope that
 * resolves or rejects the PluginCall. Health Connect access and uploads go through the lazily
 * built HealthSyncRunner. Link state, timestamps, the PKCE verifier and the cached last sync sit
 * behind the lazily built ZalraniaApi. On resume the plugin re-syncs the push token and may start
 * a throttled automatic sync, whose result reaches the page as a synced event; the scope is
 * cancelled on destroy.
 */
package ru.zalrania.app.health

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import androidx.activity.result.ActivityResult
import androidx.browser.customtabs.CustomTabsIntent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import ru.zalrania.app.api.ApiException
import ru.zalrania.app.api.ServerUrl
import ru.zalrania.app.api.ZalraniaApi
import ru.zalrania.app.push.PushSupport

@CapacitorPlugin(
    name = "ZalraniaHealth",
    permissions = [Permission(
        alias = "notifications",
        strings = [Manifest.permission.POST_NOTIFICATIONS],
    )],
)
class ZalraniaHealthPlugin : Plugin() {

    /**
     * The Main dispatcher keeps coroutine code on the UI thread, where the bridge and activity are
     * touched. The SupervisorJob keeps one failed launch from cancelling the others, and
     * handleOnDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Built on first use with the server origin at that moment; because of lazy, a later change of
     * the bridge URL is not seen by this instance.
     */
    private val api by lazy { ZalraniaApi(context, serverBase()) }

    /**
     * Origin of the bridge's server URL, also used as the base handed to ZalraniaApi.
     */
    private fun serverBase(): String = ServerUrl.origin(bridge.serverUrl)

    /**
     * Guard privileged plugin methods by the WebView origin (optionally also accepting the apex
     * origin). Single point of enforcement: every sensitive method calls this first.
     */
    private fun allowed(call: PluginCall, apex: Boolean = false): Boolean {
        // A var because the UI-thread lambda below assigns it and this thread reads it after the
        // latch.
        var url: String? = null
        // WebView.url must be read on the UI thread. On the main thread it is read directly;
        // otherwise the read is posted there and this thread blocks on the latch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            url = bridge.webView.url
        } else {
            val latch = CountDownLatch(1)
            activity.runOnUiThread {
                url = bridge.webView.url
                latch.countDown()
            }
            // Waits at most two seconds; if the posted read has not run by then, url is still null
            // when compared below.
            latch.await(2, TimeUnit.SECONDS)
        }
        // Accepts the page only when its URL shares the origin of the bridge's server URL. With
        // apex set, the server's apex origin is also accepted, and only oauth asks for that.
        var ok = ServerUrl.sameOrigin(url, bridge.serverUrl)
        if (!ok && apex) {
            val apexOrigin = ServerUrl.apexOrigin(bridge.serverUrl)
            ok = apexOrigin != null && ServerUrl.sameOrigin(url, apexOrigin)
        }
        // Rejection happens here, so callers just return on false and do not reject again.
        if (!ok) call.reject("forbidden origin")
        return ok
    }

    /**
     * Set while an automatic sync runs, so that a second resume cannot start another one.
     */
    private val autoRunning = AtomicBoolean(false)
    /**
     * Built on first use with the same ZalraniaApi instance that the plugin itself uses.
     */
    private val runner by lazy { HealthSyncRunner(context, api) }
    /**
     * 15 * 60 * 1000 = 900000 ms, the least gap between automatic syncs.
     */
    private companion object { const val AUTO_SYNC_EVERY_MS = 15 * 60 * 1000L }

    /**
     * Gives Capacitor a non-null Bundle even when the base implementation returns none.
     */
    override fun saveInstanceState(): Bundle = super.saveInstanceState() ?: Bundle()

    /**
     * Cancels every coroutine launched from scope before the base class tears down.
     */
    override fun handleOnDestroy() {
        scope.cancel()
        super.handleOnDestroy()
    }

    private fun client(): HealthConnectClient = runner.client()

    /**
     * The status string "available" is the only value that unlocks permission reads, prompts and
     * syncs in this plugin.
     */
    private fun sdkStatusName(): String = runner.sdkStatusName()

    /** Permission JS payload (NOT for link/unlink, which return linked). */
    private fun statusJson(sdk: String, granted: Set<String>): JSObject = JSObject().apply {
        put("sdkStatus", sdk)
        put("granted", JSArray().apply { granted.sorted().forEach { put(it) } })
        put("allGranted", granted.containsAll(HealthTypes.permissions))
    }

    @PluginMethod
    fun status(call: PluginCall) {
        if (!allowed(call)) return
        // The SDK status is taken on the calling thread before the coroutine starts and is passed
        // in.
        val sdk = sdkStatusName()
        scope.launch { status(sdk, call) }
    }

    private suspend fun status(sdk: String, call: PluginCall) {
        try {
            // Permissions can only be queried when the Health Connect SDK is available
            val granted = if (sdk == "available") {
                client().permissionController.getGrantedPermissions()
            } else {
                emptySet()
            }
            // Only the app's health-data permissions are reported in granted, while the background
            // permission is checked against the full set returned by Health Connect.
            val requested = granted.intersect(HealthTypes.permissions)
            val obj = statusJson(sdk, requested)
            obj.put("backgroundAvailable", runner.backgroundAvailable())
            val backgroundGranted =
                granted.contains(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
            obj.put("backgroundGranted", backgroundGranted)
            // Each status call rewrites the stored background flag to match Health Connect, so a
            // grant revoked in system settings is cleared here.
            if (backgroundGranted) {
                api.markBackgroundEnabled()
            } else {
                api.clearBackgroundEnabled()
            }
            // Adds the link and push fields. This may call the server, so a failure there rejects
            // the whole status call.
            putLinkInfo(obj)
            call.resolve(obj)
        } catch (e: Exception) {
            call.reject(e.message ?: "status failed", e)
        }
    }

    /**
     * Fills the link-related part of the status payload. The time and device fields are null
     * unless linked, and stored values of zero or below also become null.
     */
    private suspend fun putLinkInfo(o: JSObject) {
        val isLinked = api.isLinked()
        val freshName = if (isLinked) api.me() else null
        // The link flag is read again after me(), and this second reading decides every field
        // below.
        val linked = api.isLinked()
        o.put("linked", linked)
        // Prefer the freshly fetched name; when linked without one, fall back to the cached name.
        o.put("userName", freshName ?: (if (linked) api.cachedName() else null) ?: JSONObject.NULL)
        o.put("notificationsGranted", PushSupport.notificationsEnabled(context))
        o.put("pushReady", PushSupport.ready(context))
        o.put("base", api.base())
        // Timestamps and the device id are reported only for an active link.
        o.put("backgroundEnabledAt", if (linked) api.backgroundEnabledAt().takeIf { it > 0 } ?: JSONObject.NULL else JSONObject.NULL)
        o.put("linkedAt", if (linked) api.linkedAt().takeIf { it > 0 } ?: JSONObject.NULL else JSONObject.NULL)
        o.put("lastBackgroundSyncAt", if (linked) api.lastBackgroundAt().takeIf { it > 0 } ?: JSONObject.NULL else JSONObject.NULL)
        o.put("deviceId", if (linked) api.deviceId().takeIf { it > 0 } ?: JSONObject.NULL else JSONObject.NULL)
    }

    /** Open the sign-in page in the system browser with a PKCE challenge. */
    @PluginMethod
    fun oauth(call: PluginCall) {
        if (!allowed(call, true)) return
        // Allowlist: only our own host (origin or apex), https or the server's scheme, and an /auth/ path.
        // Anything else is rejected, so this never opens an arbitrary URL via CustomTabs.
        val url = call.getString("url").orEmpty()
        val uri = Uri.parse(url)
        val base = Uri.parse(ServerUrl.origin(bridge.serverUrl))
        val host = uri.host.orEmpty()
        val apexHost = ServerUrl.apexOrigin(bridge.serverUrl)?.let { Uri.parse(it).host }
        // The host must equal the server host or its apex host exactly; ports are not compared
        // here, unlike in the QR check.
        val okHost = (host == base.host) || (apexHost != null && host == apexHost)
        // https is always accepted; any other scheme only when it matches the server's, e.g. http
        // for an http server.
        val okScheme = uri.scheme == "https" || uri.scheme == base.scheme
        // Only the first path segment is checked, so /auth/login passes while /authx or a bare /
        // does not.
        if (!okHost || !okScheme || uri.pathSegments.firstOrNull() != "auth") {
            call.reject("Неизвестный адрес входа")
            return
        }
        scope.launch {
            try {
                // 32 random bytes give a 43-character base64url verifier with no padding. Its
                // SHA-256 digest, also 32 bytes, encodes to a 43-character challenge.
                val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
                val verifier = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.toByteArray(Charsets.US_ASCII))
                val challenge = Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                // The verifier is stored on the device before the browser opens, and only the
                // challenge goes into the URL; each call generates a fresh pair.
                api.saveVerifier(verifier)
                // Rebuild the URL with the page's query params, dropping any `app` param and
                // setting a single `app` to the base64url SHA-256(verifier) challenge.
                val b = uri.buildUpon().clearQuery()
                // Example: for /auth/start?next=/a&app=x&next=/b the rebuilt query is
                // next=/a&next=/b&app=<challenge>, keeping both next values.
                for (k in uri.queryParameterNames) {
                    if (k == "app") continue
                    for (v in uri.getQueryParameters(k)) b.appendQueryParameter(k, v)
                }
                val launchUri = b.appendQueryParameter("app", challenge).build()
                // CustomTabs needs the activity, so the launch is posted to the UI thread. The
                // call resolves only after launchUrl returns without throwing.
                activity.runOnUiThread {
                    try {
                        CustomTabsIntent.Builder().build().launchUrl(activity, launchUri)
                        call.resolve()
                    } catch (e: Exception) {
                        call.reject("Не удалось открыть браузер")
                    }
                }
            } catch (e: Exception) { call.reject(e.message ?: "oauth failed", e) }
        }
    }

    /** Whether Google Play services, needed by the scanner, are available (no scan started). */
    @PluginMethod
    fun scanQrAvailable(call: PluginCall) {
        if (!allowed(call)) return
        // Only checks availability; scanQr repeats the same check itself before it starts a scan.
        val ok = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        call.resolve(JSObject().put("available", ok))
    }

    /** Open the Google Play services barcode scanner and return the ZalraNia login URL on our host. */
    @PluginMethod
    fun scanQr(call: PluginCall) {
        if (!allowed(call)) return
        // QR codes must match the exact server origin; the apex origin that oauth allows is not
        // accepted here.
        val ours = Uri.parse(ServerUrl.origin(bridge.serverUrl))
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            != ConnectionResult.SUCCESS) {
            call.reject("На этом телефоне нет сервисов Google, сканер недоступен"); return
        }
        // The scanner client is built and started on the UI thread, and an exception there rejects
        // the call instead of escaping.
        activity.runOnUiThread {
            try {
                startScanner(call, ours)
            } catch (e: Exception) { call.reject("Сканер недоступен: ${e.message ?: "ошибка"}") }
        }
    }

    private fun startScanner(call: PluginCall, ours: Uri) {
        // Limits detection to QR codes, so other barcode types never reach the success listener.
        val opts = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        val scanner = GmsBarcodeScanning.getClient(activity, opts)
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                val v = Uri.parse(barcode.rawValue.orEmpty())
                val okScheme = v.scheme == ours.scheme
                // The port is compared too. Uri.port is -1 when no port is written, so a code with
                // an explicit default port does not match an origin written without one.
                val okHost = v.host == ours.host && v.port == ours.port
                // The path must be exactly /site/enter, so a trailing slash or an extra segment is
                // refused.
                val okPath = v.path == "/site/enter"
                val ticket = v.getQueryParameter("ticket")
                if (okScheme && okHost && okPath && ServerUrl.isTicket(ticket)) {
                    // login ticket -> enter URL on our server
                    call.resolve(JSObject().put("url", ServerUrl.enterUrl(bridge.serverUrl, ticket!!, null)))
                } else {
                    call.reject("Это не код входа ZalraNia")
                }
            }
            .addOnCanceledListener { call.reject("cancelled") }
            .addOnFailureListener { call.reject("Сканер недоступен: ${it.message ?: "ошибка"}") }
    }

    /** Link this phone using the WebView session cookies. */
    @PluginMethod
    fun link(call: PluginCall) {
        if (!allowed(call)) return
        // The cookie for the API base is read before the coroutine starts and is then sent with
        // the link request.
        val cookie = ZalraniaApi.cookieFor(api.base())
        scope.launch {
            try {
                // The steps after api.link run in order, and an exception from any of them rejects
                // the call even though the link request itself has already succeeded.
                val name = api.link(cookie)
                // persist this host for later syncs
                api.rememberServerBase()
                BackgroundSync.ensure(context)   // arm the background worker
                PushSupport.sync(context, api)   // register for pushes
                call.resolve(JSObject().put("linked", true).put("userName", name ?: JSONObject.NULL))
            } catch (e: ApiException) {
                call.reject(e.message)
            } catch (e: Exception) { call.reject(e.message ?: "link failed", e) }
        }
    }

    /** Ask the POST_NOTIFICATIONS runtime prompt (Android 13+), then sync the push token.
     *  Always resolves with the resulting `notificationsGranted`. */
    @PluginMethod
    fun requestNotificationPermission(call: PluginCall) {
        if (!allowed(call)) return
        // Below Android 13 there is no runtime prompt, so the call resolves at once with the
        // current state, just as it does when the permission is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            getPermissionState("notifications") == PermissionState.GRANTED
        ) {
            // The token sync runs in the background; the resolve below does not wait for it.
            scope.launch { PushSupport.sync(context, api) }
            call.resolve(JSObject().put("notificationsGranted", PushSupport.notificationsEnabled(context)))
            return
        }
        // Otherwise Capacitor shows the prompt and calls onNotificationsResult with the same call.
        requestPermissionForAlias("notifications", call, "onNotificationsResult")
    }

    @PermissionCallback
    private fun onNotificationsResult(call: PluginCall) {
        // Resolves whether the user allowed or denied; the page reads notificationsGranted to tell
        // which.
        scope.launch { PushSupport.sync(context, api) }
        call.resolve(JSObject().put("notificationsGranted", PushSupport.notificationsEnabled(context)))
    }

    @PluginMethod
    fun unlink(call: PluginCall) {
        if (!allowed(call)) return
        // force defaults to false when the page omits it.
        val force = call.getBoolean("force", false) ?: false
        scope.launch {
            try {
                api.unlink(force)
                call.resolve(JSObject().put("linked", false))
            } catch (e: ApiException) {
                call.reject(e.message)
            } catch (e: Exception) { call.reject(e.message ?: "unlink failed", e) }
        }
    }

    @PluginMethod
    fun sync(call: PluginCall) {
        if (!allowed(call)) return
        // Rejects before launching when Health Connect is not available, so runner.sync only
        // starts with the SDK present.
        if (sdkStatusName() != "available") {
            call.reject("Health Connect недоступен"); return
        }
        scope.launch {
            try {
                val res = runner.sync()
                // The runner's result is re-parsed from its string form into a JSObject for the
                // page.
                call.resolve(JSObject(res.toString()))
            } catch (e: ApiException) {
                call.reject(e.message)
            } catch (e: Exception) { call.reject(e.message ?: "sync failed", e) }
        }
    }

    /** Last synced result kept on-device, so the UI restores it without re-uploading. */
    @PluginMethod
    fun lastSync(call: PluginCall) {
        if (!allowed(call)) return
        scope.launch {
            try {
                val last = api.lastSync()
                // Without a cached result the page gets only has=false; otherwise it gets the
                // cached object plus has=true.
                call.resolve(if (last != null) JSObject(last).put("has", true) else JSObject().put("has", false))
            } catch (e: Exception) { call.reject(e.message ?: "lastSync failed", e) }
        }
    }

    /** On foreground, re-sync the push token, and auto-sync if enough time has passed. */
    override fun handleOnResume() {
        super.handleOnResume()
        // The push token sync and autoSync run independently; autoSync returns at once if an
        // earlier run is still active.
        scope.launch { PushSupport.sync(context, api) }
        autoSync()
    }

    /** Re-upload from Health Connect if linked + permitted + the interval elapsed; the result is
     *  emitted to the web UI as a `synced` event. */
    private fun autoSync() {
        // compareAndSet lets only one automatic run proceed. The finally block releases the flag
        // on every exit path, including the early returns.
        if (!autoRunning.compareAndSet(false, true)) return
        scope.launch {
            try {
                // The checks stop in order: not linked, no SDK, any health permission missing,
                // interval not elapsed. Remembering the base and arming the worker happen whenever
                // the device is linked.
                if (!api.isLinked()) return@launch
                api.rememberServerBase()          // remember the working host
                BackgroundSync.ensure(context)    // make sure the background worker is scheduled
                if (sdkStatusName() != "available") return@launch   // no Health Connect -> nothing to sync
                val granted = client().permissionController.getGrantedPermissions()
                if (!granted.containsAll(HealthTypes.permissions)) return@launch
                val last = api.lastAutoAt()
                val now = System.currentTimeMillis()
                // Example: last run at 10:00 and resume at 10:10 gives 600000 ms < 900000, so
                // nothing runs; at 10:16 the gap is 960000 ms and a sync starts.
                if (now - last < AUTO_SYNC_EVERY_MS) return@launch
                // The new time is saved before uploading and put back below if the sync throws, so
                // a failed run does not delay the next attempt by a full interval.
                api.saveLastAutoAt(now)
                try {
                    val res = runner.sync()
                    // An automatic run has no PluginCall, so its result reaches the page only as
                    // this event.
                    notifyListeners("synced", JSObject(res.toString()))   // -> web UI
                } catch (e: Exception) {
                    api.saveLastAutoAt(last)          // sync failed -> restore the previous time
                }
            } catch (e: Exception) {
            } finally {
                autoRunning.set(false)
            }
        }
    }


    /** User picked a trainer activity: send the choice, then update the on-device lastSync
     *  with the returned result. */
    @PluginMethod
    @Throws(JSONException::class)
    fun choose(call: PluginCall) {
        if (!allowed(call)) return
        val body = JSONObject()
        // A missing activityId rejects with that key as the message and returns. The optional ids
        // are added only when present, and own only when true.
        val aid = call.getInt("activityId") ?: return call.reject("activityId")
        body.put("activityId", aid)
        call.getInt("trainingId")?.let { body.put("trainingId", it) }
        call.getInt("trainerId")?.let { body.put("trainerId", it) }
        if (call.getBoolean("own") == true) body.put("own", true)
        scope.launch {
            try {
                // The server response replaces the result of each cached session whose result has
                // the same activityId. The cache is rewritten only when a lastSync exists and has
                // a sessions array.
                val r = api.choose(body)
                // update the on-device last-sync cache with the returned result
                val last = api.lastSync()
                if (last != null) {
                    val merged = JSONObject(last)
                    val sessions = merged.optJSONArray("sessions")
                    if (sessions != null) {
                        for (i in 0 until sessions.length()) {
                            val s = sessions.getJSONObject(i)
                            val res = s.optJSONObject("result")
                            if (res != null && res.optInt("activityId") == body.getInt("activityId")) s.put("result", r)
                        }
                        api.saveLastSync(merged.toString())
                    }
                }
                // The page gets the server response whether or not the cache held a matching
                // session.
                call.resolve(JSObject(r.toString()))
            } catch (e: ApiException) {
                call.reject(e.message)
            } catch (e: Exception) { call.reject(e.message ?: "choose failed", e) }
        }
    }

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        if (!allowed(call)) return
        if (sdkStatusName() != "available") {
            call.reject("Health Connect недоступен"); return
        }
        // The Health Connect contract builds the prompt intent for all HealthTypes.permissions,
        // and Capacitor routes the answer to onPermissionsResult.
        val contract = PermissionController.createRequestPermissionResultContract()
        val intent = contract.createIntent(context, HealthTypes.permissions)
        startActivityForResult(call, intent, "onPermissionsResult")
    }

    @ActivityCallback
    private fun onPermissionsResult(call: PluginCall?, result: ActivityResult) {
        // When Capacitor no longer holds the saved call, nothing is resolved.
        if (call == null) return
        try {
            val contract = PermissionController.createRequestPermissionResultContract()
            val granted = contract.parseResult(result.resultCode, result.data)
            // Resolves with the parsed grants narrowed to HealthTypes.permissions, without the
            // link and background fields that status adds.
            call.resolve(statusJson(sdkStatusName(), granted.intersect(HealthTypes.permissions)))
        } catch (e: Exception) { call.reject(e.message ?: "permissions failed", e) }
    }

    /** Launch the Health Connect *background* permission prompt (separate from foreground reads). */
    @PluginMethod
    fun requestBackgroundPermission(call: PluginCall) {
        if (!allowed(call)) return
        // Both Health Connect and background reads, as runner.backgroundAvailable reports them,
        // must be present; otherwise the prompt is never shown.
        if (sdkStatusName() != "available" || !runner.backgroundAvailable()) {
            call.reject("Фоновая отправка на этом телефоне недоступна"); return
        }
        val contract = PermissionController.createRequestPermissionResultContract()
        val intent = contract.createIntent(context, setOf(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND))
        startActivityForResult(call, intent, "onBackgroundPermissionResult")
    }

    @ActivityCallback
    private fun onBackgroundPermissionResult(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        try {
            val contract = PermissionController.createRequestPermissionResultContract()
            val granted = contract.parseResult(result.resultCode, result.data)
            val ok = granted.contains(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
            // Only a grant is recorded here; clearing the stored flag after a revoke is left to
            // status.
            if (ok) scope.launch { api.markBackgroundEnabled() }   // remember when background access was granted
            call.resolve(JSObject().put("backgroundGranted", ok))
        } catch (e: Exception) { call.reject(e.message ?: "permission failed", e) }
    }

    /** Open the battery-optimization settings (or this app's details screen as a fallback)
     *  so the user can set "Unrestricted". */
    @PluginMethod
    fun openBatterySettings(call: PluginCall) {
        if (!allowed(call)) return
        // Tried in order: the battery optimization list first, then this app's details screen.
        val intents = listOf(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
        )
        for (i in intents) {
            try {
                // NEW_TASK lets startActivity run from a non-Activity context. The first intent
                // that starts resolves the call and returns, and a failure moves on to the next
                // intent.
                context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                call.resolve(); return
            } catch (e: Exception) { /* try next */ }
        }
        call.reject("Не удалось открыть настройки")
    }

    /** Open Health Connect settings, or the Play Store when it's missing. Resolves
     *  only when it actually opened (rejects otherwise). */
    @PluginMethod
    fun openSettings(call: PluginCall) {
        if (!allowed(call)) return
        try {
            // When Health Connect is not available, openPlay is used instead. An exception from
            // either path, including openPlay's fallback, rejects the call.
            if (sdkStatusName() == "available") {
                val i = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            } else {
                openPlay()
            }
            call.resolve()
        } catch (e: Exception) { call.reject(e.message ?: "open failed", e) }
    }

    /** Open Health Connect in the Play Store app, or its web page if the store app can't be opened. */
    private fun openPlay() {
        val market = Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding")
        val web = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata")
        // Tries the store app first. If starting that intent throws, the same listing opens as a
        // web page, and a failure there propagates to openSettings.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, market).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: Exception) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, web).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /** Dump a 1-30 day window of Health Connect sessions (HealthSyncRunner's session JSON). */
    @PluginMethod
    fun readSessions(call: PluginCall) {
        if (!allowed(call)) return
        // A missing days value defaults to 14, and any value is clamped to 1..30, so 0 becomes 1
        // and 45 becomes 30.
        val days = (call.getInt("days") ?: 14).coerceIn(1, 30)
        if (sdkStatusName() != "available") {
            call.reject("Health Connect недоступен"); return
        }
        scope.launch { readSessions(call, days) }
    }

    private suspend fun readSessions(call: PluginCall, days: Int) {
        try {
            // The runner's session JSON is resolved as is, and any failure becomes a rejection.
            val json = runner.readSessionsJson(days)
            call.resolve(json)
        } catch (e: Exception) {
            call.reject(e.message ?: "read failed", e)
        }
    }

}
