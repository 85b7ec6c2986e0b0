// Stand-in for the platform's plugin list: all installed unless removed.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId

object PluginManagerCore {
    val removedPlugins = mutableSetOf<String>()

    fun isPluginInstalled(id: PluginId) = id.idString !in removedPlugins
}
