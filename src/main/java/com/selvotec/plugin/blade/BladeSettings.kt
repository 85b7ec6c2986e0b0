/*
 * Gives the project's BladeSettings service only when the Blade plugin is installed, and null
 * otherwise, so callers must handle its absence.
 */
package com.selvotec.plugin.blade

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project

class BladeSettings {
    companion object {
        fun getInstance(project: Project): BladeSettings? =
            if (PluginManagerCore.isPluginInstalled(PluginId.getId("com.jetbrains.php.blade"))) project.getService(BladeSettings::class.java) else null
    }
}
