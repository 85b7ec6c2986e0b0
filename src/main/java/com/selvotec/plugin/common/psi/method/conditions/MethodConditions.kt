/*
 * Conditions decide whether a completion context applies. conditionAll matches only when every
 * given condition matches, and therefore matches when none are given.
 */
package com.selvotec.plugin.common.psi.method.conditions

import com.selvotec.plugin.common.completion.CompletionContext

fun interface MethodCondition {
    fun matches(context: CompletionContext): Boolean
}

fun conditionAll(vararg conditions: MethodCondition) = MethodCondition { context -> conditions.all { it.matches(context) } }

class MethodNameCondition(private val names: Set<String>) : MethodCondition {
    override fun matches(context: CompletionContext) = context.methodReference?.name in names
}
