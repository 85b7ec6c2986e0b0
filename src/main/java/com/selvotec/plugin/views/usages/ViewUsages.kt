/*
 * Finds calls of the global view() function in PHP files and takes their literal first argument as
 * the view name. Method calls named view are excluded. The calls serve either to list where a view
 * is used or to collect the types passed to each view's variables.
 */
package com.selvotec.plugin.views.usages

import com.intellij.openapi.project.Project
import com.intellij.psi.*
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.elements.*

private fun viewCalls(element: PsiElement) = PsiTreeUtil.findChildrenOfType(element, FunctionReference::class.java)
    .filter { it !is MethodReference && it.name == "view" }

/**
 * Null when the first argument is not a string literal, so such calls never equal a requested view
 * name.
 */
private fun FunctionReference.viewName() = (parameters.firstOrNull() as? StringLiteralExpression)?.contents

object ViewUsages {
    fun getUsageElements(project: Project, viewName: String) = PsiManager.getInstance(project).files.values
        .filterIsInstance<PhpFile>().flatMap(::viewCalls).filter { it.viewName() == viewName }

    /**
     * Files holding several calls of the same view are listed once.
     */
    fun getViewUsageFiles(project: Project, viewName: String) =
        getUsageElements(project, viewName).mapNotNull { it.containingFile }.distinct()
}

object PhpViewUsages {
    /**
     * Keys are view|variable, so view('users.index', ['title' => $title]) gives users.index|title
     * with $title's types. Entries without a literal key are skipped, and the types of one key
     * from several calls are merged into one set.
     */
    fun getFileVariableTypes(file: PhpFile) = viewCalls(file).flatMap { call ->
        val array = call.parameters.getOrNull(1) as? ArrayCreationExpression
        array?.children.orEmpty().filterIsInstance<ArrayHashElement>().mapNotNull { element ->
            val key = (element.key as? StringLiteralExpression)?.contents ?: return@mapNotNull null
            "${call.viewName()}|$key" to (element.value as? PhpTypedElement)?.type?.types.orEmpty()
        }
    }.groupBy({ it.first }, { it.second }).mapValues { it.value.flatten().toSet() }
}
