/*
 * Opens the privacy policy page with an ACTION_VIEW intent and closes straight away, with no
 * screen of its own.
 */
package ru.zalrania.app.health

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Экран описания разрешений Health Connect: открывает политику конфиденциальности.
 */
class PermissionsRationaleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-site.example/privacy")))
        } catch (_: ActivityNotFoundException) {
            // нет браузера — закрываем молча
        }
        // Reached both when a browser opened and when none was found.
        finish()
    }
}
