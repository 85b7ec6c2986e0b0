package com.selvotec.plugin.blade.components

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.selvotec.plugin.eloquent.snakeCase
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import com.selvotec.plugin.views.ProjectViews

class BladeComponentManager(private val settings: LaravelIdeaSettings) {
    private class Kind(val baseClass: String, val namespace: String, val prefix: String, val viewFolder: String)

    private val kinds = listOf(
        Kind("\\Illuminate\\View\\Component", "\\App\\View\\Components\\", "x-", "components"),
        Kind("\\Livewire\\Component", "\\App\\Livewire\\", "livewire:", "livewire"),
    )
    private val components by lazy { collect() }

    fun isBladeComponentTagName(name: String) = kinds.any { name.startsWith(it.prefix) }

    fun getTagNamesForViewFile(file: PsiFile) = tagsWhere { it.containingFile?.virtualFile == file.virtualFile }

    fun getTagNamesForPhpClass(fqn: String) = tagsWhere { (it as? PhpClass)?.fqn == fqn }

    fun getBladeComponentSources(tagName: String, context: PsiElement?): List<PsiElement> = components[tagName].orEmpty()

    private fun tagsWhere(condition: (PsiElement) -> Boolean) = components.filterValues { it.any(condition) }.keys.toList()

    private fun collect(): Map<String, List<PsiElement>> {
        val result = LinkedHashMap<String, MutableList<PsiElement>>()
        fun put(tag: String, source: PsiElement?) {
            val sources = result.getOrPut(tag) { mutableListOf() }
            if (source != null && source !in sources) sources += source
        }
        val views = settings.moduleSystem.projectViews
        settings.getProjectFile("${ProjectViews.ROOT}/components")?.let { VfsUtil.collectChildrenRecursively(it) }.orEmpty()
            .filter { it.name.endsWith(".blade.php") }
            .forEach { put("x-" + views.getViewName(it)!!.removePrefix("components."), psiFile(it)) }
        for (kind in kinds) {
            settings.phpIndex.getAllSubclasses(kind.baseClass).filter { it.fqn.startsWith(kind.namespace) }.forEach { phpClass ->
                val name = phpClass.fqn.removePrefix(kind.namespace).split('\\').joinToString(".") { snakeCase(it, "-") }
                put(kind.prefix + name, phpClass)
                put(kind.prefix + name, views.getViewFile("${kind.viewFolder}.$name")?.let(::psiFile))
            }
        }
        return result
    }

    private fun psiFile(file: VirtualFile) = PsiManager.getInstance(settings.project).findFile(file)
}
