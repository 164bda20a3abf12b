/*
 * Wakes on WorkManager's schedule, builds an API client for the stored server base, and syncs
 * Health Connect data only when the account is linked, Health Connect is available, and every
 * permission in HealthTypes.permissions plus background reading is granted. Each skip returns
 * success so WorkManager does not retry it. Failures retry a limited number of times.
 */
package ru.zalrania.app.health

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException
import ru.zalrania.app.api.ApiException
import ru.zalrania.app.api.ServerUrl
import ru.zalrania.app.api.TokenStore
import ru.zalrania.app.api.ZalraniaApi

/**
 * Background wake-up that runs [HealthSyncRunner] off the main thread.
 */
class HealthSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val serverBase = ServerUrl.origin(TokenStore(applicationContext).serverBase())
        val api = ZalraniaApi(applicationContext, serverBase)
        val runner = HealthSyncRunner(applicationContext, api)
        if (!api.isLinked()) {
            // Unlinking also removes the periodic work, so it stops waking up.
            BackgroundSync.cancel(applicationContext)
            return Result.success()
        }
        if (runner.sdkStatusName() != "available") {
            return Result.success()
        }
        return try {
            if (!runner.grantedPermissions().containsAll(HealthTypes.permissions)) {
                Result.success()
            } else if (!runner.backgroundGranted()) {
                // Background reads are not allowed; nothing to do here.
                Result.success()
            } else {
                // The mark is saved before the sync, so it stays even if sync throws.
                api.markBackgroundEnabled()
                runner.sync()
                // The timestamp is saved only when the runner reports lastUnread as false.
                if (!runner.lastUnread) api.saveLastBackgroundAt(System.currentTimeMillis())
                Result.success()
            }
        } catch (cancel: CancellationException) {
            // Rethrown so the worker stops instead of turning cancellation into a retry.
            throw cancel
        } catch (_: SecurityException) {
            // Health Connect access was denied; retrying will not help.
            Result.success()
        } catch (e: ApiException) {
            // An unauthorized response will not recover by retrying.
            if (e.unauthorized) Result.success() else retryOrGiveUp()
        } catch (_: IOException) {
            retryOrGiveUp()
        } catch (_: Exception) {
            retryOrGiveUp()
        }
    }

    /**
     * runAttemptCount starts at 0, so attempts 0, 1 and 2 retry and the fourth gives up with
     * success, which leaves the periodic schedule running.
     */
    private fun retryOrGiveUp(): Result =
        if (runAttemptCount < 3) Result.retry() else Result.success()
}
