// Stand-in for the platform's modal progress: the work runs at once.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project

class ProgressManager {
    fun <T> runProcessWithProgressSynchronously(process: () -> T, title: String, canBeCanceled: Boolean, project: Project?): T = process()

    companion object {
        private val instance = ProgressManager()

        fun getInstance() = instance
    }
}
