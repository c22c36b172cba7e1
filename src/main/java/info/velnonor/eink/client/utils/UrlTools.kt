/*
 * Resolves URLs against a server base: relative links become absolute cache URLs, and raw input is
 * cut down to scheme and authority.
 */
package info.velnonor.eink.client.utils

import android.net.Uri

fun String.toCacheUrl(serverUrl: String): String? {
    if (isEmpty()) return null
    var cutUrl = split("#").getOrElse(0) { String.empty }
    if (cutUrl.startsWith("..")) {
        cutUrl = cutUrl.split("..").getOrElse(1) { String.empty }
    }
    // Local files and foreign absolute URLs are not cached
    if (
        cutUrl.startsWith("file://") ||
        (!cutUrl.contains(serverUrl) && cutUrl.startsWith("http"))
    ) {
        return null
    }
    return if (cutUrl.contains(serverUrl) || cutUrl.startsWith("http")) {
        cutUrl
    } else {
        return mergeUrl(cutUrl, serverUrl)
    }
}

private fun mergeUrl(cutUrl: String, server: String): String =
    if (cutUrl.startsWith("/")) {
        "$server$cutUrl"
    } else {
        "$server/$cutUrl"
    }

@Suppress("SwallowedException")
fun String.processRawUrl(): String {
    return try {
        val uri = Uri.parse(this)
        val authority = uri.authority
        val scheme = uri.scheme?.lowercase()
        if (authority != null && scheme != null) {
            "$scheme://$authority"
        } else {
            String.empty
        }
    } catch (_: Throwable) {
        return String.empty
    }
}

val String.Companion.empty: String
    get() = ""
