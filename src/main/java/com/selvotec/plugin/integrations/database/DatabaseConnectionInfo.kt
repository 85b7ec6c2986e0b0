package com.selvotec.plugin.integrations.database

import java.io.File

class DatabaseConnectionInfo(
    val driver: String,
    val host: String?,
    val port: String?,
    val database: String?,
    val username: String?,
    val password: String?,
) {
    val url: String?
        get() = when (driver) {
            "pgsql" -> "jdbc:postgresql://${address()}/$database"
            "mysql", "mariadb" -> "jdbc:$driver://${address()}/$database"
            "sqlsrv" -> "jdbc:sqlserver://${address()};databaseName=$database"
            "sqlite" -> database?.let { "jdbc:sqlite:" + File(it).absolutePath }
            else -> null
        }

    private fun address() = host + (port?.let { ":$it" } ?: "")
}
