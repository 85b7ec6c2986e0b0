/*
 * Exposes one MCP tool that calls helper code generation for the project and answers with a fixed
 * confirmation message.
 */
package com.selvotec.plugin.integrations.mcp.tools

import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.selvotec.plugin.helperCodeGeneration.HelperCodeGeneration
import kotlinx.serialization.Serializable

class HelperCodeMcpToolSet : LaravelIdeaTool {
  override val toolName: String = "selvotec_generate_helper_code"
  override val description: String = "\nGenerates helper code for the whole project. Eloquent models, macros, etc.\n"

  @Serializable
  data class Response(val message: String = "Helper code generation started.")

  /**
   * This name is identical to toolName, which is the string the settings screen lists and stores
   * in disabledTools for this set.
   */
  @McpTool(name = "selvotec_generate_helper_code")
  @McpDescription(description = "\nGenerates helper code for the whole project. Eloquent models, macros, etc.\n")
  suspend fun generate(): Response {
    HelperCodeGeneration().runSilentlyIfPossible(getSettings())
    /**
     * The reply always carries the default message, whatever the generation call did.
     */
    return Response()
  }
}
