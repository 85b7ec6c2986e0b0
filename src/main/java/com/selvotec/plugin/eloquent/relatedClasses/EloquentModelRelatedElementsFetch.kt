/*
 * Finds the files related to a model, one list per related-element type. Class-based types resolve
 * a class named after the model. Migrations are the create-table migration files for the model's
 * guessed table. Resolution of each element waits until getNavigatable is called, and may then
 * give null.
 */
package com.selvotec.plugin.eloquent.relatedClasses

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.selvotec.plugin.common.helpers.getClassByFQNFiltered
import com.selvotec.plugin.eloquent.eloquentInfo
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings

/**
 * classFqn is a format pattern filled with the model's short name; null marks the type whose
 * elements are found as migration files.
 */
enum class RelatedElementType(val type: String, val classFqn: String?) {
    MIGRATION("migration", null),
    FACTORY("factory", "\\Database\\Factories\\%sFactory"),
    POLICY("policy", "\\App\\Policies\\%sPolicy"),
    OBSERVER("observer", "\\App\\Observers\\%sObserver"),
    RESOURCE("resource", "\\App\\Http\\Resources\\%sResource"),
    FILAMENT("filament", "\\App\\Filament\\Resources\\%sResource"),
}

/**
 * Holds a lookup that runs only when getNavigatable is called, so the element may be missing by
 * then and come back null.
 */
class RelatedElement(private val resolve: (LaravelIdeaSettings) -> PsiElement?) {
    fun getNavigatable(settings: LaravelIdeaSettings) = resolve(settings)
}

class RelatedElementsList(val type: RelatedElementType, val elements: List<RelatedElement>)

object EloquentModelRelatedElementsFetch {
    /**
     * For User the factory entry looks up \Database\Factories\UserFactory and the policy entry
     * \App\Policies\UserPolicy; each class type gives one element even if that class does not
     * exist.
     */
    fun findForModel(settings: LaravelIdeaSettings, modelClass: PhpClass) = RelatedElementType.entries.map { type ->
        RelatedElementsList(type, type.classFqn?.let { fqn ->
            listOf(RelatedElement { getClassByFQNFiltered(it.phpIndex, fqn.format(modelClass.name)) })
        } ?: migrations(settings, modelClass))
    }

    private fun migrations(settings: LaravelIdeaSettings, modelClass: PhpClass): List<RelatedElement> {
        // Empty when the class is not an Eloquent model or the migrations folder is missing.
        val table = modelClass.eloquentInfo?.guessTableName()?.value ?: return emptyList()
        val folder = settings.getProjectFile("database/migrations") ?: return emptyList()
        // For table users, any file under the folder ending in _create_users_table.php matches.
        return VfsUtil.collectChildrenRecursively(folder).filter { it.name.endsWith("_create_${table}_table.php") }
            .map { file -> RelatedElement { it.getProjectPsiFile(it.getInProjectPath(file)!!) } }
    }
}
