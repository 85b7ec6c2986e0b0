// Stand-in for the platform's refactoring handler.
package com.intellij.refactoring

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.*

interface RefactoringActionHandler {
    fun invoke(project: Project, editor: Editor?, file: PsiFile?, dataContext: DataContext?)
    fun invoke(project: Project, elements: Array<out PsiElement>, dataContext: DataContext?)
}
