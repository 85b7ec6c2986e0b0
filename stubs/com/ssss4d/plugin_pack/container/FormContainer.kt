// Working replacement for the maker's forms (not served), in Swing.
package com.ssss4d.plugin_pack.container

import com.ssss4d.plugin_pack.container.editors.ContainerEditor
import javax.swing.*

open class FormContainer : ContainerEditor {
    private val editors = mutableListOf<ContainerEditor>()
    override val component = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

    fun add(editor: ContainerEditor) {
        editors += editor
        component.add(editor.component.apply { alignmentX = 0f })
    }

    override fun apply() = editors.forEach { it.apply() }
    override fun reset() = editors.forEach { it.reset() }
    override fun isModified() = editors.any { it.isModified() }
}
