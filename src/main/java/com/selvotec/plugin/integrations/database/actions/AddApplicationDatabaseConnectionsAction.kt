/*
 * Menu action that asks every registered database connection provider for the current project's
 * connections and then shows a dialog offering to add the ones found. It does nothing when there
 * is no project or the project has no Laravel settings.
 */
package com.selvotec.plugin.integrations.database.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.selvotec.plugin.common.threading.runInModalAndThenUi
import com.selvotec.plugin.extension.extensionPoints.ExtensionPoints
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import com.selvotec.plugin.extension.settings.laravelSettings
import com.selvotec.plugin.integrations.database.AddFoundDatabaseConnectionDialog
import com.selvotec.plugin.integrations.database.DatabaseConnectionInfo

class AddApplicationDatabaseConnectionsAction : AnAction() {
    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        val settings = project.laravelSettings() ?: return
        val databaseConnectionProviders = ExtensionPoints.instance.databaseConnectionProviders

        // Providers are read from the extension point before the task starts. Their lists are
        // flattened in registration order, so duplicates across providers stay in the list that
        // the second block hands to the dialog.
        runInModalAndThenUi(settings, "Fetching database connections", {
            databaseConnectionProviders.flatMap { it.getConnectionInfos(settings.project) }
        }, { databaseConnections ->
            showAddConnectionsDialog(settings, databaseConnections)

        })
    }

    private fun showAddConnectionsDialog(settings: LaravelIdeaSettings, connections: List<DatabaseConnectionInfo>) {
        AddFoundDatabaseConnectionDialog(settings, connections).showAndAddConnections()
    }
}
