/*
 * Matches a method call only when its receiver resolves to an Eloquent model, using the default
 * wrapper factory.
 */
package com.selvotec.plugin.eloquent.conditions

import com.selvotec.plugin.common.completion.CompletionContext
import com.selvotec.plugin.common.psi.method.conditions.MethodCondition
import com.selvotec.plugin.eloquent.completions.getDefaultEloquentWrapperFactory

class EloquentCallCondition : MethodCondition {
    override fun matches(context: CompletionContext) = getDefaultEloquentWrapperFactory().invoke(context) != null
}
