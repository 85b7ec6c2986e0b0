/*
 * Action on a database table node that jumps to the Eloquent model classes whose guessed table
 * name equals the node's file name without extension. update only checks that the selection is a
 * database element with an object path. actionPerformed collects the matching models through
 * getNavigableList, warns when there are none, and hands the list to the IDE's navigation.
 */
package com.selvotec.plugin.integrations.database.actions

import com.intellij.database.vfs.DatabaseElementVirtualFileImpl
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.intellij.util.OpenSourceUtil
import com.selvotec.plugin.eloquent.EloquentInfo
import com.selvotec.plugin.extension.notifications.showNotificationWarning
import icons.LaravelIcons

class NavigateToEloquentModelFromDbTableAction : AnAction () {
    /**
     * Returning BGT makes the platform call update on a background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.project?.let {
            val dbVirtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE) as? DatabaseElementVirtualFileImpl
            dbVirtualFile?.objectPath != null
        } ?: false

        e.presentation.icon = LaravelIcons.eloquent
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project: Project = e.project ?: return
        val navigableList = getNavigableList(project, e)
        // There is no return after the warning, so navigate still receives the empty list.
        if (navigableList.isEmpty()) {
            project.showNotificationWarning("No model", "Laravel Idea couldn't find a model for this table")
        }
        OpenSourceUtil.navigate(
            true,
            true,
            navigableList
        )
    }

    private fun getNavigableList(
        project: Project,
        e: AnActionEvent
    ): List<Navigatable> {
        val dbVirtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE) as? DatabaseElementVirtualFileImpl
            ?: return listOf()
        // Models with no real class, or whose navigation element is not Navigatable, are dropped
        // from the result.
        return EloquentInfo.getAllFromProject(project)
            .filter { it.guessTableName().value == dbVirtualFile.nameWithoutExtension }
            .mapNotNull { it.realModelClass?.navigationElement as? Navigatable }
    }
}
