/*
 * Supplies the MCP server with tools, expanding each enabled tool set into its individual tools
 * whenever getTools is called.
 */
package com.selvotec.plugin.integrations.mcp

import com.intellij.mcpserver.McpTool
import com.intellij.mcpserver.McpToolsProvider
import com.intellij.mcpserver.impl.util.asTools

class LaravelIdeaToolsProvider : McpToolsProvider {
  override fun getTools(): List<McpTool> {
    return LaravelIdeaMcpSettings.getInstance().getAllEnabledTools().flatMap {
      it.asTools()
    }
  }
}
