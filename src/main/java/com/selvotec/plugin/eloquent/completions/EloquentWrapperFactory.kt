/*
 * Builds the factory that checks whether a method call's receiver is an Eloquent model.
 */
package com.selvotec.plugin.eloquent.completions

import com.jetbrains.php.lang.psi.elements.PhpTypedElement
import com.selvotec.plugin.common.completion.CompletionContext
import com.selvotec.plugin.common.helpers.getClassByFQNFiltered
import com.selvotec.plugin.eloquent.*
import com.selvotec.plugin.eloquent.wrappers.EloquentInfoWrapper

/**
 * Tries each type of the receiver in order; a helper-namespace name such as
 * \Selvotec\Helper\App\Models\User maps back to \App\Models\User, and the first type resolving to
 * a model is wrapped.
 */
fun getDefaultEloquentWrapperFactory(): (CompletionContext) -> EloquentInfoWrapper? = { context ->
    (context.methodReference?.classReference as? PhpTypedElement)?.type?.types.orEmpty()
        .firstNotNullOfOrNull { getClassByFQNFiltered(context.settings.phpIndex, EloquentSpecificClasses.transformHelperFqn(it))?.eloquentInfo }
        ?.let { EloquentInfoWrapper(it) }
}
