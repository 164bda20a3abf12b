package ru.zalrania.app.health

import com.getcapacitor.PluginCall

/**
 * Every failure rejects the call; a null message gets fixed text.
 */
internal suspend fun ZalraniaHealthPlugin.readSessions(call: PluginCall, days: Int) {
    try {
        val json = runner.readSessionsJson(days)
        call.resolve(json)
    } catch (e: Exception) {
        call.reject(e.message ?: "read failed", e)
    }
}
