/*
 * Fills a model's $fillable-style array with every table column it does not list yet. The handler
 * starts from the PSI element in the data context, climbs to the enclosing array and model class,
 * and appends the missing column names inside one write command. Nothing happens outside an
 * Eloquent model.
 */
package com.selvotec.plugin.eloquent.actions.fields

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.*
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.refactoring.RefactoringActionHandler
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.elements.*
import com.selvotec.plugin.common.helpers.*
import com.selvotec.plugin.eloquent.eloquentInfo

class EloquentAddAllFieldsHandler : RefactoringActionHandler {
    companion object {
        /**
         * strict is false, so the element itself counts when it already is the array.
         */
        fun getArrayCreation(element: PsiElement) = PsiTreeUtil.getParentOfType(element, ArrayCreationExpression::class.java, false)
    }

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?, dataContext: DataContext?) {
        val array = dataContext?.psiElement?.let { getArrayCreation(it) } ?: return
        val info = PsiTreeUtil.getParentOfType(array, PhpClass::class.java)?.eloquentInfo ?: return
        // Only plain string values are counted, so keyed entries do not stop a column from being
        // added.
        val present = array.getStringValues().map { it.value }.toSet()
        WriteCommandAction.runWriteCommandAction(project) {
            // With ['name'] and a users table of id, name, email, password and bio, this appends
            // 'id', 'email', 'password' and 'bio'.
            info.orderedFields().filter { it.name !in present }.forEach {
                array.add(PhpPsiElementFactory.createPhpPsiFromText(project, StringLiteralExpression::class.java, "'${it.name}'"))
            }
        }
    }

    /**
     * Invoking on a selection of elements does nothing.
     */
    override fun invoke(project: Project, elements: Array<out PsiElement>, dataContext: DataContext?) {}
}
