package ru.zalrania.app

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zalrania.app.health.ZalraniaHealthPlugin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersPluginLoadsServerAndCreatesPushChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.bridge
        assertNotNull(bridge.getPlugin("ZalraniaHealth")?.instance as? ZalraniaHealthPlugin)
        assertEquals(bridge.serverUrl, shadowOf(bridge.webView).lastLoadedUrl)
        val nm = activity.getSystemService(NotificationManager::class.java)
        assertEquals(1, nm!!.notificationChannels.size)
    }
}
