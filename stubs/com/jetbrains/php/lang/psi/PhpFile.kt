// Stand-in for the PHP plugin's files (built from PSI) and element factory.
package com.jetbrains.php.lang.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.jetbrains.php.lang.PhpLanguage
import com.jetbrains.php.lang.psi.elements.*
import java.io.File

class PhpFile(project: Project, path: String, vararg children: PsiElement) :
    PsiFile(project, VirtualFile("${project.basePath}/$path"), *children) {
    override val text get() = "<?php\n" + children.joinToString("\n") { it.text }
    override val language = PhpLanguage.INSTANCE

    init {
        File(virtualFile.path).apply { parentFile.mkdirs() }.writeText(text)
    }
}

object PhpPsiElementFactory {
    private val field = Regex("""\w+ \$(\w+) = \[(.*)];""")
    private val string = Regex("""'([^']*)'""")

    /**
     * Handles only a field holding an array of quoted strings, or one quoted string, and other
     * text throws, unlike the plugin's parser.
     */
    fun <T : PsiElement> createPhpPsiFromText(project: Project, type: Class<T>, text: String): T {
        val strings = string.findAll(text).map { StringLiteralExpression(it.groupValues[1]) }.toList()
        val element = field.matchEntire(text)?.let { Field(it.groupValues[1], ArrayCreationExpression(*strings.toTypedArray())) }
            ?: strings.single()
        return type.cast(element)
    }
}
