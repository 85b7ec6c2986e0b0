/*
 * Exposes an MCP tool that takes a view name or a view file path and returns the view's file, the
 * parameter types passed to it from PHP call sites, and the files that use it. getViewMeta reads
 * the settings, then runs the lookup inside a read action. getViewResponse resolves whichever form
 * was given into both a name and a path and passes them to getResponse, which gathers usages and
 * merges parameter types. A null from the lookup is turned into an MCP failure reporting that the
 * view was not found.
 */
package com.selvotec.plugin.integrations.mcp.tools

import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.lang.psi.PhpFile
import com.selvotec.plugin.common.helpers.getConvertedTypes
import com.selvotec.plugin.common.helpers.getInProjectPath
import com.selvotec.plugin.eloquent.EloquentSpecificClasses
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import com.selvotec.plugin.views.usages.PhpViewUsages
import com.selvotec.plugin.views.usages.ViewUsages
import kotlinx.serialization.Serializable

class ViewMcpToolSet : LaravelIdeaTool {
    @Serializable
    data class ViewMetaResponse(
        val viewName: String,
        val viewFile: String,
        val parameters: Map<String, String>,
        val usages: List<String>,
    )

    override val toolName: String get() {
        return "selvotec_get_view_meta"
    }

    override val description: String get() {
        return """
Returns all information for the view by it's name or file path. View file location, parameter with types, view call places.
"""
    }

    /**
     * Keep this name equal to toolName.
     */
    @McpTool(name = "selvotec_get_view_meta")
    @McpDescription(description = "\nReturns all information for the view by it's name or file path. View file location, parameter with types, view call places.\n")
    suspend fun getViewMeta(
        @McpDescription(description = "It can be view name or file path")
        view: String
    ): ViewMetaResponse {
        val settings = getSettings()
        return runReadAction {
            getViewResponse(settings, view)
        } ?: mcpFail("View not found")
    }

    private fun getViewResponse(
        settings: LaravelIdeaSettings,
        view: String,
    ): ViewMetaResponse? {
        val viewSuffixes = settings.moduleSystem.projectViews.projectViewsInfo.suffixes
        // The input counts as a file path only if it ends with one of the configured view
        // suffixes; anything else is looked up as a view name.
        return if (viewSuffixes.any { view.endsWith(it) }) {
            // Project-relative resolution is tried first, then the input as a local file-system
            // path; if both fail, the result is null.
            val viewFile: VirtualFile =
                settings.getProjectFile(view) ?: LocalFileSystem.getInstance().findFileByPath(view)
                ?: return null
            val viewName = settings.moduleSystem.projectViews.getViewName(viewFile)
                ?: return null
            // The raw input is passed as the view path, so the response repeats the path exactly
            // as the caller gave it.
            getResponse(settings, viewName, view)
        } else {
            val viewFile = settings.moduleSystem.projectViews.getViewFile(view)
                ?: return null
            // A view file that has no in-project path makes the whole result null through let.
            settings.getInProjectPath(viewFile)?.let { viewPath ->
                getResponse(settings, view, viewPath)
            }
        }
    }

    private fun getResponse(
        settings: LaravelIdeaSettings,
        viewName: String,
        viewPath: String
    ): ViewMetaResponse {
        ViewUsages.getUsageElements(settings.project, viewName)

        val usageFiles = ViewUsages.getViewUsageFiles(settings.project, viewName)
        val phpIndex = settings.phpIndex
        // Variable-type keys have the form "viewName|variable", and only keys for this view are
        // kept, without the prefix; for example, "users.index|user" becomes "user". Entries from
        // all PHP usage files are then grouped by variable, and their types are converted and
        // deduplicated.
        val parameters = usageFiles.filterIsInstance<PhpFile>().flatMap { usageFile ->
            PhpViewUsages.getFileVariableTypes(usageFile)
                .filter { it.key.startsWith("$viewName|") }
                .map { (key, types) ->
                    key.removePrefix("$viewName|") to types
                }
        }.groupBy { it.first }.mapValues { (_, types) ->
            types.flatMap { (_, fqns) ->
                fqns.getConvertedTypes(settings.project, phpIndex)
            }.distinct().mapNotNull {
                // Types for which the transform returns null are dropped, and the filter below
                // removes empty strings before joining with ", ".
                EloquentSpecificClasses.transformHelperFqn(it)
            }.filter {
                it.isNotEmpty()
            }.joinToString(", ")
        }

        // Usage files that have no virtual file or no in-project path are left out.
        val fileUsages = usageFiles.mapNotNull {
            it.virtualFile?.getInProjectPath(settings)
        }

        return ViewMetaResponse(viewName, viewPath, parameters, fileUsages)
    }
}
