// Stand-in for the Database tools plugin's data sources, in memory.
package com.intellij.database.dataSource

import com.intellij.database.model.DasTable
import com.intellij.openapi.project.Project

class LocalDataSource(val name: String, val url: String?, val username: String?, vararg tables: DasTable) {
    /**
     * The tables are fixed here, while the real data source introspects the database to get them.
     */
    val tables = tables.toList()
}

class LocalDataSourceManager {
    val dataSources = mutableListOf<LocalDataSource>()

    fun addDataSource(dataSource: LocalDataSource) {
        dataSources += dataSource
    }

    companion object {
        fun getInstance(project: Project): LocalDataSourceManager = project.getService(LocalDataSourceManager::class.java)
    }
}
