// Stand-in for the platform's editors: opened files are listed and printed.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class FileEditorManager {
    val openFiles = mutableListOf<VirtualFile>()

    fun openFile(file: VirtualFile, focusEditor: Boolean) {
        openFiles += file
        println("Opened in editor: $file")
    }

    companion object {
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}
