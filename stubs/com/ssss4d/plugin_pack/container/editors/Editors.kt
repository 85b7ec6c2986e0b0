// Working replacement for the maker's form editors (not served).
package com.ssss4d.plugin_pack.container.editors

import javax.swing.*

interface ContainerEditor {
    val component: JComponent
    fun apply() {}
    fun reset() {}
    fun isModified() = false
}

class BooleanContainerEditor(text: String, private val getter: () -> Boolean, private val setter: (Boolean) -> Unit) : ContainerEditor {
    override val component = JCheckBox(text, getter())

    override fun apply() = setter(component.isSelected)
    override fun reset() {
        component.isSelected = getter()
    }
    override fun isModified() = component.isSelected != getter()
}

class OnlyLabelEditor(text: String, withoutWrapping: Boolean = false) : ContainerEditor {
    override val component = JLabel(if (withoutWrapping) text else "<html>$text</html>")
}

class ContainerGap(size: Int) : ContainerEditor {
    override val component = Box.createVerticalStrut(size) as JComponent
}
