/*
 * Pairs the PSI element being completed or inspected with the project's settings; methodReference
 * is null when that element is not a method call.
 */
package com.selvotec.plugin.common.completion

import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings

class CompletionContext(val referenceElement: PsiElement, val settings: LaravelIdeaSettings) {
    val methodReference get() = referenceElement as? MethodReference
    val project get() = settings.project
}
