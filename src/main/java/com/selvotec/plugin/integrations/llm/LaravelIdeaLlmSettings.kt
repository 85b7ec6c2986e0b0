package com.selvotec.plugin.integrations.llm

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.*
import com.intellij.util.xmlb.XmlSerializerUtil

@State(name = "LaravelIdea.Llm", storages = [Storage("selvotec_global.xml")])
class LaravelIdeaLlmSettings : PersistentStateComponent<LaravelIdeaLlmSettings> {
    companion object {
        fun getInstance(): LaravelIdeaLlmSettings = ApplicationManager.getApplication().getService(LaravelIdeaLlmSettings::class.java)
    }

    var generateHelperCodeAfterAgentFinished = true

    override fun getState() = this

    override fun loadState(state: LaravelIdeaLlmSettings) {
        XmlSerializerUtil.copyBean(state, this)
    }
}
