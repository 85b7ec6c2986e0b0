/*
 * Small PSI, path and index helpers shared across the plugin. The class lookup skips classes
 * declared in the generated helper folder, so the helper copies never replace the real model
 * classes they describe.
 */
package com.selvotec.plugin.common.helpers

import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.*
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import com.selvotec.plugin.helperCodeGeneration.HelperCodeGeneration

class StringValue(val value: String)

val DataContext.psiElement: PsiElement? get() = getData(CommonDataKeys.PSI_ELEMENT)

val PhpClass.fqnObject get() = fqn.removePrefix("\\")

/**
 * Keeps only plain array values whose first child is a string literal; keyed entries and
 * non-string values are skipped.
 */
fun ArrayCreationExpression.getStringValues() = children
    .filter { it.node.elementType == PhpElementTypes.ARRAY_VALUE }
    .mapNotNull { (it.children.firstOrNull() as? StringLiteralExpression)?.contents?.let(::StringValue) }

/**
 * Walks this class and its superclasses, so User extends Model matches directly and a class
 * extending User matches through User.
 */
fun PhpClass.isExtends(fqn: String) = generateSequence(this) { it.superClass }.any { it.superFqn == fqn }

fun VirtualFile.getInProjectPath(settings: LaravelIdeaSettings) = settings.getInProjectPath(this)

fun PsiElement.getLineNumber(project: Project): Int? =
    containingFile?.let { PsiDocumentManager.getInstance(project).getDocument(it).getLineNumber(textOffset) }

fun Collection<String>.getConvertedTypes(project: Project, phpIndex: PhpIndex) =
    map { getClassByFQNFiltered(phpIndex, it)?.fqn ?: it }

/**
 * The name is normalised to one leading backslash, so App\Models\User and \App\Models\User both
 * find the same class; a class whose file lies in the helper folder is skipped.
 */
fun getClassByFQNFiltered(phpIndex: PhpIndex, fqn: String) =
    phpIndex.getClassesByFQN("\\" + fqn.removePrefix("\\"))
        .firstOrNull { !it.containingFile!!.virtualFile.path.contains(HelperCodeGeneration.FOLDER) }
