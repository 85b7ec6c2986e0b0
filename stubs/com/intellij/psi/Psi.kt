// Stand-in for the platform's PSI: a tree of nodes; a file's text is on disk.
package com.intellij.psi

import com.intellij.lang.*
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.tree.IElementType
import java.io.File

open class PsiElement(vararg children: PsiElement?) : Navigatable {
    internal var parentElement: PsiElement? = null
    /**
     * At the root this gives the element itself, where the platform gives null, or a file's
     * directory.
     */
    val parent: PsiElement get() = parentElement ?: this
    val children = mutableListOf<PsiElement>()
    open val project: Project get() = containingFile!!.project
    open val containingFile: PsiFile? get() = parentElement?.containingFile
    open val text: String get() = children.joinToString(" ") { it.text }
    /**
     * Found by searching the parent's text, so repeated text gets the first match's offset, not
     * the real position the platform keeps.
     */
    val textOffset: Int get() = parentElement?.let { it.textOffset + it.text.indexOf(text).coerceAtLeast(0) } ?: 0
    open val node = ASTNode(IElementType(javaClass.simpleName))
    val navigationElement: PsiElement get() = this

    init {
        children.filterNotNull().forEach { add(it) }
    }

    open fun add(element: PsiElement): PsiElement = element.also { it.parentElement = this; children += it }

    open fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)

    override fun navigate(requestFocus: Boolean) {
        FileEditorManager.getInstance(project).openFile(containingFile!!.virtualFile, requestFocus)
    }
}

open class PsiFile(override val project: Project, val virtualFile: VirtualFile, vararg children: PsiElement) : PsiElement(*children) {
    override val containingFile: PsiFile get() = this
    override val text: String get() = File(virtualFile.path).readText()
    open val language = Language("TEXT")

    init {
        PsiManager.getInstance(project).files[virtualFile.path] = this
    }
}

open class PsiElementVisitor {
    open fun visitElement(element: PsiElement) {}
}

class PsiManager(private val project: Project) {
    val files = LinkedHashMap<String, PsiFile>()

    fun findFile(file: VirtualFile): PsiFile? =
        files[file.path] ?: file.takeIf { it.isValid }?.let { PsiFile(project, it) }

    companion object {
        fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
    }
}

class PsiDocumentManager {
    fun getDocument(file: PsiFile) = Document(file.text)

    companion object {
        fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
    }
}
