package ru.zalrania.app.health

import com.getcapacitor.PluginCall

internal suspend fun ZalraniaHealthPlugin.status(sdk: String, call: PluginCall) {
    try {
        // Permissions can only be queried when the Health Connect SDK is available
        val granted = if (sdk == "available") {
            client().permissionController.getGrantedPermissions()
        } else {
            emptySet()
        }
        // Only permissions in HealthTypes are reported; other granted ones are dropped.
        val requested = granted.intersect(HealthTypes.permissions)
        val obj = statusJson(sdk, requested)
        obj.put("backgroundAvailable", runner.backgroundAvailable())
        val backgroundGranted =
            granted.contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
        obj.put("backgroundGranted", backgroundGranted)
        // The stored background flag is resynced on each status call, so a revoked permission
        // clears it.
        if (backgroundGranted) {
            api.markBackgroundEnabled()
        } else {
            api.clearBackgroundEnabled()
        }
        putLinkInfo(obj)
        call.resolve(obj)
    } catch (e: Exception) {
        call.reject(e.message ?: "status failed", e)
    }
}
