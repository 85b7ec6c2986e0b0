/*
 * Base for the plugin's actions: isEnabled is false in projects without an artisan file, and
 * update runs on a background thread.
 */
package com.selvotec.plugin.extension.actions

import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.project.Project
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings

abstract class BaseLaravelIdeaAnAction : AnAction() {
    fun isEnabled(project: Project) = !LaravelIdeaSettings.getInstance(project).disabled()

    override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
