/*
 * Runs a task under a cancellable modal progress dialog, blocking until it ends, then passes its
 * result to the UI callback on the event thread.
 */
package com.selvotec.plugin.common.threading

import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.progress.ProgressManager
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings

fun <T> runInModalAndThenUi(settings: LaravelIdeaSettings, title: String, task: () -> T, ui: (T) -> Unit) {
    val result = ProgressManager.getInstance().runProcessWithProgressSynchronously(task, title, true, settings.project)
    invokeLater { ui(result) }
}
