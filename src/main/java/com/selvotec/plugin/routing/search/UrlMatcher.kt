/*
 * Matches a URL, with an optional HTTP method in front, against routes by turning each route URI
 * into a regular expression.
 */
package com.selvotec.plugin.routing.search

import com.selvotec.plugin.routing.Route

class UrlMatcher(private val routes: List<Route>) {
    fun findRoutesForUrl(pattern: String): List<Route> {
        val parts = pattern.trim().split(Regex("\\s+"), limit = 2)
        val method = parts.takeIf { it.size == 2 }?.first()?.uppercase()
        val path = parts.last().replace(Regex("^\\w+://[^/]*"), "").substringBefore('?').trim('/')
        return routes.filter {
            (method == null || it.httpMethod == method || it.httpMethod == "ANY") && uriRegex(it.uri).matches(path)
        }
    }

    /**
     * /users/{id?} becomes users(?:/[^/]+)?, which must match the whole path; the root URI gives
     * an empty pattern that matches only the path of / itself.
     */
    private fun uriRegex(uri: String) = Regex(uri.trim('/').split('/').filter { it.isNotEmpty() }.mapIndexed { index, segment ->
        val slash = if (index == 0) "" else "/"
        when {
            segment.matches(Regex("\\{\\w+\\?}")) -> "(?:$slash[^/]+)?"
            segment.matches(Regex("\\{\\w+}")) -> "$slash[^/]+"
            else -> slash + Regex.escape(segment)
        }
    }.joinToString(""))
}
