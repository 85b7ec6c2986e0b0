/*
 * Lets the user pick which found database connections to add as data sources: one checkbox per
 * connection, checked by default, and only checked ones are added after OK.
 */
package com.selvotec.plugin.integrations.database

import com.intellij.database.dataSource.*
import com.intellij.openapi.ui.DialogWrapper
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import javax.swing.*

class AddFoundDatabaseConnectionDialog(
    private val settings: LaravelIdeaSettings,
    private val connections: List<DatabaseConnectionInfo>,
) : DialogWrapper(settings.project) {
    val checkBoxes = connections.associateWith { JCheckBox("${it.driver}: ${it.url}", true) }

    init {
        title = "Add Application Database Connections"
        init()
    }

    override fun createCenterPanel(): JComponent = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        checkBoxes.values.forEach { add(it) }
    }

    fun showAndAddConnections() {
        if (!showAndGet()) return
        val manager = LocalDataSourceManager.getInstance(settings.project)
        checkBoxes.filterValues { it.isSelected }.keys.forEach {
            // Each data source is named after the project and the driver, so two connections with
            // the same driver share a name.
            manager.addDataSource(LocalDataSource("${settings.project.name} ${it.driver}", it.url, it.username))
        }
    }
}
