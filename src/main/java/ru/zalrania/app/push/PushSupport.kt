/*
 * Registers the device for push messages through Firebase Cloud Messaging and reports its token to
 * the server. ready() and notificationsEnabled() decide whether delivery is possible at all.
 * sync() reads the current token only when notifications can be shown, compares it with the last
 * value ZalraniaApi recorded as sent, and sends it only on change. It swallows every failure
 * except coroutine cancellation. Every token access first goes through firebase(), so a build
 * without Firebase settings never touches messaging. ensureChannel() has to run before
 * notifications are posted on Android 8+.
 */
package ru.zalrania.app.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await
import ru.zalrania.app.api.ZalraniaApi

/**
 * Пуши через Firebase Cloud Messaging. Без настроек Firebase-проекта (google_app_id и ключи
 * в ресурсах) токена нет, и никуда не обращаемся.
 */
object PushSupport {
    private const val CHANNEL_ID = "zalrania"

    /** Канал уведомлений приложения (Android 8+). */
    fun ensureChannel(context: Context) {
        // Creating a channel with an id that already exists updates it instead of adding a second
        // one, so this can run on every start. MainActivityTest expects exactly one channel after
        // start.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Уведомления ZalraNia", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /** Может ли приложение показывать уведомления: разрешение (Android 13+) и системный переключатель. */
    fun notificationsEnabled(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** Доставка пушей возможна: есть сервисы Google и настроен Firebase. */
    fun ready(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS &&
            firebase(context) != null

    /**
     * Отправляет на сервер push-токен устройства (null, если уведомления выключены или токена нет),
     * только когда он изменился. Не бросает: вызывается из корутин без try.
     */
    suspend fun sync(context: Context, api: ZalraniaApi) {
        try {
            // A device that is not linked has no server record to attach a token to, so nothing is
            // sent.
            if (!api.isLinked()) return
            // Notifications being off, missing Firebase settings and a failed token fetch all give
            // null, which is sent like any other token.
            val token = if (notificationsEnabled(context)) token(context) else null
            // TokenStore stores a sent null as "", and nothing sent yet as null.
            if ((token ?: "") == api.sentPushToken()) return
            // Example: on the first run with notifications off, sentPushToken() is null and the
            // token is null, so "" differs from null and null is sent once. On the next run ""
            // equals "" and nothing is sent.
            api.sendPushToken(token)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops. Any other failure
            // leaves the recorded token unchanged, so a later sync tries again.
            throw e
        } catch (_: Exception) {
            // нет сети или сервер недоступен — повторим при следующем запуске
        }
    }

    /** Удаляет push-токен устройства (при отвязке). */
    fun deleteToken(context: Context) {
        try {
            // Without Firebase settings there is no token to remove. The returned task is not
            // awaited, so this returns before the deletion completes.
            if (firebase(context) != null) FirebaseMessaging.getInstance().deleteToken()
        } catch (_: Exception) {
        }
    }

    private suspend fun token(context: Context): String? = try {
        // await() suspends until the Firebase task completes. Any failure becomes null, so sync()
        // reports this device as having no token.
        if (firebase(context) == null) null else FirebaseMessaging.getInstance().token.await()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    /** Firebase по настройкам из ресурсов; null, если их нет. */
    private fun firebase(context: Context): FirebaseApp? =
        FirebaseApp.getApps(context).firstOrNull() ?: FirebaseApp.initializeApp(context)
}
