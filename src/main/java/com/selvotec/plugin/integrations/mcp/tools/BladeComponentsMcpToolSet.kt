/*
 * Resolves a Blade or Livewire component from a tag name, a .blade.php path or a PHP class FQN and
 * returns each matching tag with its project-relative source files. The tool method checks the
 * input and plugin prerequisites, then inside a read action picks one lookup route, gathers tag
 * names and turns each into a BladeComponentInfo through getInfoForTag. Every failure ends the
 * call through mcpFail, which is used in expression position, so no empty result is ever returned.
 */
package com.selvotec.plugin.integrations.mcp.tools

import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.application.runReadAction
import com.selvotec.plugin.blade.BladeSettings
import com.selvotec.plugin.blade.components.BladeComponentManager
import com.selvotec.plugin.common.helpers.getClassByFQNFiltered
import com.selvotec.plugin.common.helpers.getInProjectPath
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import kotlinx.serialization.Serializable

class BladeComponentsMcpToolSet : LaravelIdeaTool {

    override val toolName = "selvotec_get_blade_component"
    override val description = """
Returns all information for Blade or Livewire component by it's name, tag name, blade file path, or component PHP class FQN:
 - component tag name
 - component sources: PHP class, view files
"""

    @McpTool(name = "selvotec_get_blade_component")
    @McpDescription(
        description = """
Returns all information for Blade or Livewire component by it's name, tag name, blade file path, or component PHP class FQN:
 - component tag name
 - component sources: PHP class, view files
"""
    )
    suspend fun getBladeComponents(@McpDescription(description = "Might be component tag name, blade file path, or component PHP class FQN") name: String): Result {
        if (name.isBlank()) mcpFail("Name parameter can't be empty")
        val settings = getSettings()
        // Only whether this lookup is null matters; the returned instance is not used.
        BladeSettings.getInstance(settings.project)
            ?: mcpFail("Blade PhpStorm plugin isn't installed")

        val bladeComponentManager = settings.bladeComponentManager
            ?: mcpFail("Laravel Idea couldn't find Blade components in the project")

        // The PSI file lookup, the PHP index and containingFile all read PSI, which needs read
        // access.
        return runReadAction {
            // Branch order decides the route: a recognised tag name wins over the path and FQN
            // checks, and the backslash test comes last, so "App\View\Components\Alert" goes to
            // class lookup while a name matching none of the three fails.
            when {
                bladeComponentManager.isBladeComponentTagName(name) -> {
                    val info = getInfoForTag(settings, bladeComponentManager, name)
                        ?: mcpFail("Component not found")
                    Result(listOf(info))
                }

                name.endsWith(".blade.php") -> {
                    val file = settings.getProjectPsiFile(name)
                        ?: mcpFail("View file not found. Please use project relative path.")
                    val tags = bladeComponentManager.getTagNamesForViewFile(file)
                    if (tags.isEmpty()) mcpFail("Component not found")
                    // Tags with no resolvable in-project file come back null and are dropped; if
                    // all drop, the check below fails the call.
                    val components = tags.mapNotNull { tag ->
                        getInfoForTag(settings, bladeComponentManager, tag)
                    }
                    if (components.isEmpty()) mcpFail("Component not found")
                    Result(components)
                }

                name.contains('\\') -> {
                    val phpClass = getClassByFQNFiltered(settings.phpIndex, name)
                        ?: mcpFail("Php class not found. Please use fully qualified class name.")
                    // Tags are looked up by the resolved class's fqn, not by the raw input string.
                    val tags = bladeComponentManager.getTagNamesForPhpClass(phpClass.fqn)
                    if (tags.isEmpty()) mcpFail("Component not found")
                    val components = tags.mapNotNull { tag ->
                        getInfoForTag(settings, bladeComponentManager, tag)
                    }
                    if (components.isEmpty()) mcpFail("Component not found")
                    Result(components)
                }

                else -> mcpFail("Component not found")
            }
        }
    }


    private fun getInfoForTag(
        settings: LaravelIdeaSettings,
        manager: BladeComponentManager,
        tagName: String,
    ): BladeComponentInfo? {
        val sources = manager.getBladeComponentSources(tagName, null)
        // Sources with no containing file or no in-project path are skipped, so a component whose
        // sources all lie outside the project yields null and its tag is omitted by callers.
        val files = buildList {
            sources.forEach { source ->
                val file = source.containingFile?.virtualFile?.getInProjectPath(settings)
                if (file != null) {
                    add(file)
                }
            }
        }
        if (files.isEmpty()) return null
        return BladeComponentInfo(tagName, files)
    }

    /**
     * Serializable so the tool's structured result can be encoded for the MCP response.
     */
    @Serializable
    data class BladeComponentInfo(
        val tagName: String,
        val sourceFiles: List<String>,
    )

    @Serializable
    data class Result(val components: List<BladeComponentInfo>)
}
