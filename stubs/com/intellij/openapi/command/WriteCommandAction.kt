// Stand-in for the platform's write command: runs at once.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

object WriteCommandAction {
    fun runWriteCommandAction(project: Project, command: () -> Unit) = command()
}
