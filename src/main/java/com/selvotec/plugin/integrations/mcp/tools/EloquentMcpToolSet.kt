/*
 * Answers an MCP request for one Eloquent model by returning its fields, relations and related
 * project files as a serializable response. The tool method first resolves the settings,
 * optionally runs helper code generation when the flag in LaravelIdeaMcpSettings is on, then reads
 * model data inside a read action. The editors list exposes that same flag as a checkbox, so the
 * checkbox decides whether generation precedes each lookup.
 */
package com.selvotec.plugin.integrations.mcp.tools

import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.application.runReadAction
import com.selvotec.plugin.common.helpers.getInProjectPath
import com.selvotec.plugin.eloquent.eloquentInfo
import com.selvotec.plugin.eloquent.relatedClasses.EloquentModelRelatedElementsFetch
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import com.selvotec.plugin.helperCodeGeneration.HelperCodeGeneration
import com.selvotec.plugin.integrations.mcp.LaravelIdeaMcpSettings
import com.ssss4d.plugin_pack.container.editors.BooleanContainerEditor
import com.ssss4d.plugin_pack.container.editors.ContainerEditor
import kotlinx.serialization.Serializable

class EloquentMcpToolSet : LaravelIdeaTool {
    override val toolName: String
        get() = "selvotec_get_eloquent_model"
    override val description: String
        get() = """
Returns all information about Eloquent model including fields, relations, and associated migration files, policy, observer, JSON resource, factory, Filament resource, etc.
"""

    @Serializable
    data class Field(val name: String, val type: String)

    @Serializable
    data class Relation(val name: String, val type: String)

    @Serializable
    data class GetEloquentModelFieldsResponse(
        val fields: List<Field>,
        val relations: List<Relation>,
        val relatedFiles: Map<String, List<String>> = emptyMap()
    )

    @McpTool(name = "selvotec_get_eloquent_model")
    @McpDescription(description = """
Returns all information about Eloquent model including fields, relations, and associated migration files, policy, observer, JSON resource, factory, Filament resource, etc.
""")
    suspend fun getEloquentModelMeta(
        @McpDescription("Model class FQN (e.g., \"App\\Models\\User\")")
        modelFqn: String
    ): GetEloquentModelFieldsResponse {
        val settings = getSettings()

        /**
         * Generation runs before, and outside, the read action, and passes mcpFail as its failure
         * handler.
         */
        if (LaravelIdeaMcpSettings.getInstance().runHelperCodeBeforeEloquentMcpToolSet) {
            HelperCodeGeneration().runWithoutUI(settings, ::mcpFail)
        }

        return runReadAction {
            // An unknown FQN ends the call through mcpFail with "Model not found" instead of
            // returning partial data.
            val model = eloquentInfo(
                modelFqn,
                settings.project
            ) ?: mcpFail("Model not found")

            val fields = model.orderedFields().map {
                Field(
                    name = it.name,
                    type = it.type.stringTypes.joinToString("|")
                )
            }
            val relations = model.orderedRelations().map {
                Relation(
                    name = it.name,
                    type = it.modelClassFqn() ?: "unknown"
                )
            }

            // If the model has no real class, relatedFiles is an empty map. Otherwise each fetched
            // group becomes one key, and if two groups share a type key, associate keeps the later
            // one.
            val relatedFiles = model.realModelClass?.let { modelClass ->
                EloquentModelRelatedElementsFetch.findForModel(
                    settings,
                    modelClass
                ).associate { elementsList ->
                    elementsList.type.type to elementsList.elements.mapNotNull {
                        // Any element lacking a navigatable, containing file, virtual file or
                        // in-project path is dropped, so a list may come out empty.
                        it.getNavigatable(settings)?.containingFile?.virtualFile
                            ?.getInProjectPath(settings)
                    }
                }
            } ?: emptyMap()

            GetEloquentModelFieldsResponse(fields, relations, relatedFiles)
        }
    }

    /**
     * Exposes a single checkbox whose getter and setter read and write the flag that gates helper
     * generation.
     */
    override val editors: List<ContainerEditor>
        get() = listOf(
            BooleanContainerEditor(
                text = "Run Helper Code before fetching model information",
                getter = { LaravelIdeaMcpSettings.getInstance().runHelperCodeBeforeEloquentMcpToolSet },
                setter = { LaravelIdeaMcpSettings.getInstance().runHelperCodeBeforeEloquentMcpToolSet = it }
            )
        )
}
