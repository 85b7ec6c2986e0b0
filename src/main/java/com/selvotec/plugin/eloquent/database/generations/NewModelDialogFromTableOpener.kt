/*
 * Creates an Eloquent model file from a database table. The dialog first proposes a class name
 * derived from the table name and waits for the user. On confirmation the class is written to the
 * code-generation folder, the file system is refreshed, and the new file opens in the editor. The
 * generated class lists every column except the key and timestamps as fillable and adds $table
 * only when the class name would not guess the table.
 */
package com.selvotec.plugin.eloquent.database.generations

import com.intellij.database.model.DasTable
import com.intellij.database.util.DasUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.*
import com.selvotec.plugin.eloquent.*
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import java.io.File
import javax.swing.*

class NewModelDialogFromTableOpener(
    private val settings: LaravelIdeaSettings,
    private val codeGeneration: LaravelIdeaSettings.CodeGenerationSettings,
) {
    // Columns left out of the generated $fillable.
    private val skippedColumns = setOf("id", "created_at", "updated_at")

    fun showGenerationDialogForTable(table: DasTable, tableFile: VirtualFile) {
        // blog_posts is singularised to blog_post, then each underscore part is capitalised,
        // giving BlogPost.
        val className = JTextField(singularize(table.name).split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) })
        val dialog = object : DialogWrapper(settings.project) {
            init {
                title = "New Eloquent Model from ${tableFile.name}"
                init()
            }

            override fun createCenterPanel(): JComponent = className
        }
        // Cancelling the dialog writes nothing.
        if (!dialog.showAndGet()) return
        val file = File(settings.project.basePath, "${codeGeneration.folder}/${className.text}.php")
        // The model folder may not exist yet.
        file.parentFile.mkdirs()
        file.writeText(modelText(className.text, table))
        // The refresh makes the new file visible to the IDE; if it still cannot be found, no
        // editor opens.
        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(file.path) ?: return
        FileEditorManager.getInstance(settings.project).openFile(virtualFile, true)
    }

    private fun modelText(className: String, table: DasTable): String {
        // BlogPost for blog_posts needs no $table line, but a class renamed to Article for that
        // table gets $table = 'blog_posts'.
        val tableLine = if (pluralize(snakeCase(className)) == table.name) "" else "    protected \$table = '${table.name}';\n\n"
        val fillable = DasUtil.getColumns(table).map { it.name }.filter { it !in skippedColumns }
        return "<?php\n\nnamespace ${codeGeneration.namespace};\n\nuse Illuminate\\Database\\Eloquent\\Model;\n\n" +
            "class $className extends Model\n{\n$tableLine    protected \$fillable = [\n" +
            fillable.joinToString("") { "        '$it',\n" } + "    ];\n}\n"
    }
}
