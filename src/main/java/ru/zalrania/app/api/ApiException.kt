package ru.zalrania.app.api

/** [unauthorized] — ошибка авторизации. */
class ApiException(message: String, val unauthorized: Boolean = false) : Exception(message)
