/*
 * Tests the sync call end to end against ZalraniaStubServer. The first sync reads everything and
 * later ones only what changed. Sessions go in batches of at most 100, and the stored last result
 * keeps the 60 newest. A failed distance read holds a session back, and resume triggers a
 * throttled sync. sessionsSent() lists the batch size of each request to the sync endpoint, and
 * most assertions compare that list.
 */
package ru.zalrania.app.health

import androidx.health.connect.client.testing.stubs.Stub
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class SyncTest {
    private val permissions = setOf("android.permission.health.READ_EXERCISE", "android.permission.health.READ_DISTANCE")
    /**
     * Gives the instant h hours before now.
     */
    private val hoursAgo = { h: Long -> Instant.now().minus(h, ChronoUnit.HOURS) }

    /**
     * Permissions are granted before linking, so the link and later syncs already see them.
     */
    private fun linked(extra: Set<String> = emptySet()) = Host().also {
        HealthConnectStub.permissions.grantPermissions(permissions + extra)
        it.ok("link")
    }


    @Test
    fun fullSyncThenIncremental() = linked().use { h ->
        h.addWorkout(hoursAgo(30), 45, distanceM = 8200.0)
        h.addWorkout(hoursAgo(5), 30)
        val first = h.ok("sync")
        assertEquals(2, first.getInt("count"))
        // Index 1 holds the 30-hour-old workout, so the list has the newest session first.
        val s = first.getJSONArray("sessions").getJSONObject(1)
        assertEquals(8200.0, s.getDouble("distanceSameSourceM"), 0.1)
        assertEquals("created", s.getJSONObject("result").getString("status"))
        h.addWorkout(hoursAgo(1), 20)
        // The reply lists all three known sessions, but the second request carries only the new
        // one, giving batches [2, 1].
        assertEquals(3, h.ok("sync").getJSONArray("sessions").length())
        assertEquals(listOf(2, 1), h.sessionsSent())
    }

    @Test
    fun lastSyncKeepsStoredResult() = linked().use { h ->
        assertFalse(h.ok("lastSync").getBoolean("has"))
        h.addWorkout(hoursAgo(2), 30)
        val synced = h.ok("sync")
        val last = h.ok("lastSync")
        assertTrue(last.getBoolean("has"))
        // lastSync returns exactly what the previous sync replied.
        assertEquals(synced.getJSONArray("sessions").toString(), last.getJSONArray("sessions").toString())
    }

    @Test
    fun sessionsGoInChunksOfHundred() = linked().use { h ->
        for (i in 1..150L) h.addWorkout(hoursAgo(i), 10)
        h.ok("sync")
        assertEquals(listOf(100, 50), h.sessionsSent())
    }

    @Test
    fun unreadDistanceKeepsSessionBackAndOldToken() = linked().use { h ->
        val real = HealthConnectStub.fake.overrides.aggregate!!
        var failing = true
        HealthConnectStub.fake.overrides.aggregate = Stub { if (failing) throw IllegalStateException("busy") else real.next(it) }
        h.addWorkout(hoursAgo(3), 30)
        val r = h.ok("sync").getJSONArray("sessions").getJSONObject(0).getJSONObject("result")
        // A session whose distance could not be read is marked skipped and is not sent.
        assertEquals("skipped", r.getString("status"))
        assertEquals(emptyList<Int>(), h.sessionsSent())
        failing = false
        h.ok("sync") // no changes token was stored, so this is a full read again
        // Once the distance reads again, the same session is sent on the second sync.
        assertEquals(listOf(1), h.sessionsSent())
    }

    @Test
    fun storedListKeepsSixtyNewest() = linked().use { h ->
        for (i in 1..70L) h.addWorkout(hoursAgo(i), 10)
        h.ok("sync")
        h.addWorkout(Instant.now().minus(10, ChronoUnit.MINUTES), 5)
        val stored = h.ok("sync")
        // The second sync sends only the new workout, yet its reply holds the stored list: 71
        // sessions are known and the 60 newest are kept.
        assertEquals(60, stored.getInt("count"))
        assertEquals(60, h.ok("lastSync").getJSONArray("sessions").length())
    }

    @Test
    fun resumeAutoSyncsOncePerQuarterHour() = linked().use { h ->
        h.page.listen("synced")
        h.addWorkout(hoursAgo(2), 30)
        h.controller.pause().resume()
        // The first resume syncs on its own and reports the result as a synced event.
        val (name, data) = h.page.waitFor { h.page.events().firstOrNull() }
        assertEquals("synced", name)
        assertEquals(1, data.getJSONArray("sessions").length())
        // A second resume within the quarter hour does not sync, so the server still has only the
        // one batch of 1.
        h.controller.pause().resume()
        h.page.idleFor(1000)
        assertEquals(listOf(1), h.sessionsSent())
    }
}
