// Stand-in for the platform's dialogs: showAndGet builds the panel and answers OK.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.JComponent

abstract class DialogWrapper(val project: Project?) {
    var title = ""

    protected abstract fun createCenterPanel(): JComponent?

    protected fun init() {
        createCenterPanel()
    }

    fun showAndGet(): Boolean {
        println("Dialog shown: $title")
        return true
    }
}
