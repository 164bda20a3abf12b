// The application under Robolectric: before the app starts it installs what a phone has and
// Robolectric lacks (the Android Keystore, a WebView package, a fresh Health Connect provider), and
// runs the manifest's androidx.startup provider, which starts WorkManager, as Android does.
package ru.zalrania.app.stubs

import android.app.Application
import android.content.pm.PackageInfo
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowWebView
import java.security.Security

class StubApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStub())
        AndroidKeyStoreStub.keys.clear()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "131.0.6778.200"
        })
        HealthConnectStub.reset()
        PageWebView.scripts.clear()
        PageWebView.loaded.clear()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
    }
}
