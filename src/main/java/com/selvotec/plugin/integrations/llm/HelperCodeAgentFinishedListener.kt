/*
 * Listens for an AI agent finishing its work and, when the Laravel Idea LLM setting allows it,
 * regenerates helper code for each project touched by the agent's file changes. Every changed
 * path, including both ends of a move, is resolved to the nearest existing file or ancestor folder
 * and then mapped to the projects that contain it. Duplicate projects are removed, and each
 * project that has Laravel settings gets a silent helper code run.
 */
package com.selvotec.plugin.integrations.llm

import com.intellij.lang.javascript.service.protocol.LocalFilePath
import com.intellij.ml.llm.chat.session.AgentFinishedFileChange
import com.intellij.ml.llm.chat.session.AgentFinishedListener
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.vfs.LocalFileSystem
import com.selvotec.plugin.extension.settings.laravelSettings
import com.selvotec.plugin.helperCodeGeneration.HelperCodeGeneration
import java.io.File

class HelperCodeAgentFinishedListener : AgentFinishedListener {
    override fun onAgentFinished(changes: List<AgentFinishedFileChange>) {
        if (!LaravelIdeaLlmSettings.getInstance().generateHelperCodeAfterAgentFinished) {
            return
        }

        val localFileSystem = LocalFileSystem.getInstance()
        val projectLocator = ProjectLocator.getInstance()
        changes
            .flatMap { getFilePaths(it) }
            .flatMap {
                // The sequence ends when File.parent returns null at the root, so a path with no
                // existing ancestor contributes no projects.
                val virtualFile = generateSequence(it) { path -> File(path).parent }
                    .firstNotNullOfOrNull(localFileSystem::findFileByPath)
                    ?: return@flatMap listOf()

                // A file can belong to several projects. A path that is gone counts by its nearest
                // existing folder.
                projectLocator.getProjectsForFile(virtualFile)
            }
            .distinct()
            .mapNotNull { it.laravelSettings() }
            .also { if (it.isEmpty()) return }
            .forEach { HelperCodeGeneration().runSilentlyIfPossible(it, true) }
    }

    private fun getFilePaths(change: AgentFinishedFileChange) = when (change) {
        is AgentFinishedFileChange.Add -> listOf(change.path)
        is AgentFinishedFileChange.Remove -> listOf(change.path)
        is AgentFinishedFileChange.Edit -> listOf(change.path)
        is AgentFinishedFileChange.Move -> listOf(change.from, change.to)
    }.map { LocalFilePath.asLocalFilePath(it).pathString }
}
