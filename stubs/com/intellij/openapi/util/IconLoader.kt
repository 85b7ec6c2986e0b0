// Stand-in for the platform's icons: blank, for a resource that must exist.
package com.intellij.openapi.util

import java.awt.*
import javax.swing.Icon

object IconLoader {
    fun getIcon(path: String, aClass: Class<*>): Icon {
        requireNotNull(aClass.getResource(path)) { "No icon $path" }
        return object : Icon {
            override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
            override fun getIconWidth() = 16
            override fun getIconHeight() = 16
        }
    }
}
