/*
 * Settings page titled MCP whose form is filled once with the MCP settings service's editors;
 * modified, apply and reset all go straight to that form.
 */
package com.selvotec.plugin.integrations.mcp

import com.intellij.openapi.options.Configurable
import com.ssss4d.plugin_pack.container.FormContainer
import javax.swing.JComponent

class LaravelIdeaMcpConfigurable : Configurable {
    private val form = FormContainer().also { LaravelIdeaMcpSettings.getInstance().addEditors(it) }

    override fun getDisplayName() = "MCP"

    override fun createComponent(): JComponent = form.component

    override fun isModified() = form.isModified()

    override fun apply() = form.apply()

    override fun reset() = form.reset()
}
