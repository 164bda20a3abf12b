// The application under Robolectric: before the app starts it installs what a phone has and
// Robolectric lacks (the Android Keystore, a WebView package, a fresh Health Connect provider), and
// runs the manifest's androidx.startup provider, which starts WorkManager, as Android does.
package ru.zalrania.app.stubs

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.shadows.ShadowWebView
import java.security.Security

class StubApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStub())
        // The WebView package reported here is fixed, whereas on a phone it is whichever WebView
        // provider is installed and enabled.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "131.0.6778.200"
        })
        HealthConnectStub.reset()
        PageWebView.scripts.clear()
        PageWebView.loaded.clear()
        // A run's app is new, but the JVM keeps the last run's androidx.startup and WorkManager singletons.
        for ((type, field) in listOf(AppInitializer::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        InitializationProvider().attachInfo(this, ProviderInfo().apply { authority = "$packageName.androidx-startup" })
    }
}
