// Stand-in for the Database tools plugin's table file.
package com.intellij.database.vfs

import com.intellij.database.dataSource.*
import com.intellij.database.model.DasTable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DatabaseElementVirtualFileImpl(private val dataSource: LocalDataSource, table: DasTable) :
    VirtualFile("db://${dataSource.name}/${table.name}") {
    val objectPath: String? = "${dataSource.name}.${table.name}"
    /**
     * Always true here, unlike platform files, which can become invalid.
     */
    override val isValid get() = true

    fun findDataSource(project: Project) = dataSource.takeIf { it in LocalDataSourceManager.getInstance(project).dataSources }
}
