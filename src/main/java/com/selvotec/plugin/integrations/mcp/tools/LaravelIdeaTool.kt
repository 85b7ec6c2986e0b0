/*
 * Common contract for MCP tools, each with a name, a description and optional settings editors.
 * getSettings must run inside a coroutine whose context carries the project.
 */
package com.selvotec.plugin.integrations.mcp.tools

import com.intellij.mcpserver.project
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import com.selvotec.plugin.integrations.mcp.LaravelIdeaMcpSettings
import com.ssss4d.plugin_pack.container.editors.ContainerEditor
import kotlinx.coroutines.currentCoroutineContext

interface LaravelIdeaTool {
    val toolName: String
    val description: String
    val editors: List<ContainerEditor> get() = emptyList()

    /**
     * The enabled check runs before the project is resolved, so a disabled tool never reaches
     * project settings; the tests expect its call to answer with an 'is disabled' message.
     */
    suspend fun getSettings(): LaravelIdeaSettings {
        LaravelIdeaMcpSettings.getInstance().checkToolEnabled(toolName)
        return LaravelIdeaSettings.getInstance(currentCoroutineContext().project)
    }
}
