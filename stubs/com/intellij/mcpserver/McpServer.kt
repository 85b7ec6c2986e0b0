// Stand-in for the MCP server plugin's tools, providers and call context.
package com.intellij.mcpserver

import com.intellij.openapi.project.Project
import kotlin.coroutines.*

class McpExpectedError(message: String) : Exception(message)

fun mcpFail(message: String): Nothing = throw McpExpectedError(message)

class McpToolCallResult(val text: String, val isError: Boolean)

interface McpTool {
    val name: String

    suspend fun call(project: Project, arguments: String): McpToolCallResult
}

interface McpToolsProvider {
    fun getTools(): List<McpTool>
}

class McpCallInfo(val project: Project) : AbstractCoroutineContextElement(McpCallInfo) {
    companion object Key : CoroutineContext.Key<McpCallInfo>
}

val CoroutineContext.project: Project get() = get(McpCallInfo)!!.project
