/*
 * Holds the application-wide on/off switch and per-tool opt-outs for the MCP tool sets, enforces
 * them for tool calls, and builds the settings form that edits them. The form's checkboxes read
 * and write the same fields that are persisted, so toggling one changes enabled or disabledTools
 * directly. Tool sets are matched by their toolName strings, and a fresh list of tool-set
 * instances is built on each call that needs it.
 */
package com.selvotec.plugin.integrations.mcp

import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.SettingsCategory
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.ui.JBUI
import com.intellij.util.xmlb.XmlSerializerUtil
import com.selvotec.plugin.integrations.mcp.tools.BladeComponentsMcpToolSet
import com.selvotec.plugin.integrations.mcp.tools.EloquentMcpToolSet
import com.selvotec.plugin.integrations.mcp.tools.HelperCodeMcpToolSet
import com.selvotec.plugin.integrations.mcp.tools.LaravelIdeaTool
import com.selvotec.plugin.integrations.mcp.tools.RouteMcpToolSet
import com.selvotec.plugin.integrations.mcp.tools.ViewMcpToolSet
import com.ssss4d.plugin_pack.container.FormContainer
import com.ssss4d.plugin_pack.container.editors.BooleanContainerEditor
import com.ssss4d.plugin_pack.container.editors.ContainerEditor
import com.ssss4d.plugin_pack.container.editors.ContainerGap
import com.ssss4d.plugin_pack.container.editors.OnlyLabelEditor
import com.ssss4d.plugin_pack.container.editors.conditional.ConditionalEditor
import com.ssss4d.plugin_pack.strings.addNewLineByLimit

/**
 * Application-level state stored in selvotec_global.xml. getState hands back this object, so
 * the public vars below are what gets serialized.
 */
@State(
    name = "LaravelIdea.Mcp",
    storages = [Storage("selvotec_global.xml")],
    category = SettingsCategory.PLUGINS
)
class LaravelIdeaMcpSettings : PersistentStateComponent<LaravelIdeaMcpSettings> {
  companion object {
    /**
     * Looks up the application service, so the provider, the tool sets and the settings form all
     * share one instance and see the same state.
     */
    fun getInstance(): LaravelIdeaMcpSettings = ApplicationManager.getApplication().getService(LaravelIdeaMcpSettings::class.java)
  }

  var enabled = true

  /**
   * Records the tools that are turned off, not the ones that are on, so a tool set newly added to
   * getAllTools starts out enabled. Names that match no tool are simply never matched by the
   * filters.
   */
  var disabledTools: MutableSet<String> = mutableSetOf()

  var runHelperCodeBeforeEloquentMcpToolSet = false

  /**
   * The global switch is checked before the per-tool set, so when the server is off that message
   * is reported even for a tool that is also listed in disabledTools.
   */
  fun checkToolEnabled(toolName: String) {
    if (!enabled) {
      mcpFail("Laravel Idea MCP Server is disabled.Enable it in Settings > Languages & Frameworks > Laravel Idea > Integrations > MCP")
    }
    if (toolName in disabledTools) {
      mcpFail("$toolName is disabled.Enable it in Settings > Languages & Frameworks > Laravel Idea > Integrations > MCP")
    }
  }

  /**
   * With the server off nothing is offered. Otherwise, for example, disabledTools =
   * {"selvotec_generate_helper_code"} leaves four of the five tool sets.
   */
  fun getAllEnabledTools(): List<LaravelIdeaTool> {
    if (!enabled) return emptyList()
    return getAllTools().filterNot { it.toolName in disabledTools }
  }

  fun addEditors(container: FormContainer) {
    val labelColor = JBUI.CurrentTheme.Label.disabledForeground()
    // Turns the theme's disabled-label colour into a #rrggbb string for the HTML font tag, e.g.
    // RGB (128,128,128) becomes #808080.
    val hexColor = String.format("#%02x%02x%02x", labelColor.red, labelColor.green, labelColor.blue)

    // Each tool gets a checkbox paired with its grey description, wrapped at 80 characters with
    // <br>, and its own editors, followed by a 20-unit gap. The getter and setter invert through
    // disabledTools: checking removes the name and unchecking adds it.
    val toolEditors = getAllTools().flatMap { tool ->
      listOf<ContainerEditor>(
        ConditionalEditor(
          BooleanContainerEditor(
            tool.toolName,
            getter = { tool.toolName !in disabledTools },
            setter = {
              if (it) disabledTools.remove(tool.toolName)
              else disabledTools.add(tool.toolName)
            }
          ),
          listOf(OnlyLabelEditor("<html><font color='${hexColor}'>${addNewLineByLimit(tool.description, maxLength = 80, newLine = "<br>")}</font></html>", withoutWrapping = true)) + tool.editors,
        ),
        ContainerGap(20)
      )
    }
    // The master checkbox binds to enabled and wraps every per-tool editor.
    container.add(
      ConditionalEditor(
        BooleanContainerEditor(
          "Enable Laravel Idea MCP Server",
          { enabled },
          { b -> enabled = b }
        ),
        listOf(OnlyLabelEditor("This feature is still in development.")) + toolEditors
      )
    )
  }

  private fun getAllTools(): List<LaravelIdeaTool> = listOf(
    EloquentMcpToolSet(),
    ViewMcpToolSet(),
    RouteMcpToolSet(),
    HelperCodeMcpToolSet(),
    BladeComponentsMcpToolSet(),
  )

  override fun getState(): LaravelIdeaMcpSettings = this

  override fun loadState(state: LaravelIdeaMcpSettings) {
    // Copies the loaded values onto this same instance instead of replacing it, so references
    // already obtained from getInstance stay current.
    XmlSerializerUtil.copyBean(state, this)
  }
}
