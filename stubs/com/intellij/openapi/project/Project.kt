// Stand-in for the platform's projects: a folder on disk, open once created.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class Project(path: String) : ComponentManager() {
    val basePath: String? = path
    val name: String = File(path).name

    /**
     * Each new project counts as open for good here, while the platform can close projects.
     */
    init {
        ProjectLocator.getInstance().openProjects += this
    }
}

class ProjectLocator {
    val openProjects = mutableListOf<Project>()

    fun getProjectsForFile(file: VirtualFile): Collection<Project> =
        openProjects.filter { "${file.path}/".startsWith(it.basePath + "/") }

    companion object {
        fun getInstance(): ProjectLocator = ApplicationManager.getApplication().getService(ProjectLocator::class.java)
    }
}
