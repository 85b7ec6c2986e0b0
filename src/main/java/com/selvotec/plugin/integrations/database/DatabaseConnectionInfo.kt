/*
 * Holds one database connection and derives its JDBC URL from the driver name; any driver other
 * than pgsql, mysql or sqlite gives a null URL.
 */
package com.selvotec.plugin.integrations.database

import java.io.File

class DatabaseConnectionInfo(
    val driver: String,
    val host: String?,
    val port: String?,
    val database: String?,
    val username: String?,
) {
    val url: String?
        get() = when (driver) {
            "pgsql" -> "jdbc:postgresql://${address()}/$database"
            "mysql" -> "jdbc:mysql://${address()}/$database"
            "sqlite" -> database?.let { "jdbc:sqlite:" + File(it).absolutePath }
            else -> null
        }

    private fun address() = host + (port?.let { ":$it" } ?: "")
}
