// Stand-in for the platform's refactoring action: update asks availability, perform calls the handler.
package com.intellij.refactoring.actions

import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.refactoring.RefactoringActionHandler

abstract class BaseRefactoringAction : AnAction() {
    protected abstract fun isEnabledOnElements(elements: Array<out PsiElement?>): Boolean
    protected open fun isAvailableOnElementInEditorAndFile(element: PsiElement, editor: Editor, file: PsiFile, context: DataContext) = true
    protected open fun isAvailableInEditorOnly() = false
    protected open fun isAvailableForLanguage(language: Language) = true
    protected abstract fun getHandler(dataContext: DataContext): RefactoringActionHandler?

    override fun update(e: AnActionEvent) {
        val editor = e.getData(CommonDataKeys.EDITOR)
        val file = e.getData(CommonDataKeys.PSI_FILE)
        val element = e.getData(CommonDataKeys.PSI_ELEMENT)
        e.presentation.isEnabledAndVisible = if (editor != null && file != null && element != null) {
            isAvailableForLanguage(file.language) && isAvailableOnElementInEditorAndFile(element, editor, file, e.dataContext)
        } else {
            !isAvailableInEditorOnly() && isEnabledOnElements(arrayOf(element))
        }
    }

    override fun actionPerformed(e: AnActionEvent) {
        getHandler(e.dataContext)?.invoke(e.project!!, e.getData(CommonDataKeys.EDITOR), e.getData(CommonDataKeys.PSI_FILE), e.dataContext)
    }
}
