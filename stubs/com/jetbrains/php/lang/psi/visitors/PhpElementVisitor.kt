// Stand-in for the PHP plugin's PSI visitor.
package com.jetbrains.php.lang.psi.visitors

import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.lang.psi.elements.MethodReference

open class PhpElementVisitor : PsiElementVisitor() {
    open fun visitPhpMethodReference(reference: MethodReference) {}

    companion object {
        val EMPTY = PhpElementVisitor()
    }
}
