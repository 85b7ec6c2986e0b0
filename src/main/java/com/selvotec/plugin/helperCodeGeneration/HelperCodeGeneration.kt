/*
 * Writes a PHP helper file describing every Eloquent model, so code that goes through the helper
 * classes sees typed properties. Each non-abstract model gets a subclass in the helper namespace,
 * with @property lines for its columns and relations. The write can run directly or on a pooled
 * thread. An IOException goes to an error callback, which shows a warning notification in the
 * background case.
 */
package com.selvotec.plugin.helperCodeGeneration

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.selvotec.plugin.eloquent.EloquentInfo
import com.selvotec.plugin.extension.notifications.showNotificationWarning
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import java.io.*

class HelperCodeGeneration {
    companion object {
        /**
         * Classes found in files under this folder are ignored by class lookups, so the helpers
         * never replace the models they describe.
         */
        const val FOLDER = "vendor/_selvotec"
        const val NAMESPACE = "\\Selvotec\\Helper\\"
    }

    // Runs on the calling thread, handing any failure message to onError.
    fun runWithoutUI(settings: LaravelIdeaSettings, onError: (String) -> Unit) = generate(settings, false, onError)

    /** Runs in the background; with [onlyIfChanged] an unchanged helper file is not written again. */
    fun runSilentlyIfPossible(settings: LaravelIdeaSettings, onlyIfChanged: Boolean = false) =
        ApplicationManager.getApplication().executeOnPooledThread {
            // Errors in the background show up as a warning notification.
            generate(settings, onlyIfChanged) { settings.project.showNotificationWarning("Helper code", it) }
        }

    // Only IOException is caught; other exceptions propagate.
    private fun generate(settings: LaravelIdeaSettings, onlyIfChanged: Boolean, onError: (String) -> Unit) = try {
        write(settings, onlyIfChanged)
    } catch (e: IOException) {
        onError("Helper code generation failed: ${e.message}")
    }

    private fun write(settings: LaravelIdeaSettings, onlyIfChanged: Boolean) {
        val file = File(settings.project.basePath, "$FOLDER/_ide_helper_models.php")
        val text = "<?php\n" + EloquentInfo.getAllFromProject(settings.project).joinToString("") { modelCode(it) }
        // With onlyIfChanged, an existing file with identical text is left untouched.
        if (onlyIfChanged && file.exists() && file.readText() == text) return
        file.parentFile.mkdirs()
        file.writeText(text)
        // Makes the written file visible to the IDE's file system.
        LocalFileSystem.getInstance().refreshAndFindFileByPath(file.path)
    }

    private fun modelCode(info: EloquentInfo): String {
        // getAllFromProject always passes a class, so the !! holds for infos built there.
        val model = info.realModelClass!!
        val properties = info.orderedFields().map { "${it.type.stringTypes.joinToString("|")} \$${it.name}" } +
            info.orderedRelations().map { "${it.modelClassFqn() ?: "mixed"} \$${it.name}" }
        // For \App\Models\User this gives namespace Selvotec\Helper\App\Models with @property int
        // $id, string|null $bio and \App\Models\Post $posts, and class User extends
        // \App\Models\User.
        return "\nnamespace ${NAMESPACE.trim('\\')}\\${model.fqn.trim('\\').substringBeforeLast('\\')} {\n" +
            "    /**\n" + properties.joinToString("") { "     * @property $it\n" } + "     */\n" +
            "    class ${model.name} extends ${model.fqn} {}\n}\n"
    }
}
