package ru.zalrania.app.health

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import ru.zalrania.app.api.ApiException

private suspend fun ZalraniaHealthPlugin.sync(call: PluginCall) {
    try {
        val json = runner.sync()
        call.resolve(JSObject(json.toString()))
    } catch (e: ApiException) {
        // ApiException rejects with its message alone; other failures also pass the exception.
        call.reject(e.message)
    } catch (e: Exception) {
        call.reject(e.message ?: "sync failed", e)
    }
}
