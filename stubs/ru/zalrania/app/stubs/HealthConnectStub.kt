// Stand-in for the phone's Health Connect provider under Robolectric (which has none): the app's own
// HealthConnectClient.getOrCreate/getSdkStatus calls receive a FakeHealthConnectClient from the
// served androidx.health.connect:connect-testing. Its records and granted permissions are the run's
// input; DISTANCE_TOTAL is summed from the DistanceRecords it holds.
package ru.zalrania.app.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.Stub
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.runBlocking
import java.time.Instant
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object HealthConnectStub {
    var sdkStatus = HealthConnectClient.SDK_AVAILABLE
    /** Whether the provider offers FEATURE_READ_HEALTH_DATA_IN_BACKGROUND. */
    var backgroundFeature = true
    lateinit var permissions: FakePermissionController
    lateinit var fake: FakeHealthConnectClient
    lateinit var client: HealthConnectClient

    /** A fresh provider: no records, nothing granted. */
    fun reset() {
        sdkStatus = HealthConnectClient.SDK_AVAILABLE
        backgroundFeature = true
        permissions = FakePermissionController(false)
        fake = FakeHealthConnectClient(permissionController = permissions)
        // Only DISTANCE_TOTAL is answered, so other metrics in an aggregate request come back
        // absent, whereas Health Connect computes every requested metric.
        fake.overrides.aggregate = Stub { distanceTotal(it) }
        client = object : HealthConnectClient by fake {
            override val features = object : HealthConnectFeatures {
                // Every feature except background reading reports unavailable here, while a
                // phone's Health Connect reports each feature its installed provider supports.
                override fun getFeatureStatus(feature: Int) =
                    if (feature == HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND && backgroundFeature)
                        HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
                    else HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
            }
        }
    }

    /** DISTANCE_TOTAL of the held DistanceRecords within the request's time range and data origins. */
    private fun distanceTotal(request: AggregateRequest): AggregationResult {
        val range = internal(request, "getTimeRangeFilter") as TimeRangeFilter
        @Suppress("UNCHECKED_CAST")
        val origins = internal(request, "getDataOriginFilter") as Set<DataOrigin>
        // Records that overlap the range count, as Health Connect counts them.
        val records = runBlocking { fake.readRecords(ReadRecordsRequest(DistanceRecord::class, TimeRangeFilter.after(Instant.EPOCH), origins)).records }
            .filter { it.startTime < range.endTime && it.endTime > range.startTime }
        val total = if (records.isEmpty()) emptyMap() else mapOf(DistanceRecord.DISTANCE_TOTAL.metricKey to records.sumOf { it.distance.inMeters })
        return AggregationResult(emptyMap(), total, records.map { it.metadata.dataOrigin }.toSet())
    }

    // AggregateRequest keeps its fields internal to connect-client.
    private fun internal(o: Any, getter: String): Any? =
        o.javaClass.getMethod("$getter\$connect_client_release").invoke(o)
}

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion")
class ShadowHealthConnectClientCompanion {
    @Implementation
    fun getOrCreate(context: Context): HealthConnectClient = HealthConnectStub.client

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = HealthConnectStub.client

    @Implementation
    fun getSdkStatus(context: Context): Int = HealthConnectStub.sdkStatus

    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectStub.sdkStatus
}
