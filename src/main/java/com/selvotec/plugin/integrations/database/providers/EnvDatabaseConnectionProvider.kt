/*
 * Reads the project's .env file and turns its DB_ keys into at most one connection. It returns
 * none when the file or DB_CONNECTION is missing.
 */
package com.selvotec.plugin.integrations.database.providers

import com.intellij.openapi.project.Project
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import com.selvotec.plugin.integrations.database.DatabaseConnectionInfo

class EnvDatabaseConnectionProvider : DatabaseConnectionProvider {
    override fun getConnectionInfos(project: Project): List<DatabaseConnectionInfo> {
        val settings = LaravelIdeaSettings.getInstance(project)
        val env = settings.getProjectFile(".env")?.let { String(it.contentsToByteArray()) } ?: return emptyList()
        // Keeps non-comment lines that contain '=' and splits each at the first '=' with quotes
        // trimmed, so DB_PASSWORD="a=b" gives a=b; for a repeated key the later line wins.
        val values = env.lines().map { it.trim() }.filter { '=' in it && !it.startsWith("#") }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim().trim('"', '\'') }
        val driver = values["DB_CONNECTION"] ?: return emptyList()
        // A relative SQLite path such as database/app.sqlite is prefixed with the project base
        // path.
        val database = values["DB_DATABASE"]?.let { if (driver == "sqlite" && !it.startsWith("/")) "${project.basePath}/$it" else it }
        return listOf(DatabaseConnectionInfo(driver, values["DB_HOST"], values["DB_PORT"], database, values["DB_USERNAME"]))
    }
}
