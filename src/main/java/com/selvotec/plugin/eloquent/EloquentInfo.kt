/*
 * Reads an Eloquent model's table, columns and relations. The table name comes from $table or from
 * the class name. Columns come from the project's database data sources and are mapped to PHP
 * types, while relations are found by scanning method bodies for relation calls. The free
 * functions resolve a class name to this info and provide the naming rules, snake case, plural and
 * singular, that the table guess and model generation share.
 */
package com.selvotec.plugin.eloquent

import com.intellij.database.dataSource.LocalDataSourceManager
import com.intellij.database.model.DasColumn
import com.intellij.database.util.DasUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.psi.elements.*
import com.selvotec.plugin.common.helpers.*

class EloquentInfo(val realModelClass: PhpClass?, private val project: Project) {
    class FieldType(val stringTypes: List<String>)

    class EloquentField(val name: String, val type: FieldType)

    // Wraps a relation method's name and the relation call found in its body.
    class EloquentRelation(val name: String, private val call: MethodReference) {
        /**
         * Reads the related class from a first argument such as Post::class, giving
         * \App\Models\Post; any other first argument gives null.
         */
        fun modelClassFqn() = (call.parameters.firstOrNull() as? ClassConstantReference)?.classReference?.fqn
    }

    val modelClass get() = realModelClass?.fqn

    // A new Lazy on each call, so nothing is cached between calls. Without a string $table
    // default, BlogPost becomes blog_post and then blog_posts, and Category becomes categories.
    fun guessTableName() = lazy {
        (realModelClass?.findFieldByName("table", false)?.defaultValue as? StringLiteralExpression)?.contents
            ?: pluralize(snakeCase(realModelClass?.name.orEmpty()))
    }

    // Uses the first table with the guessed name across all data sources, keeping its column
    // order; with no such table the list is empty.
    fun orderedFields(): List<EloquentField> {
        val tableName = guessTableName().value
        val table = LocalDataSourceManager.getInstance(project).dataSources
            .flatMap { DasUtil.getTables(it) }.find { it.name == tableName } ?: return emptyList()
        return DasUtil.getColumns(table).map { EloquentField(it.name, FieldType(phpTypes(it))) }
    }

    // A method counts as a relation when a relation call appears anywhere in its body; the
    // relation takes the method's name, and methods without one are left out.
    fun orderedRelations() = realModelClass?.methods.orEmpty().mapNotNull { method: Method ->
        PsiTreeUtil.findChildrenOfType(method, MethodReference::class.java)
            .find { it.name in RELATION_METHODS }?.let { EloquentRelation(method.name, it) }
    }

    companion object {
        const val MODEL_FQN = "\\Illuminate\\Database\\Eloquent\\Model"
        private val RELATION_METHODS = setOf(
            "hasOne", "hasMany", "belongsTo", "belongsToMany", "hasOneThrough", "hasManyThrough",
            "morphOne", "morphMany", "morphToMany", "morphedByMany",
        )

        /**
         * Entries are tried in this order on the lower-cased column type and the first match wins,
         * so bigint gives int, timestamp gives Carbon, json gives array; unmatched types fall back
         * to string.
         */
        private val PHP_TYPES = mapOf(
            Regex("int|serial") to "int", Regex("decimal|numeric|float|double|real") to "float", Regex("^bool") to "bool",
            Regex("^(date|time)") to "\\Illuminate\\Support\\Carbon", Regex("^json") to "array",
        )

        /**
         * Abstract models are skipped because no table stands behind them.
         */
        fun getAllFromProject(project: Project) =
            PhpIndex.getInstance(project).getAllSubclasses(MODEL_FQN).filterNot { it.isAbstract }.map { EloquentInfo(it, project) }

        private fun phpTypes(column: DasColumn): List<String> {
            val phpType = PHP_TYPES.entries.find { it.key.containsMatchIn(column.dataType.lowercase()) }?.value ?: "string"
            // Nullable columns get null as a second type, so a nullable text column gives string
            // and null, written as string|null.
            return if (column.isNotNull) listOf(phpType) else listOf(phpType, "null")
        }
    }
}

/**
 * Null when the class is not found outside the helper folder or is not an Eloquent model.
 */
fun eloquentInfo(fqn: String, project: Project) = getClassByFQNFiltered(PhpIndex.getInstance(project), fqn)?.eloquentInfo

val PhpClass.eloquentInfo get() = if (isExtends(EloquentInfo.MODEL_FQN)) EloquentInfo(this, project) else null

/**
 * A separator goes before each capital that follows a lowercase letter or digit: BlogPost gives
 * blog_post, while the run of capitals in HTMLPage is left together and gives htmlpage.
 */
fun snakeCase(name: String, separator: String = "_") = name.replace(Regex("(?<=[a-z0-9])([A-Z])"), "$separator$1").lowercase()

/**
 * category gives categories, but day gives days because a vowel precedes the y; box gives boxes.
 */
fun pluralize(word: String) = when {
    Regex("[^aeiou]y$").containsMatchIn(word) -> word.dropLast(1) + "ies"
    Regex("(s|x|z|ch|sh)$").containsMatchIn(word) -> word + "es"
    else -> word + "s"
}

/**
 * categories gives category, boxes gives box, users gives user; a word ending in ss stays as it
 * is.
 */
fun singularize(word: String) = when {
    word.endsWith("ies") -> word.dropLast(3) + "y"
    Regex("(s|x|z|ch|sh)es$").containsMatchIn(word) -> word.dropLast(2)
    word.endsWith("s") && !word.endsWith("ss") -> word.dropLast(1)
    else -> word
}
