// Stand-in for the platform's refactoring action: update asks availability, perform calls the handler.
package com.intellij.refactoring.actions

import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.editor.Editor
import com.intellij.psi.*
import com.intellij.refactoring.RefactoringActionHandler

abstract class BaseRefactoringAction : AnAction() {
    protected abstract fun isEnabledOnElements(elements: Array<out PsiElement?>): Boolean
    protected abstract fun isAvailableOnElementInEditorAndFile(element: PsiElement, editor: Editor, file: PsiFile, context: DataContext): Boolean
    protected abstract fun isAvailableInEditorOnly(): Boolean
    protected abstract fun isAvailableForLanguage(language: Language): Boolean
    protected abstract fun getHandler(dataContext: DataContext): RefactoringActionHandler

    /**
     * Throws unless file, element and editor are all present, and never asks isEnabledOnElements,
     * which the platform uses outside an editor.
     */
    override fun update(e: AnActionEvent) {
        val file = e.getData(CommonDataKeys.PSI_FILE)!!
        e.presentation.isEnabledAndVisible = isAvailableForLanguage(file.language) &&
            isAvailableOnElementInEditorAndFile(e.getData(CommonDataKeys.PSI_ELEMENT)!!, e.getData(CommonDataKeys.EDITOR)!!, file, e.dataContext)
    }

    override fun actionPerformed(e: AnActionEvent) =
        getHandler(e.dataContext).invoke(e.project!!, e.getData(CommonDataKeys.EDITOR), e.getData(CommonDataKeys.PSI_FILE), e.dataContext)
}
