// Stand-in for the Database tools plugin's tables and columns, in memory.
package com.intellij.database.model

class DasColumn(val name: String, val dataType: String, val isNotNull: Boolean = true)

class DasTable(val name: String, vararg columns: DasColumn) {
    val columns = columns.toList()
}
