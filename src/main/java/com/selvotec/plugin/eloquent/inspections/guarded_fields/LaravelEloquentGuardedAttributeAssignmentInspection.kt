/*
 * Reports string array keys passed to Eloquent mass-assignment calls when the target model would
 * treat that attribute as guarded. buildVisitor hands this inspection and the problems holder to a
 * visitor unless settings turn the check off. inspect resolves the model class and returns early
 * for unguarded models. It then reads the fillable and guarded lists from property defaults, or
 * from class attributes on newer framework versions, and registers one problem with quick fixes
 * per offending key. The other internal predicates only read the PSI or type lists they are given;
 * the two sets are fixed at construction.
 */
package com.selvotec.plugin.eloquent.inspections.guarded_fields

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.ArrayHashElement
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.NewExpression
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import com.selvotec.plugin.common.completion.CompletionContext
import com.selvotec.plugin.common.helpers.fqnObject
import com.selvotec.plugin.common.helpers.getStringValues
import com.selvotec.plugin.common.helpers.isExtends
import com.selvotec.plugin.common.psi.method.conditions.MethodCondition
import com.selvotec.plugin.common.psi.method.conditions.conditionAll
import com.selvotec.plugin.common.psi.method.conditions.MethodNameCondition
import com.selvotec.plugin.eloquent.EloquentSpecificAttributes
import com.selvotec.plugin.eloquent.EloquentSpecificClasses
import com.selvotec.plugin.eloquent.completions.getDefaultEloquentWrapperFactory
import com.selvotec.plugin.eloquent.conditions.EloquentCallCondition
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import com.ssss4d.plugin_pack.strings.getAllBefore

class LaravelEloquentGuardedAttributeAssignmentInspection : LocalInspectionTool() {

	/**
	 * conditionAll requires both parts: the call name must be one of the seven listed and
	 * EloquentCallCondition must also accept the call.
	 */
	internal val condition: MethodCondition = conditionAll(
        MethodNameCondition(setOf("fill", "create", "update", "updateOrCreate", "firstOrCreate", "firstOrNew", "make")),
        EloquentCallCondition()
    )
	/**
	 * Names that isBuilderUpdate treats as query builder writes, but only when a builder type is
	 * also among the receiver types.
	 */
	private val builderSqlMethods = setOf("update", "firstOrCreate")

	override fun buildVisitor(problems: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        val settings = LaravelIdeaSettings.getInstance(problems.project)
        // An empty visitor means no element of the file is inspected at all.
        if (settings.disabled() || settings.eloquentService.isUnguardedInspectionDisabled) {
            return PhpElementVisitor.EMPTY
        }

		return LaravelEloquentGuardedAttributeAssignmentVisitor(this, problems)
	}

    internal fun inspect(context: CompletionContext, problems: ProblemsHolder) {
        val eloquentWrapper = getDefaultEloquentWrapperFactory().invoke(context)
        // Without a resolvable wrapper or real model class there is nothing to compare keys
        // against, so nothing is reported.
        val eloquentFqn = eloquentWrapper?.eloquentInfo()?.realModelClass ?: return

        if (isModelUnguarded(eloquentFqn)) {
            return
        }

        val fillableFields = listFillableFields(eloquentFqn, context.settings)
        val guardedFields = listGuardedFields(eloquentFqn, context.settings)

        // An empty list comes only from a guarded array with no string values, so nothing is
        // guarded. A missing or non-array property yields "*" and does not stop here.
        if (guardedFields.isEmpty()) {
            return
        }

        val settings = LaravelIdeaSettings.getInstance(context.project).inspections

        // Only string literals whose parent is an array key are kept, so values such as ['name' =>
        // 'id'] never report 'id'.
        PsiTreeUtil.findChildrenOfType(context.referenceElement, StringLiteralExpression::class.java)
            .filter {
                val arrayKey = it.parent ?: return@filter false

                if (arrayKey.node.elementType != PhpElementTypes.ARRAY_KEY) {
                    return@filter false
                }

                // The nearest enclosing call or new expression must be this call itself, so keys
                // of arrays passed to nested calls are not checked here. Keys whose array is, four
                // levels up, the value of an outer key => value pair are also skipped, so ['meta'
                // => ['x' => 1]] checks only 'meta'.
                PsiTreeUtil.findFirstParent(arrayKey) {
                    it is FunctionReference || it is NewExpression
                } == context.referenceElement
                        && (arrayKey.parent?.parent?.parent?.parent) !is ArrayHashElement
            }
            .forEach {
                // Exclusions match either the bare name or the model's fqnObject joined to the
                // name with "::", which allows a per-model exclusion.
                val fieldName = it.contents
                if (
                    fieldName.isEmpty()
                    || fieldName in settings.unguardedFieldExclusionList
                    || "${eloquentFqn.fqnObject}::${fieldName}" in settings.unguardedFieldExclusionList
                ) {
                    return@forEach
                }
                // Fillable is checked before guarded and compared case-insensitively, so a key
                // listed in both is never reported.
                if (fillableFields.any { fillable -> fillable.equals(fieldName, true) }) {
                    return@forEach
                }

                val methodName = context.methodReference?.name

                val eloquentGuardedAttributeQuickFix = EloquentGuardedAttributeQuickFix(fieldName, eloquentFqn.fqnObject)
                val eloquentGuardedAttributeExcludeClassFix = EloquentGuardedAttributeAndClassExcludeFix(fieldName, eloquentFqn.fqnObject)
                val eloquentGuardedAttributeExcludeFix = EloquentGuardedAttributeExcludeFix(fieldName)
                // The force-fill fix exists only for fill and create; for other names it is null
                // and listOfNotNull drops it, leaving three fixes.
                val eloquentGuardedAttributeForceFillQuickFix = methodName
                    ?.takeIf { listOf("fill", "create").contains(it) }
                    ?.let { EloquentGuardedAttributeForceFillQuickFix(it) }

                val quickFixes = listOfNotNull(
                    eloquentGuardedAttributeQuickFix,
                    eloquentGuardedAttributeForceFillQuickFix,
                    eloquentGuardedAttributeExcludeClassFix,
                    eloquentGuardedAttributeExcludeFix,
                ).toTypedArray()

                // All fields are guarded
                if (guardedFields.first() == "*") {
                    // The check looks only at the first entry: ['*', 'id'] counts as fully
                    // guarded, while ['id', '*'] falls through to the per-name check.
                    val message = "Guarded attribute assignment, attribute '${fieldName}' is guarded."
                    problems.registerProblem(it, message, *quickFixes)
                    return@forEach
                }

                // Field is guarded (for "->" paths, checks the part before "->")
                val fieldPart = if (fieldName.contains("->")) fieldName.getAllBefore("->") else fieldName
                // Case-insensitive, so guarded "Options" matches the key "options->color" through
                // its "options" part.
                if (guardedFields.any { guarded -> guarded.equals(fieldPart, true) }) {
                    val message = "Guarded attribute assignment, attribute '${fieldName}' is guarded."
                    problems.registerProblem(it, message, *quickFixes)
                    return@forEach
                }

                // There are fillable fields but the field is not in them
                if (fillableFields.isNotEmpty()) {

                    // Reached when a fillable list exists, the key is not in it, and the explicit
                    // guarded list does not name it. With no fillable list, such a key is not
                    // reported.
                    val message = "Guarded attribute assignment, no fillable attributes defined."
                    problems.registerProblem(it, message, *quickFixes)

                    return@forEach
                }
            }
    }

	/**
	 * findFirstParent starts at the call itself and walks up, so both a static unguarded call and
	 * a call nested inside its closure argument match.
	 */
	internal fun hasUnguardingCondition(methodReference: MethodReference): Boolean {
		return PsiTreeUtil.findFirstParent(methodReference) {
			it is MethodReference && it.isStatic && it.name == "unguarded"
		} != null
	}

	internal fun isSeeder(methodReference: MethodReference): Boolean {
		return PsiTreeUtil.findFirstParent(methodReference) {
			// Any enclosing class counts, not only the nearest one.
			it is PhpClass && it.isExtends("\\Illuminate\\Database\\Seeder")
		} != null
	}

	internal fun isFactoryCall(types: List<String>): Boolean {
		// Exact string match, so a type list that holds only a subclass of Factory returns false.
		return types.contains("\\Illuminate\\Database\\Eloquent\\Factories\\Factory")
	}

	internal fun isBuilderUpdate(methodReference: MethodReference, types: List<String>): Boolean {
		return methodReference.name in builderSqlMethods
			&& types.any { EloquentSpecificClasses.isEloquentQueryBuilderFqn(it) }
	}

    private fun isModelUnguarded(modelPhpClass: PhpClass): Boolean {
        // Either the unguarded PHP attribute or an $unguarded default whose text is "true" in any
        // case marks the model. An expression such as !false is not recognised.
        if (modelPhpClass.getAttributes(EloquentSpecificAttributes.unguardedAttributeFqn).isNotEmpty()) {
            return true
        }

        val field = modelPhpClass.findFieldByName("unguarded", false)
        return field?.defaultValue?.text?.lowercase() == "true"
    }

    private fun listFillableFields(modelPhpClass: PhpClass, settings: LaravelIdeaSettings): List<String> {
        val fillable = modelPhpClass.findFieldByName("fillable", false)
        // A missing property or a non-array default gives an empty list, which lets the attribute
        // fallback below run.
        val fillableFields = (fillable?.defaultValue as? ArrayCreationExpression)
            ?.getStringValues()
            ?.map { it.value }
            .orEmpty()

        if (fillableFields.isNotEmpty()) return fillableFields

        // Support #[Fillable] PHP attribute (Laravel 13+)
        // Example:
        // #[Fillable(['name', 'email', 'password'])]
        // class User extends Model {}
        if (settings.frameworkVersion().hasNewLaravel13Attributes()) {
            // Each fillable attribute contributes its first argument's strings when that argument
            // is an array literal. Attributes with other arguments are skipped and the rest are
            // flattened into one list.
            return modelPhpClass.getAttributes(EloquentSpecificAttributes.fillableAttributeFqn)
                .mapNotNull { (it.parameters.firstOrNull() as? ArrayCreationExpression)?.getStringValues()?.map { s -> s.value } }
                .flatten()
        }

        return emptyList()
    }

    private fun listGuardedFields(modelPhpClass: PhpClass, settings: LaravelIdeaSettings): List<String> {
        val guarded = modelPhpClass.findFieldByName("guarded", false)
        // A missing or non-array default is treated as "*", meaning every attribute is guarded.
        val guardedFields = (guarded?.defaultValue as? ArrayCreationExpression)
            ?.getStringValues()
            ?.map { it.value }
            ?: listOf("*")

        // Attribute lists replace only a "*" result. An explicit guarded array on the property
        // always wins over the attributes.
        if (guardedFields.firstOrNull() == "*" && settings.frameworkVersion().hasNewLaravel13Attributes()) {
            val guardedAttributes = modelPhpClass.getAttributes(EloquentSpecificAttributes.guardedAttributeFqn)
                .mapNotNull { it.parameters.firstOrNull() as? ArrayCreationExpression }
            if (guardedAttributes.isNotEmpty()) {
                // The string values from all guarded attributes are merged. If no attribute has an
                // array first argument, the result stays "*".
                return guardedAttributes.flatMap { it.getStringValues()!!.map { s -> s.value } }
            }
            return listOf("*")
        }

        return guardedFields
    }
}
