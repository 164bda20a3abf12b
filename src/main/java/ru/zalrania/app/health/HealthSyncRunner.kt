/*
 * Reads exercise sessions from Health Connect, sends them to the server through ZalraniaApi and
 * stores a compact copy of the result. sync() runs under a mutex shared by all instances. It takes
 * the incremental path when a stored changes token yields a delta, and otherwise reads the last 14
 * days. Both paths call send, then slim and saveLastSync, and they save the next changes token
 * only when no session had a read error, so that the same changes are read again on the next run.
 * IO, remote, security and cancellation failures reach the caller; other failures become null
 * results or an "error" field on the session.
 */
package ru.zalrania.app.health

import android.content.Context
import android.os.RemoteException
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import ru.zalrania.app.api.ZalraniaApi
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException

// Чтение тренировок из Health Connect: полная синхронизация (14 дней) +
// инкрементальная через changes-токен.
class HealthSyncRunner(private val context: Context, private val api: ZalraniaApi) {

    companion object {
        /**
         * The mutex lives in the companion object, so syncs from different runner instances in the
         * process are also serialized.
         */
        private val lock = Mutex()
        private const val FULL_DAYS = 14L
        /**
         * The cap applies only to the list merged by incrementalSync; a full sync stores every
         * session from its 14-day window.
         */
        private const val MAX_STORED_SESSIONS = 60
    }

    // Последняя синхронизация оставила сессии, которые не удалось прочитать.
    @Volatile
    var lastUnread = false
        /**
         * Set only after saveLastSync, so it describes the last sync that finished. Volatile makes
         * the value visible to readers on other threads.
         */
        private set

    /**
     * Any status code other than the two listed, including SDK_UNAVAILABLE, maps to "unavailable".
     */
    fun sdkStatusName(): String = when (HealthConnectClient.getSdkStatus(context)) {
        HealthConnectClient.SDK_AVAILABLE -> "available"
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update_required"
        else -> "unavailable"
    }

    fun client(): HealthConnectClient = HealthConnectClient.getOrCreate(context)

    // Доступно ли чтение Health Connect в фоне.
    fun backgroundAvailable(): Boolean = try {
        // The && short-circuits, so the client is created and its features are queried only when
        // the SDK reports available.
        sdkStatusName() == "available" &&
            client().features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    } catch (e: Exception) {
        false // провайдер недоступен/не отвечает — поддержки фона нет
    }

    suspend fun grantedPermissions(): Set<String> =
        client().permissionController.getGrantedPermissions()

    /**
     * True only if the background-read permission string is in the granted set.
     */
    suspend fun backgroundGranted(): Boolean =
        HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND in grantedPermissions()

    // Синхронизации выполняются по одной: есть сохранённый токен и дельта по
    // нему — инкрементальная, иначе полная.
    suspend fun sync(): JSONObject = lock.withLock {
        val token = api.changesToken()
        // Without a stored token no delta is read; readChanges also gives null for an expired
        // token or a non-transient error.
        val changes = if (token != null) readChanges(token) else null
        if (changes == null) fullSync() else incrementalSync(changes)
    }

    // Сетевые сбои, отказ в доступе и отмена пробрасываются вызывающему.
    private fun isTransient(e: Exception) =
        e is IOException || e is RemoteException || e is SecurityException || e is CancellationException

    // Токен берётся до чтения данных. Транзиентная ошибка пробрасывается,
    // прочие дают null.
    private suspend fun newToken(): String? = try {
        client().getChangesToken(
            ChangesTokenRequest(setOf(ExerciseSessionRecord::class, DistanceRecord::class))
        )
    } catch (e: Exception) {
        if (isTransient(e)) throw e else null
    }

    private suspend fun fullSync(): JSONObject {
        // The token is taken before the read, so records changed during the read appear in the
        // next delta and are merged by id instead of being lost.
        val token = newToken()
        val sessions = readSessionsJson(FULL_DAYS.toInt())
        val unread = send(sessions.getJSONArray("sessions"))
        // "at" is added after send so that slim, which keeps "at", carries it into the stored
        // copy.
        sessions.put("at", System.currentTimeMillis())
        val slim = slim(sessions)
        api.saveLastSync(slim.toString())
        lastUnread = unread
        // Токен сохраняем, только если все сессии прочитаны.
        if (token != null && !unread) api.saveChangesToken(token)
        return slim
    }

    /**
     * Pairs the changed sessions with the token to save once they have been handled without read
     * errors.
     */
    private class Delta(val sessions: JSONArray, val nextToken: String)

    // Дельта по changes-токену. При устаревшем токене или нетранзиентной ошибке
    // возвращает null (вызывающий делает полную синхронизацию).
    //
    // Изменённые сессии берутся из дельты напрямую; по интервалам изменённых
    // записей дистанции сессии дочитываются отдельно (только за последние 30 дней).
    private suspend fun readChanges(startToken: String): Delta? {
        val hc = client()
        /**
         * Keyed by record id, so a session upserted several times keeps its last version, and
         * sessions re-read for distance changes overwrite their entries.
         */
        val changed = LinkedHashMap<String, ExerciseSessionRecord>()
        val distanceTimes = ArrayList<Pair<Instant, Instant>>()
        var token = startToken
        try {
            var response = hc.getChanges(token)
            var rounds = 0
            while (true) {
                // An expired token on any page discards everything collected so far and forces a
                // full sync.
                if (response.changesTokenExpired) return null
                // Only upsertions are used; deletions in the delta are ignored.
                for (c in response.changes) if (c is UpsertionChange) {
                    when (val r = c.record) {
                        is ExerciseSessionRecord -> changed[r.metadata.id] = r
                        // Запоминаем только интервал записи дистанции.
                        is DistanceRecord ->
                            distanceTimes.add(r.startTime to r.endTime)
                    }
                }
                token = response.nextChangesToken
                // At most 50 pages per sync. For example, if hasMore holds for 60 pages, the loop
                // stops after page 50 and the saved token continues from page 51 on the next run.
                if (!response.hasMore || ++rounds >= 50) break
                response = hc.getChanges(token)
            }
        } catch (e: Exception) {
            if (isTransient(e)) throw e
            return null
        }
        val horizon = Instant.now().minus(Duration.ofDays(30))
        for ((s, e) in merge(distanceTimes)) {
            // Merged intervals that end before the 30-day horizon are not re-read. One that only
            // starts before it is read in full.
            if (e.isBefore(horizon)) continue
            var pageToken: String? = null
            do {
                val page = hc.readRecords(
                    ReadRecordsRequest(
                        ExerciseSessionRecord::class,
                        TimeRangeFilter.between(s, e),
                        pageToken = pageToken,
                    ),
                )
                for (r in page.records) changed[r.metadata.id] = r
                // Paging stops on an empty page even if a page token came back.
                pageToken = page.pageToken.takeIf { page.records.isNotEmpty() }
            } while (pageToken != null)
        }
        val sessions = JSONArray()
        /**
         * sessionJson lies outside the try, so a transient error while reading distance propagates
         * from here instead of giving null. The output is ordered newest first.
         */
        for (r in changed.values.sortedByDescending { it.startTime }) sessionJson(hc, r).let(sessions::put)
        return Delta(sessions, token)
    }

    // Склеивает интервалы, разрыв между которыми не больше минуты.
    private fun merge(input: List<Pair<Instant, Instant>>): List<Pair<Instant, Instant>> {
        val out = ArrayList<Pair<Instant, Instant>>()
        // Sorting by start lets one pass merge each interval into the last output interval.
        for ((s, e) in input.sortedBy { it.first }) {
            val last = out.lastOrNull()
            // Example: [10:00,10:30] then [10:31,10:40]. 10:31 is not after 10:31, so they become
            // [10:00,10:40]. A start at 10:32 would open a new interval.
            if (last == null || s.isAfter(last.second.plusSeconds(60))) {
                out.add(s to e)
            } else if (e.isAfter(last.second)) {
                out[out.size - 1] = last.first to e
            }
        }
        return out
    }

    // Дельта склеивается с уже сохранённым списком сессий по id.
    private suspend fun incrementalSync(delta: Delta): JSONObject {
        // send writes "result" into the delta sessions before they are slimmed, so the stored copy
        // keeps the server responses.
        val unread = send(delta.sessions)
        // Without a saved result, the stored list holds only the delta.
        val saved = api.lastSync()?.let(::JSONObject)
        val merged = JSONObject().put("at", System.currentTimeMillis())
        val byId = LinkedHashMap<String, JSONObject>()
        saved?.optJSONArray("sessions")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let { byId[it.optString("id")] = it }
        }
        // Дельта сжимается тем же slim, что и полная синхронизация.
        val batch = slim(JSONObject().put("sessions", delta.sessions))
        // Delta entries are put after the saved ones, so a session with the same id is replaced by
        // its newer version and result.
        batch.optJSONArray("sessions")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let { byId[it.optString("id")] = it }
        }
        // Храним не больше MAX_STORED_SESSIONS последних сессий.
        val sessions = JSONArray()
        // Sessions are ordered by their "start" string, newest first, and only the first
        // MAX_STORED_SESSIONS are kept.
        for (s in byId.values.sortedByDescending { it.optString("start") }.take(MAX_STORED_SESSIONS)) {
            sessions.put(s)
        }
        // "count" is recomputed from the kept list; "from" and "to" from a saved full sync are not
        // carried over.
        merged.put("sessions", sessions).put("count", sessions.length())
        api.saveLastSync(merged.toString())
        lastUnread = unread
        // On a read error the old token stays stored, so the same delta is read again next time.
        if (!unread) api.saveChangesToken(delta.nextToken)
        return merged
    }

    // Отправляет прочитанные сессии и записывает в каждую её result: ответ сервера,
    // skipped{unread} для сессии с ошибкой чтения или JSONObject.NULL.
    // Возвращает true, если были сессии с ошибкой чтения.
    private suspend fun send(sessions: JSONArray): Boolean {
        val batch = JSONArray()
        var unread = false
        for (i in 0 until sessions.length()) {
            val s = sessions.getJSONObject(i)
            // Sessions that failed to read are not sent, but they still make the whole sync count
            // as unread.
            if (s.has("error")) {
                unread = true
                continue // сбой чтения, не «пусто»
            }
            // The session is copied through its JSON string, so the "result" added later does not
            // reach the objects in the sent batch.
            batch.put(JSONObject(s.toString()))
        }
        // The API is not called when every session failed to read or the list is empty.
        val responses = if (batch.length() > 0) api.sync(batch) else JSONArray()
        val byId = HashMap<String, JSONObject>()
        for (i in 0 until responses.length()) {
            val r = responses.getJSONObject(i)
            // Responses are matched to sessions by "id". A session with no matching response gets
            // JSONObject.NULL, or skipped if it has an error.
            byId[r.optString("id")] = r
        }
        for (i in 0 until sessions.length()) {
            val s = sessions.getJSONObject(i)
            // A server response found by id takes precedence over the skipped marker.
            s.put("result", byId[s.optString("id")] ?: if (s.has("error")) {
                JSONObject().put("status", "skipped").put("reason", "unread")
            } else {
                JSONObject.NULL
            })
        }
        return unread
    }

    // Компактная копия для хранения: только перечисленные поля.
    private fun slim(data: JSONObject): JSONObject {
        val out = JSONObject()
        // Keys missing from the input are skipped, and fields not listed, such as laps, segments,
        // end and exerciseType, are dropped.
        for (k in listOf("at", "from", "to", "count")) if (data.has(k)) out.put(k, data.get(k))
        val sessions = JSONArray()
        // Throws if "sessions" is absent; both callers always put it before calling.
        val src = data.getJSONArray("sessions")
        for (i in 0 until src.length()) {
            val s = src.getJSONObject(i)
            val slim = JSONObject()
            for (k in listOf("id","source","exerciseTypeName","title","start","startZoneOffset",
                "durationSec","distanceSameSourceM","distanceAnySourceM","result")) if (s.has(k)) slim.put(k, s.get(k))
            sessions.put(slim)
        }
        out.put("sessions", sessions)
        return out
    }

    /**
     * Builds the full-sync payload: every session in the last `days` days, newest first, with the
     * window bounds and a count.
     */
    suspend fun readSessionsJson(days: Int): JSObject {
        val hc = client()
        val end = Instant.now()
        val start = end.minus(Duration.ofDays(days.toLong()))
        val range = TimeRangeFilter.between(start, end)
        val records = mutableListOf<ExerciseSessionRecord>()
        var token: String? = null
        do {
            val response = hc.readRecords(
                ReadRecordsRequest(
                    recordType = ExerciseSessionRecord::class,
                    timeRangeFilter = range,
                    pageToken = token,
                ),
            )
            records.addAll(response.records)
            // As in readChanges, an empty page ends paging even if a token came back.
            token = response.pageToken.takeIf { response.records.isNotEmpty() }
        } while (token != null)

        val sessions = JSArray()
        records.sortedByDescending { it.startTime }.forEach {
            sessions.put(sessionJson(hc, it))
        }
        val root = JSObject()
        root.put("from", start.toString())
        root.put("to", end.toString())
        root.put("count", records.size)
        root.put("sessions", sessions)
        return root
    }

    // Сумма дистанции за время сессии: только из источника сессии или из любого.
    // Возвращает null, если записей дистанции нет.
    private suspend fun distanceM(
        hc: HealthConnectClient,
        r: ExerciseSessionRecord,
        sameSource: Boolean,
    ): Double? {
        val result = hc.aggregate(
            AggregateRequest(
                metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(r.startTime, r.endTime),
                dataOriginFilter = if (sameSource) setOf(r.metadata.dataOrigin) else emptySet(),
            )
        )
        // The result is null when no distance records overlap the session.
        return result[DistanceRecord.DISTANCE_TOTAL]?.inMeters
    }

    private suspend fun sessionJson(hc: HealthConnectClient, r: ExerciseSessionRecord): JSObject {
        val o = JSObject()
        o.put("id", r.metadata.id)
        o.put("source", r.metadata.dataOrigin.packageName)
        o.put("exerciseType", r.exerciseType)
        o.put("exerciseTypeName", HealthTypes.exerciseTypeName(r.exerciseType))
        o.put("title", r.title ?: JSONObject.NULL)
        o.put("start", r.startTime.toString())
        o.put("end", r.endTime.toString())
        // The offset is stored in seconds, or null when the record has none.
        o.put("startZoneOffset", r.startZoneOffset?.totalSeconds ?: JSONObject.NULL)
        // Duration.seconds drops the fractional part, so 90.9 s becomes 90.
        o.put("durationSec", Duration.between(r.startTime, r.endTime).seconds)

        // Нетранзиентная ошибка чтения дистанции не прерывает сессию: значение становится
        // null, а текст ошибки попадает в поле "error". Транзиентная пробрасывается.
        var error: String? = null
        val sameSource = try {
            distanceM(hc, r, true)
        } catch (e: Exception) {
            if (isTransient(e)) throw e
            error = "distanceSameSource: ${e.message ?: e.javaClass.simpleName}"
            null
        }
        val anySource = try {
            distanceM(hc, r, false)
        } catch (e: Exception) {
            if (isTransient(e)) throw e
            // When both aggregates fail, the two messages are joined with "; ".
            error = (error?.plus("; ") ?: "") + "distanceAnySource: ${e.message ?: e.javaClass.simpleName}"
            null
        }
        o.put("distanceSameSourceM", sameSource ?: JSONObject.NULL)
        o.put("distanceAnySourceM", anySource ?: JSONObject.NULL)
        // The "error" key is what makes send skip this session and report unread.
        if (error != null) o.put("error", error)

        val laps = JSArray()
        r.laps.forEach { l ->
            val lap = JSObject()
            lap.put("start", l.startTime.toString())
            lap.put("end", l.endTime.toString())
            lap.put("lengthM", l.length?.inMeters ?: JSONObject.NULL)
            laps.put(lap)
        }
        o.put("laps", laps)

        val segments = JSArray()
        r.segments.forEach { s ->
            val seg = JSObject()
            seg.put("start", s.startTime.toString())
            seg.put("end", s.endTime.toString())
            seg.put("segmentType", s.segmentType)
            seg.put("repetitions", s.repetitions)
            segments.put(seg)
        }
        o.put("segments", segments)
        return o
    }
}
