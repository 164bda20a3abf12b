/*
 * Keeps per-server login and sync state in one encrypted preferences file. Each such value is
 * keyed by a prefix plus the server base string, e.g. "token:" + base, so several servers never
 * share an entry. Only the chosen server base and the login verifier are global. save begins a
 * fresh link, clear removes every per-base key the class writes, and all writes go through
 * apply(), so they are queued rather than written synchronously.
 */
package ru.zalrania.app.api

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Токены в EncryptedSharedPreferences (Android Keystore), отдельно для каждого сервера. */
class TokenStore(context: Context) {
    /**
     * The master key and encrypted file are built lazily on first access, so creating a
     * TokenStore, as onNewIntent does on a worker thread, does no Keystore work until a value is
     * read or written.
     */
    private val secure: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "zalrania_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun token(base: String): String? = secure.getString("token:$base", null)
    fun userName(base: String): String? = secure.getString("name:$base", null)
    /**
     * Also stamps the link time read by linkedAt.
     */
    fun save(base: String, token: String, userName: String?) {
        // Новая привязка: сбрасываем changes-токен и отправленный push-токен.
        secure.edit()
            .putString("token:$base", token)
            .putString("name:$base", userName)
            .putLong("linkedAt:$base", System.currentTimeMillis())
            .remove("changes:$base")
            .remove("push:$base")
            .apply()
    }

    /** Push-токен, уже отправленный на сервер. */
    fun sentPushToken(base: String): String? = secure.getString("push:$base", null)
    fun saveSentPushToken(base: String, token: String?) {
        // A null token is stored as an empty string, not removed, so sentPushToken then returns ""
        // rather than null.
        secure.edit().putString("push:$base", token ?: "").apply()
    }

    fun changesToken(base: String): String? = secure.getString("changes:$base", null)
    fun saveChangesToken(base: String, token: String?) {
        // Null deletes the key, so changesToken reads null again, the same as after save or clear.
        secure.edit().apply { if (token == null) remove("changes:$base") else putString("changes:$base", token) }.apply()
    }

    /**
     * Returns 0 when no background run was recorded for this base.
     */
    fun lastBackgroundAt(base: String): Long = secure.getLong("bg:$base", 0L)
    fun saveLastBackgroundAt(base: String, at: Long) {
        secure.edit().putLong("bg:$base", at).apply()
    }

    /** Когда включили фоновую работу. */
    fun backgroundEnabledAt(base: String): Long = secure.getLong("bge:$base", 0L)
    fun saveBackgroundEnabledAt(base: String, at: Long) {
        secure.edit().putLong("bge:$base", at).apply()
    }

    /** Когда выполнена привязка к серверу. */
    fun linkedAt(base: String): Long = secure.getLong("linkedAt:$base", 0L)

    fun serverBase(): String? = secure.getString("serverBase", null)
    fun saveServerBase(base: String) { secure.edit().putString("serverBase", base).apply() }
    fun saveName(base: String, userName: String?) {
        secure.edit().putString("name:$base", userName).apply()
    }

    /**
     * Returns 0 when no device id was saved for this base.
     */
    fun deviceId(base: String): Int = secure.getInt("device:$base", 0)
    fun saveDeviceId(base: String, id: Int) { secure.edit().putInt("device:$base", id).apply() }

    /** Верификатор входа: хранится до обмена тикета и читается один раз. */
    fun saveVerifier(verifier: String) { secure.edit().putString("verifier", verifier).apply() }
    /**
     * Reading and then removing makes the verifier single-use: a second call, or one after an
     * earlier take, returns null.
     */
    fun takeVerifier(): String? {
        val v = secure.getString("verifier", null)
        if (v != null) secure.edit().remove("verifier").apply()
        return v
    }

    fun clear(base: String) {
        secure.edit()
            .remove("token:$base").remove("name:$base")
            .remove("device:$base").remove("changes:$base").remove("bg:$base")
            .remove("bge:$base").remove("linkedAt:$base")
            .remove("last:$base").remove("auto:$base").remove("push:$base").apply()
    }

    // Последний результат синхронизации (JSON).
    fun lastSync(base: String): String? = secure.getString("last:$base", null)
    fun saveLastSync(base: String, json: String) { secure.edit().putString("last:$base", json).apply() }
    fun lastAutoAt(base: String): Long = secure.getLong("auto:$base", 0L)
    fun saveLastAutoAt(base: String, at: Long) { secure.edit().putLong("auto:$base", at).apply() }
}
