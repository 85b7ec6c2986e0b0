// Working replacement for the maker's conditional group (not served).
package com.ssss4d.plugin_pack.container.editors.conditional

import com.ssss4d.plugin_pack.container.FormContainer
import com.ssss4d.plugin_pack.container.editors.*
import javax.swing.BorderFactory

class ConditionalEditor(condition: BooleanContainerEditor, editors: List<ContainerEditor>) : FormContainer() {
    init {
        val group = FormContainer()
        editors.forEach(group::add)
        group.component.border = BorderFactory.createEmptyBorder(0, 24, 0, 0)
        add(condition)
        add(group)
        condition.component.addItemListener { group.component.isVisible = condition.component.isSelected }
        group.component.isVisible = condition.component.isSelected
    }
}
