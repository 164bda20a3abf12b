package ru.zalrania.app.api

import android.net.Uri
import java.net.URI
import java.util.Locale

/**
 * Адреса сервера и их проверка.
 */
object ServerUrl {
    /** Корень сайта "scheme://host[:port]" из адреса сервера или адреса по умолчанию. */
    fun origin(url: String?): String {
        val uri = Uri.parse(url ?: "https://app.fitsync.example")
        val port = if (uri.port > 0) ":" + uri.port else ""
        return "${uri.scheme ?: "https"}://${uri.host ?: "app.fitsync.example"}$port"
    }

    /** Ссылка на вход в веб по тикету и верификатору. */
    fun enterUrl(serverUrl: String?, ticket: String, verifier: String?): String {
        // path() replaces the path, and origin() has already dropped any path of serverUrl.
        val query = Uri.parse(origin(serverUrl)).buildUpon().path("/site/enter")
            .appendQueryParameter("ticket", ticket)
        if (verifier != null) query.appendQueryParameter("verifier", verifier)
        return query.build().toString()
    }

    /** Каноническая origin-тройка (scheme, host, port) с дефолтным портом. */
    fun normalize(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val port = if (uri.port > 0) uri.port else if (scheme == "https") 443 else 80
        return "$scheme://$host:$port"
    }

    /**
     * False when a does not normalize, even if b is also null.
     */
    fun sameOrigin(a: String?, b: String?): Boolean = normalize(a) != null && normalize(a) == normalize(b)

    /** Apex-origin для основного хоста; для остальных — null. */
    fun apexOrigin(serverUrl: String?): String? {
        val host = Uri.parse(origin(serverUrl)).host
        return if (host == "app.fitsync.example") "https://fitsync.example" else null
    }

    /** Origin по разбору java.net.URI; null, если адрес не разбирается. */
    fun javaOrigin(url: String): Origin? = try {
        val uri = URI(url)
        origin(uri.scheme, uri.host, uri.port)
    } catch (_: Exception) { null }

    /** Origin по разбору android.net.Uri; null, если адрес не разбирается. */
    fun androidOrigin(url: String): Origin? = try {
        val uri = Uri.parse(url)
        origin(uri.scheme, uri.host, uri.port)
    } catch (_: Exception) { null }

    private fun origin(scheme: String?, host: String?, port: Int): Origin? {
        val s = scheme?.lowercase(Locale.ROOT) ?: return null
        val h = host?.lowercase(Locale.ROOT) ?: return null
        return Origin(s, h, if (port > 0) port else if (s == "https") 443 else 80)
    }

    data class Origin(val scheme: String, val host: String, val port: Int)

    /**
     * Проверка url из уведомления до перехода: адрес без обратных слешей, пробелов и
     * управляющих символов, authority без userinfo, и оба парсера должны сойтись на
     * origin сервера. Возвращает пересобранный адрес или null.
     */
    fun safePushUrl(
        url: String?,
        serverUrl: String?,
        androidParser: (String) -> Origin? = { androidOrigin(it) },
    ): String? {
        if (url.isNullOrEmpty() || serverUrl.isNullOrEmpty()) return null
        // Backslashes, whitespace and control characters are rejected before any parsing.
        if (url.any { it == '\\' || it.isWhitespace() || it.isISOControl() }) return null
        // Authority с userinfo ("user@host") не пропускаем.
        val authority = url.substringAfter("://", "").substringBefore('/').substringBefore('?').substringBefore('#')
        if (authority.isEmpty() || authority.contains('@')) return null
        val server = javaOrigin(serverUrl) ?: return null
        val parsed = javaOrigin(url) ?: return null
        val android = androidParser(url) ?: return null
        // The URL is accepted only when java.net.URI and android.net.Uri both resolve it to the
        // server origin. An address the two read differently is refused.
        if (parsed != server || android != server) return null
        val uri = try { URI(url) } catch (_: Exception) { return null }
        val s = StringBuilder("${server.scheme}://${server.host}")
        val defaultPort = if (server.scheme == "https") 443 else 80
        if (server.port != defaultPort) s.append(':').append(server.port)
        s.append(if (!uri.rawPath.isNullOrEmpty()) uri.rawPath else "/")
        if (uri.rawQuery != null) s.append('?').append(uri.rawQuery)
        if (uri.rawFragment != null) s.append('#').append(uri.rawFragment)
        return s.toString()
    }

    /** Тикет — 32 символа base64url (ASCII). */
    fun isTicket(s: String?): Boolean = s != null && Regex("^[A-Za-z0-9_-]{32}$").matches(s)
}
