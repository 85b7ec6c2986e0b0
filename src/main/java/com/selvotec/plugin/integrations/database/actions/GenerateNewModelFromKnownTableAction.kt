/*
 * Action for a database table node that opens the new-model generation dialog for that table,
 * configured by the "createModel" code generation entry. actionPerformed returns silently at the
 * first missing piece: project, Laravel settings, a database element file, the generation entry, a
 * data source, or a table whose name equals the file name without its extension.
 */
package com.selvotec.plugin.integrations.database.actions

import com.intellij.database.util.DasUtil
import com.intellij.database.vfs.DatabaseElementVirtualFileImpl
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.invokeLater
import com.selvotec.plugin.eloquent.database.generations.NewModelDialogFromTableOpener
import com.selvotec.plugin.extension.actions.BaseLaravelIdeaAnAction
import com.selvotec.plugin.extension.settings.laravelSettings
import icons.LaravelIcons

class GenerateNewModelFromKnownTableAction : BaseLaravelIdeaAnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val settings = project.laravelSettings() ?: return
        val virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE) as? DatabaseElementVirtualFileImpl ?: return
        val codeGenerationSettings = settings.codeGeneration.getCodeGenerations(settings)["createModel"] ?: return
        val dataSource = virtualFile.findDataSource(settings.project) ?: return
        // If several tables share the name, the first one returned by DasUtil is used.
        val table = DasUtil.getTables(dataSource).find { it.name == virtualFile.nameWithoutExtension } ?: return

        // Scheduled with invokeLater, so the dialog opens on the UI thread after the action
        // handler has returned.
        invokeLater {
            NewModelDialogFromTableOpener(settings, codeGenerationSettings)
                .showGenerationDialogForTable(table, virtualFile)
        }
    }

    override fun update(e: AnActionEvent) {
        val virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE) as? DatabaseElementVirtualFileImpl

        // Shown only when the project passes isEnabled and the selection is a still-valid database
        // element with a non-null object path.
        e.presentation.isEnabledAndVisible = (e.project?.let { isEnabled(it) } ?: false)
            && virtualFile?.objectPath != null
            && virtualFile.isValid

        e.presentation.icon = LaravelIcons.eloquent
    }
}
