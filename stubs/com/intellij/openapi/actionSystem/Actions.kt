// Stand-in for the platform's actions and their registry.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.PluginXml
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import javax.swing.Icon

class DataKey<T>(val name: String)

object CommonDataKeys {
    val PROJECT = DataKey<Project>("project")
    val EDITOR = DataKey<Editor>("editor")
    val PSI_FILE = DataKey<PsiFile>("psi.File")
    val PSI_ELEMENT = DataKey<PsiElement>("psi.Element")
    val VIRTUAL_FILE = DataKey<VirtualFile>("virtualFile")
}

interface DataContext {
    fun <T> getData(key: DataKey<T>): T?
}

class SimpleDataContext(private val values: Map<DataKey<*>, Any>) : DataContext {
    @Suppress("UNCHECKED_CAST")
    override fun <T> getData(key: DataKey<T>) = values[key] as T?
}

class Presentation {
    var isEnabledAndVisible = true
    var icon: Icon? = null
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation = Presentation()) {
    val project: Project? get() = getData(CommonDataKeys.PROJECT)

    fun <T> getData(key: DataKey<T>) = dataContext.getData(key)
}

enum class ActionUpdateThread { BGT, EDT }

abstract class AnAction {
    val templatePresentation = Presentation()

    abstract fun actionPerformed(e: AnActionEvent)

    open fun update(e: AnActionEvent) {}

    open fun getActionUpdateThread() = ActionUpdateThread.EDT
}

class ActionManager {
    /**
     * Filled once from the action tags in plugin.xml, so, unlike the platform, nothing can
     * register or remove actions at run time.
     */
    private val actions by lazy {
        PluginXml.elements("action").associate { it.getAttribute("id") to PluginXml.create(it.getAttribute("class")) as AnAction }
    }

    fun getAction(id: String): AnAction? = actions[id]

    fun getActionIdList(idPrefix: String) = actions.keys.filter { it.startsWith(idPrefix) }

    companion object {
        private val instance = ActionManager()

        fun getInstance() = instance
    }
}
