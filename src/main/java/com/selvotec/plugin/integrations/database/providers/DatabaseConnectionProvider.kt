/*
 * Contract for a source that lists database connection details found in a project.
 */
package com.selvotec.plugin.integrations.database.providers

import com.intellij.openapi.project.Project
import com.selvotec.plugin.integrations.database.DatabaseConnectionInfo

interface DatabaseConnectionProvider {
    fun getConnectionInfos(project: Project): List<DatabaseConnectionInfo>
}
