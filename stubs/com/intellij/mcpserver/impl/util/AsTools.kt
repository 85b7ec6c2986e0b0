// Stand-in for the MCP server plugin's @McpTool reflection, JSON in and out.
package com.intellij.mcpserver.impl.util

import com.intellij.mcpserver.*
import com.intellij.openapi.project.Project
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.*
import kotlinx.serialization.serializer
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.*
import kotlin.reflect.full.*
import com.intellij.mcpserver.annotations.McpTool as McpToolAnnotation

fun Any.asTools(): List<McpTool> = this::class.memberFunctions.mapNotNull { function ->
    function.findAnnotation<McpToolAnnotation>()?.let { ReflectedTool(this, function, it.name.ifEmpty { function.name }) }
}

private val json = Json { encodeDefaults = true }

private class ReflectedTool(val target: Any, val function: KFunction<*>, override val name: String) : McpTool {
    override suspend fun call(project: Project, arguments: String): McpToolCallResult {
        val input = Json.parseToJsonElement(arguments).jsonObject
        val values = mutableMapOf<KParameter, Any?>(function.instanceParameter!! to target)
        for (parameter in function.valueParameters) {
            values[parameter] = Json.decodeFromJsonElement(serializer(parameter.type), input[parameter.name] ?: continue)
        }
        return try {
            val result = withContext(McpCallInfo(project)) { function.callSuspendBy(values) }
            McpToolCallResult(json.encodeToString(serializer(function.returnType), result), false)
        } catch (e: Exception) {
            val cause = (e as? InvocationTargetException)?.targetException ?: e
            if (cause !is McpExpectedError) throw cause
            McpToolCallResult(cause.message!!, true)
        }
    }
}
