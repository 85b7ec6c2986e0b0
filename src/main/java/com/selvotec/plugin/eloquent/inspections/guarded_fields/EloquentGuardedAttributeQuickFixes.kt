/*
 * Quick fixes for an assignment to a guarded attribute. The fixes can add the key to the model's
 * $fillable, switch the call to its force variant, or put the key on the inspection's exclusion
 * list. The list can hold the bare key or a model::key pair. The PSI edits run inside write
 * commands, while the exclusion fixes only add to the project settings.
 */
package com.selvotec.plugin.eloquent.inspections.guarded_fields

import com.intellij.codeInspection.*
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.elements.*
import com.selvotec.plugin.common.helpers.getClassByFQNFiltered
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings

class EloquentGuardedAttributeQuickFix(private val key: String, private val modelFqn: String) : LocalQuickFix {
    override fun getFamilyName() = "Add '$key' to \$fillable of $modelFqn"

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // A model that cannot be found outside the helper folder is left alone.
        val model = getClassByFQNFiltered(PhpIndex.getInstance(project), modelFqn) ?: return
        val fillable = model.findFieldByName("fillable", false)
        WriteCommandAction.runWriteCommandAction(project) {
            // Without a $fillable field, a new protected one holding just this key is added to the
            // class.
            if (fillable == null) {
                model.add(PhpPsiElementFactory.createPhpPsiFromText(project, Field::class.java, "protected \$fillable = ['$key'];"))
            } else {
                (fillable.defaultValue as? ArrayCreationExpression)
                    ?.add(PhpPsiElementFactory.createPhpPsiFromText(project, StringLiteralExpression::class.java, "'$key'"))
            }
        }
    }
}

class EloquentGuardedAttributeForceFillQuickFix(private val methodName: String) : LocalQuickFix {
    /**
     * create becomes forceCreate and fill becomes forceFill.
     */
    private val forceName = "force" + methodName.replaceFirstChar { it.uppercase() }

    override fun getFamilyName() = "Replace '$methodName' with '$forceName'"

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // Renames the closest call enclosing the flagged element.
        val call = PsiTreeUtil.getParentOfType(descriptor.psiElement, MethodReference::class.java) ?: return
        WriteCommandAction.runWriteCommandAction(project) { call.setName(forceName) }
    }
}

/**
 * Adds its entry to the project's exclusion list for the guarded attribute inspection.
 */
abstract class ExclusionListFix(private val entry: String) : LocalQuickFix {
    override fun getFamilyName() = "Exclude '$entry' from the guarded attribute inspection"

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        LaravelIdeaSettings.getInstance(project).inspections.unguardedFieldExclusionList.add(entry)
    }
}

/**
 * The entry combines model and key, for example \App\Models\User::is_admin.
 */
class EloquentGuardedAttributeAndClassExcludeFix(key: String, modelFqn: String) : ExclusionListFix("$modelFqn::$key")

/**
 * The entry is the bare key, without a model.
 */
class EloquentGuardedAttributeExcludeFix(key: String) : ExclusionListFix(key)
