/*
 * Visits PHP method calls and passes the inspection only calls on Eloquent models that no
 * exemption covers. The inspection's condition is checked first. An unguarding condition, a
 * seeder, a factory receiver or an update on the query builder then skips the call.
 */
package com.selvotec.plugin.eloquent.inspections.guarded_fields

import com.intellij.codeInspection.ProblemsHolder
import com.jetbrains.php.lang.psi.elements.*
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import com.selvotec.plugin.common.completion.CompletionContext
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings

class LaravelEloquentGuardedAttributeAssignmentVisitor(
    private val inspection: LaravelEloquentGuardedAttributeAssignmentInspection,
    private val problems: ProblemsHolder,
) : PhpElementVisitor() {
    override fun visitPhpMethodReference(reference: MethodReference) {
        // A new context, with the project's settings, is made for each visited call.
        val context = CompletionContext(reference, LaravelIdeaSettings.getInstance(problems.project))
        if (!inspection.condition.matches(context)) return
        // The receiver's types are collected once and shared by the factory and builder checks.
        val types = (reference.classReference as? PhpTypedElement)?.type?.types.orEmpty().toList()
        if (inspection.hasUnguardingCondition(reference) || inspection.isSeeder(reference)
            || inspection.isFactoryCall(types) || inspection.isBuilderUpdate(reference, types)
        ) return
        inspection.inspect(context, problems)
    }
}
