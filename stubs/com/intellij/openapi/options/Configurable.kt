// Stand-in for the platform's settings page.
package com.intellij.openapi.options

import javax.swing.JComponent

interface Configurable {
    fun getDisplayName(): String
    fun createComponent(): JComponent?
    fun isModified(): Boolean
    fun apply()
    fun reset() {}
}
