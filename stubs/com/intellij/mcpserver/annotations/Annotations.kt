// Stand-in for the MCP server plugin's tool annotations.
package com.intellij.mcpserver.annotations

annotation class McpTool(val name: String = "")

annotation class McpDescription(val description: String)
