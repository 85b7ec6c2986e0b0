// Stand-in for the Database tools plugin's model walks.
package com.intellij.database.util

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.DasTable

object DasUtil {
    fun getTables(dataSource: LocalDataSource) = dataSource.tables

    fun getColumns(table: DasTable) = table.columns
}
