/*
 * Application-level service holding one flag; the tests expect helper code to be regenerated after
 * an agent finishes only while the flag is true.
 */
package com.selvotec.plugin.integrations.llm

import com.intellij.openapi.application.ApplicationManager

class LaravelIdeaLlmSettings {
    companion object {
        fun getInstance(): LaravelIdeaLlmSettings = ApplicationManager.getApplication().getService(LaravelIdeaLlmSettings::class.java)
    }

    var generateHelperCodeAfterAgentFinished = true
}
