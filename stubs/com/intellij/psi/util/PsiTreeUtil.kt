// Stand-in for the platform's PSI tree walks.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
    fun <T : PsiElement> findChildrenOfType(element: PsiElement?, type: Class<T>): Collection<T> =
        element?.children.orEmpty().flatMap { listOfNotNull(type.takeIf { t -> t.isInstance(it) }?.cast(it)) + findChildrenOfType(it, type) }

    fun findFirstParent(element: PsiElement?, condition: (PsiElement) -> Boolean): PsiElement? =
        generateSequence(element) { it.parentElement }.firstOrNull(condition)

    /**
     * Unlike the platform, this walk does not stop at a PsiFile.
     */
    fun <T : PsiElement> getParentOfType(element: PsiElement?, type: Class<T>, strict: Boolean = true): T? =
        findFirstParent(if (strict) element?.parentElement else element) { type.isInstance(it) }?.let { type.cast(it) }
}
