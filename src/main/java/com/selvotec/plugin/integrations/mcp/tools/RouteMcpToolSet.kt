/*
 * Exposes an MCP tool that looks up routes by a URL pattern, a target pattern, or both, and
 * describes each match. getRoutes fails when both patterns are empty. Otherwise, inside a read
 * action, it narrows all routes first by URL through UrlMatcher and then by a substring of the
 * target. It fails if nothing is left, then builds a RouteInfo per route from its first
 * declaration and its navigable target. Routes that cannot be resolved are dropped, and the result
 * is capped at 50.
 */
package com.selvotec.plugin.integrations.mcp.tools

import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.application.runReadAction
import com.intellij.psi.PsiFile
import com.jetbrains.php.lang.psi.elements.PhpNamedElement
import com.selvotec.plugin.common.helpers.getInProjectPath
import com.selvotec.plugin.common.helpers.getLineNumber
import com.selvotec.plugin.routing.search.UrlMatcher
import kotlinx.serialization.Serializable

class RouteMcpToolSet : LaravelIdeaTool {
    override val toolName: String get() = "selvotec_get_routes"

    override val description: String get() = """
Returns all information for the routes by URL or target pattern: declaration, sources, controller files.
"""

    /**
     * declarationFile is a full file path with an optional ":line" suffix; routeElement and
     * routeElementFile are empty strings when no name or in-project path is found.
     */
    @Serializable
    data class RouteInfo(
        val declarationFile: String,
        @property:McpDescription(description = "Route element: controller class and method, or view file path, or another element")
        val routeElement: String,
        @property:McpDescription(description = "File path of the route element: controller class file")
        val routeElementFile: String,
        val routeName: String,
        val routeHttpMethod: String,
    )

    /**
     * The 50-route cap described here is applied by take(50) at the end of getRoutes.
     */
    @Serializable
    data class GetRoutesResponse(
        @property:McpDescription(description = "Result is limited to 50 routes")
        val routes: List<RouteInfo>
    )

    /**
     * The name and description match toolName and description.
     */
    @McpTool(name = "selvotec_get_routes")
    @McpDescription(description = "\nReturns all information for the routes by URL or target pattern: declaration, sources, controller files.\n")
    suspend fun getRoutes(
        @McpDescription(description = "Optional. Might contain the full URL with HTTP method, like GET or POST, or just a part of it, like 'tasks/42'.")
        urlPattern: String? = null,
        @McpDescription(description = "Optional. Might be controller class ('class FQN'), controller class and method('class FQN@methodName'), view name for Route::view() calls, Inertia page name, or Livewire page name, etc.")
        routeTargetPattern: String? = null
    ): GetRoutesResponse {
        val settings = getSettings()

        /**
         * A call with both patterns null or empty fails rather than returning every route.
         */
        if (urlPattern.isNullOrEmpty() && routeTargetPattern.isNullOrEmpty()) {
            mcpFail("No routes found")
        }

        return GetRoutesResponse(
            runReadAction {
                // Route lookup and PSI navigation below run inside runReadAction, since reading
                // PSI needs the read lock.
                val allRoutes = settings.routes.getAllRoutes()
                // With no URL pattern every route passes on, so a call with only a target pattern
                // filters the full list.
                val filteredToUrl = when {
                    urlPattern.isNullOrEmpty() -> allRoutes
                    else -> UrlMatcher(allRoutes).findRoutesForUrl(urlPattern)
                }
                // Target matching is a case-sensitive substring test on the target's string form;
                // an empty result fails here, before mapping.
                val filteredToTarget = when {
                    routeTargetPattern.isNullOrEmpty() -> filteredToUrl
                    else -> filteredToUrl.filter { it.target.convertToString().contains(routeTargetPattern) }
                }.ifEmpty { null } ?: mcpFail("No routes found")

                // Routes lacking a declaration, a declaration file or a navigable target are
                // skipped. Because take(50) runs after mapping, skipped routes do not count toward
                // the cap, and a result can still be empty without failing.
                filteredToTarget.mapNotNull { route ->
                    val declarationElement = settings.routes.getRouteDeclarations(route).firstOrNull() ?: return@mapNotNull null
                    val number = declarationElement.getLineNumber(settings.project)
                    // The line number is shifted by one for the suffix, so 9 becomes ":10"; a null
                    // number gives no suffix.
                    val line = if (number != null) ":${number + 1}" else ""
                    val declarationFile = declarationElement.containingFile?.virtualFile?.path?.plus(line) ?: return@mapNotNull null

                    val targetElement = route.target.navigateElement(settings) ?: return@mapNotNull null
                    // PHP named elements report their FQN, while files and other elements report
                    // an in-project file path.
                    val targetElementName = when (targetElement) {
                        is PhpNamedElement -> targetElement.fqn
                        is PsiFile -> targetElement.virtualFile?.getInProjectPath(settings)
                        else -> targetElement.containingFile?.virtualFile?.getInProjectPath(settings)
                    }.orEmpty()

                    // For a PsiFile target this equals targetElementName; for other elements it is
                    // the path of the file that contains them.
                    val targetElementFile = when (targetElement) {
                        is PhpNamedElement -> targetElement.containingFile?.virtualFile?.getInProjectPath(settings)
                        is PsiFile -> targetElement.virtualFile?.getInProjectPath(settings)
                        else -> targetElement.containingFile?.virtualFile?.getInProjectPath(settings)
                    }.orEmpty()

                    RouteInfo(
                        declarationFile, targetElementName, targetElementFile, route.name, route.httpMethod,
                    )
                }.take(50)
            }
        )
    }
}
