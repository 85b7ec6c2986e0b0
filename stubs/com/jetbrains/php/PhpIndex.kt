// Stand-in for the PHP plugin's index: the classes of the project's PHP files.
package com.jetbrains.php

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.elements.PhpClass

class PhpIndex(private val project: Project) {
    /**
     * Sees only PHP files already built in this run, while the plugin indexes every file of the
     * project.
     */
    private val classes
        get() = PsiManager.getInstance(project).files.values.filterIsInstance<PhpFile>()
            .flatMap { PsiTreeUtil.findChildrenOfType(it, PhpClass::class.java) }

    fun getClassesByFQN(fqn: String) = classes.filter { it.fqn == fqn }

    fun getAllSubclasses(fqn: String) = classes.filter { c -> generateSequence(c) { it.superClass }.any { it.superFqn == fqn } }

    companion object {
        fun getInstance(project: Project): PhpIndex = project.getService(PhpIndex::class.java)
    }
}
