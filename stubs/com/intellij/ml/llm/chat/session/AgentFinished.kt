// Stand-in for the AI assistant's agent file changes and finish listeners.
package com.intellij.ml.llm.chat.session

import com.intellij.openapi.extensions.ExtensionPointName

sealed class AgentFinishedFileChange {
    class Add(val path: String) : AgentFinishedFileChange()
    class Remove(val path: String) : AgentFinishedFileChange()
    class Edit(val path: String) : AgentFinishedFileChange()
    class Move(val from: String, val to: String) : AgentFinishedFileChange()
}

interface AgentFinishedListener {
    fun onAgentFinished(changes: List<AgentFinishedFileChange>)

    companion object {
        val EP_NAME = ExtensionPointName<AgentFinishedListener>("com.intellij.ml.llm.agentFinishedListener")
    }
}
