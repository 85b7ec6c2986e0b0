package com.selvotec.plugin.eloquent

import com.selvotec.plugin.helperCodeGeneration.HelperCodeGeneration

object EloquentSpecificAttributes {
    private const val NAMESPACE = "\\Illuminate\\Database\\Eloquent\\Attributes\\"
    const val fillableAttributeFqn = NAMESPACE + "Fillable"
    const val visibleAttributeFqn = NAMESPACE + "Visible"
    const val guardedAttributeFqn = NAMESPACE + "Guarded"
    const val unguardedAttributeFqn = NAMESPACE + "Unguarded"
}

object EloquentSpecificClasses {
    fun isEloquentQueryBuilderFqn(fqn: String) = fqn == "\\Illuminate\\Database\\Eloquent\\Builder"

    /** A class generated in the helper namespace stands for the class it was generated for. */
    fun transformHelperFqn(fqn: String) = fqn.replace(HelperCodeGeneration.NAMESPACE, "\\")
}
