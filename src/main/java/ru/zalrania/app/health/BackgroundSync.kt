package ru.zalrania.app.health

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Control the periodic background Health Connect sync.
 *
 * An already scheduled sync is kept as it is.
 */
object BackgroundSync {
    /**
     * ensure and cancel both use this name, so renaming it leaves already scheduled work running
     * under the old name.
     */
    const val UNIQUE_NAME = "zalrania-health-sync"

    fun ensure(context: Context) {
        try {
            // Runs hourly.
            val request = PeriodicWorkRequest.Builder(
                HealthSyncWorker::class.java, 1, TimeUnit.HOURS
            )
                // The sync uploads to the server, so it needs a network.
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP makes repeated ensure calls no-ops while a sync is scheduled, so the hourly
            // timer is not restarted each time.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request
            )
        } catch (_: Exception) {
            // never crash the host over a scheduling failure
        }
    }

    fun cancel(context: Context) {
        // A cancel failure is ignored, just as a scheduling failure is.
        try { WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME) } catch (_: Exception) {}
    }
}
