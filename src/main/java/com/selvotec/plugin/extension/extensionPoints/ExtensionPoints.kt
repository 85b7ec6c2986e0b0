/*
 * One shared instance exposes the extensions registered for the database connection provider
 * point, reading the extension list again on every access.
 */
package com.selvotec.plugin.extension.extensionPoints

import com.intellij.openapi.extensions.ExtensionPointName
import com.selvotec.plugin.integrations.database.providers.DatabaseConnectionProvider

class ExtensionPoints {
    private val databaseConnectionProviderName = ExtensionPointName<DatabaseConnectionProvider>("com.selvotec.plugin.databaseConnectionProvider")

    val databaseConnectionProviders get() = databaseConnectionProviderName.extensionList

    companion object {
        val instance = ExtensionPoints()
    }
}
