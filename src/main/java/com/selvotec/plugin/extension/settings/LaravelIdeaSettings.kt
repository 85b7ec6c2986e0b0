/*
 * Project service holding the plugin's persisted settings, together with file and index helpers
 * for the project root. The state is saved to selvotec.xml. getState returns the service itself,
 * and loadState copies the saved values back into it. Derived objects such as routes, views and
 * the component manager are built fresh on each access. The project counts as Laravel only while
 * an artisan file exists at its root, and the framework version is read from composer.lock.
 */
package com.selvotec.plugin.extension.settings

import com.intellij.openapi.components.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.*
import com.intellij.psi.PsiManager
import com.intellij.util.xmlb.XmlSerializerUtil
import com.jetbrains.php.PhpIndex
import com.selvotec.plugin.blade.components.BladeComponentManager
import com.selvotec.plugin.routing.Routes
import com.selvotec.plugin.views.ModuleSystem

@State(name = "LaravelIdea", storages = [Storage("selvotec.xml")])
class LaravelIdeaSettings(val project: Project) : PersistentStateComponent<LaravelIdeaSettings> {
    companion object {
        fun getInstance(project: Project): LaravelIdeaSettings = project.getService(LaravelIdeaSettings::class.java)
    }

    class EloquentService {
        /**
         * When true, the guarded attribute inspection is turned off.
         */
        var isUnguardedInspectionDisabled = false
    }

    class Inspections {
        /**
         * Keys or model::key entries the guarded attribute inspection skips; the quick fixes add
         * to it.
         */
        var unguardedFieldExclusionList: MutableList<String> = mutableListOf()
    }

    class FrameworkVersion(private val major: Int?) {
        /**
         * An unknown major version counts as 0, so the check is false.
         */
        fun hasNewLaravel13Attributes() = (major ?: 0) >= 13
    }

    class CodeGenerationSettings(val namespace: String, val folder: String)

    object CodeGeneration {
        /**
         * Always returns the one createModel setting, App\Models in app/Models, whatever the
         * settings hold.
         */
        fun getCodeGenerations(settings: LaravelIdeaSettings) =
            mapOf("createModel" to CodeGenerationSettings("App\\Models", "app/Models"))
    }

    var eloquentService = EloquentService()
    var inspections = Inspections()
    val codeGeneration = CodeGeneration
    val routes get() = Routes(this)
    val moduleSystem get() = ModuleSystem(this)
    val phpIndex get() = PhpIndex.getInstance(project)
    /**
     * Null when the project has no resources/views folder; otherwise a new manager, with its own
     * component map, on each access.
     */
    val bladeComponentManager get() = getProjectFile("resources/views")?.let { BladeComponentManager(this) }

    fun disabled() = getProjectFile("artisan") == null

    fun frameworkVersion() = FrameworkVersion(getProjectFile("composer.lock")?.let {
        // "name": "laravel/framework", "version": "v11.9.0" gives 11; a missing lock file or entry
        // leaves the major version null.
        Regex(""""name":\s*"laravel/framework",\s*"version":\s*"v?(\d+)""").find(String(it.contentsToByteArray()))
    }?.groupValues?.get(1)?.toInt())

    /**
     * Paths are relative to the project base path.
     */
    fun getProjectFile(path: String) = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/$path")

    fun getProjectPsiFile(path: String) = getProjectFile(path)?.let { PsiManager.getInstance(project).findFile(it) }

    /**
     * With base /p, /p/app/User.php gives app/User.php; a file outside the base gives null.
     */
    fun getInProjectPath(file: VirtualFile) = (project.basePath + "/").let { base -> file.path.takeIf { it.startsWith(base) }?.removePrefix(base) }

    override fun getState() = this

    /**
     * Copies the saved values into this instance instead of replacing it.
     */
    override fun loadState(state: LaravelIdeaSettings) {
        XmlSerializerUtil.copyBean(state, this)
    }
}

/** The settings, or null when the project is not a Laravel one. */
fun Project.laravelSettings() = LaravelIdeaSettings.getInstance(this).takeUnless { it.disabled() }
