package com.drabelor.lookup

/**
 * The fixed https hosts the code names, reached where the system property `lookup.server` points
 * (e.g. http://127.0.0.1:8642): its scheme and host take the place of [url]'s, the path stays. Unset, [url]
 * is returned as it is.
 */
fun hosted(url: String): String {
    val server = System.getProperty("lookup.server")?.trim()?.trimEnd('/')?.ifEmpty { null } ?: return url
    val host = url.indexOf("://").takeIf { it >= 0 }?.plus(3) ?: return url
    val path = url.indexOf('/', host)
    return server + if (path < 0) "" else url.substring(path)
}
