/*
 * Maps Blade component tag names to the PSI that defines them: anonymous components under the
 * components view folder, and class-based x- and livewire: components with their views. The map is
 * built lazily on first use and then kept for the life of this instance. All lookups by tag, view
 * file or class read that one map.
 */
package com.selvotec.plugin.blade.components

import com.intellij.openapi.vfs.*
import com.intellij.psi.*
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.selvotec.plugin.eloquent.snakeCase
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import com.selvotec.plugin.views.ProjectViews

class BladeComponentManager(private val settings: LaravelIdeaSettings) {
    /**
     * One component family: classes extending baseClass inside namespace get tags starting with
     * prefix, with their view looked up under viewFolder.
     */
    private class Kind(val baseClass: String, val namespace: String, val prefix: String, val viewFolder: String)

    private val kinds = listOf(
        Kind("\\Illuminate\\View\\Component", "\\App\\View\\Components\\", "x-", "components"),
        Kind("\\Livewire\\Component", "\\App\\Livewire\\", "livewire:", "livewire"),
    )
    /**
     * Built once per instance; LaravelIdeaSettings.bladeComponentManager creates a new instance on
     * each access, so a fresh one sees new files.
     */
    private val components by lazy {
        val views = settings.moduleSystem.projectViews
        /**
         * Every .blade.php file under the components folder becomes an x- tag named after its view
         * minus the components. prefix; the !! fails if a file has no view name.
         */
        val anonymous = settings.getProjectFile("${ProjectViews.ROOT}/components")?.let { VfsUtil.collectChildrenRecursively(it) }.orEmpty()
            .filter { it.name.endsWith(".blade.php") }.map { "x-" + views.getViewName(it)!!.removePrefix("components.") to psiFile(it) }
        val classes = kinds.flatMap { kind ->
            settings.phpIndex.getAllSubclasses(kind.baseClass).filter { it.fqn.startsWith(kind.namespace) }.flatMap { phpClass ->
                val name = phpClass.fqn.removePrefix(kind.namespace).split('\\').joinToString(".") { snakeCase(it, "-") }
                // The tag is paired with both the class and its view file; the view entry is null
                // when no such view exists and is dropped below.
                listOf(kind.prefix + name to phpClass, kind.prefix + name to views.getViewFile("${kind.viewFolder}.$name")?.let(::psiFile))
            }
        }
        (anonymous + classes).groupBy({ it.first }, { it.second }).mapValues { it.value.filterNotNull().distinct() }
    }

    /**
     * Checks only the prefix, so a name counts as a component tag even if no component with that
     * name exists.
     */
    fun isBladeComponentTagName(name: String) = kinds.any { name.startsWith(it.prefix) }

    fun getTagNamesForViewFile(file: PsiFile) = tagsWhere { it.containingFile?.virtualFile == file.virtualFile }

    fun getTagNamesForPhpClass(fqn: String) = tagsWhere { (it as? PhpClass)?.fqn == fqn }

    /**
     * The context argument is not used; unknown tags give an empty list.
     */
    fun getBladeComponentSources(tagName: String, context: PsiElement?): List<PsiElement> = components[tagName].orEmpty()

    private fun tagsWhere(condition: (PsiElement) -> Boolean) = components.filterValues { it.any(condition) }.keys.toList()

    private fun psiFile(file: VirtualFile) = PsiManager.getInstance(settings.project).findFile(file)
}
