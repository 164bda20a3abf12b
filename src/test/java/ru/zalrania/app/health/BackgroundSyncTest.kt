/*
 * Tests of the periodic WorkManager job that syncs workouts in the background, run on demand
 * through Host.runBackgroundWork. linked() grants exercise, distance and background read
 * permissions before linking.
 */
package ru.zalrania.app.health

import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.zalrania.app.start.Host
import ru.zalrania.app.stubs.HealthConnectStub
import java.time.Instant
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
    private val permissions = setOf("android.permission.health.READ_EXERCISE", "android.permission.health.READ_DISTANCE",
        "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
    /**
     * A getter, so the time is taken when each test adds its workout.
     */
    private val twoHoursAgo get() = Instant.now().minus(2, ChronoUnit.HOURS)

    private fun linked() = Host().also {
        HealthConnectStub.permissions.grantPermissions(permissions)
        it.ok("link")
    }


    @Test
    fun backgroundWorkerSyncsWhenLinkedAndPermitted() = linked().use { h ->
        h.addWorkout(twoHoursAgo, 30)
        // Periodic work returns to ENQUEUED after a successful run rather than reaching a finished
        // state.
        assertEquals(WorkInfo.State.ENQUEUED, h.runBackgroundWork()!!.state)
        assertEquals(listOf(1), h.sessionsSent())
        // The status call reports when the background run happened.
        assertTrue(h.ok("status").getLong("lastBackgroundSyncAt") > 0)
    }

    @Test
    fun backgroundWorkerRetriesWhenServerIsDown() = linked().use { h ->
        h.addWorkout(twoHoursAgo, 30)
        h.server.stop()
        // A run that cannot reach the server asks for a retry, so the attempt count goes from 0 to
        // 1 and the job stays scheduled.
        assertEquals(1, h.runBackgroundWork()!!.runAttemptCount)
    }

    @Test
    fun backgroundWorkerStopsScheduleWhenUnlinked() = Host().use { h ->
        BackgroundSync.ensure(RuntimeEnvironment.getApplication())
        assertEquals(WorkInfo.State.CANCELLED, h.runBackgroundWork()!!.state)
    }
}
