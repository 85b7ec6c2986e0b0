/*
 * Maps view names to files under resources/views and back, trying .blade.php before .php.
 */
package com.selvotec.plugin.views

import com.intellij.openapi.vfs.VirtualFile
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings

class ProjectViewsInfo(val suffixes: List<String>)

class ProjectViews(private val settings: LaravelIdeaSettings) {
    companion object {
        const val ROOT = "resources/views"
    }

    val projectViewsInfo = ProjectViewsInfo(listOf(".blade.php", ".php"))

    fun getViewName(file: VirtualFile): String? {
        val root = settings.getProjectFile(ROOT) ?: return null
        // The trailing slash keeps a sibling folder such as resources/views-old from counting as
        // inside the root.
        val relative = file.path.takeIf { it.startsWith(root.path + "/") }?.drop(root.path.length + 1) ?: return null
        val suffix = projectViewsInfo.suffixes.find { relative.endsWith(it) } ?: return null
        // resources/views/users/index.blade.php gives users.index; checking .blade.php first keeps
        // the .php suffix from leaving index.blade.
        return relative.removeSuffix(suffix).replace('/', '.')
    }

    /**
     * The first existing file wins, so users.index finds users/index.blade.php before
     * users/index.php, and null is returned when neither exists.
     */
    fun getViewFile(name: String) = projectViewsInfo.suffixes.firstNotNullOfOrNull {
        settings.getProjectFile("$ROOT/${name.replace('.', '/')}$it")
    }
}

class ModuleSystem(settings: LaravelIdeaSettings) {
    val projectViews = ProjectViews(settings)
}
