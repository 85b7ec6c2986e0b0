/*
 * Offers an editor-only PHP refactoring action whose availability depends on the array at the
 * caret, with the actual edit done by EloquentAddAllFieldsHandler. The availability check takes
 * the element from the data context, finds the array through the handler's own lookup, and then
 * inspects that array's parent and grandparent. It then requires the owning class to be its own
 * Eloquent model.
 */
package com.selvotec.plugin.eloquent.actions.fields

import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.refactoring.RefactoringActionHandler
import com.intellij.refactoring.actions.BaseRefactoringAction
import com.jetbrains.php.lang.PhpLanguage
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpAttribute
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.selvotec.plugin.common.helpers.psiElement
import com.selvotec.plugin.eloquent.eloquentInfo
import com.selvotec.plugin.eloquent.EloquentSpecificAttributes
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings

import icons.LaravelIcons

class EloquentAddAllFieldsAction : BaseRefactoringAction() {
    init {
        templatePresentation.icon = LaravelIcons.laravel
    }

    override fun isEnabledOnElements(elements: Array<out PsiElement?>): Boolean {
        // Returning false keeps the action from running on selections outside the editor, so the
        // caret path below is the only way to enable it.
        return false
    }

    override fun isAvailableOnElementInEditorAndFile(element: PsiElement, editor: Editor, file: PsiFile, context: DataContext): Boolean {
        if (LaravelIdeaSettings.getInstance(element.project).disabled()) return false

        // Uses the data context's element rather than the element passed in, so the same lookup
        // runs as in the handler.
        val psiElement = context.psiElement ?: return false

        return getElementAvailability(psiElement)
    }

    override fun isAvailableInEditorOnly(): Boolean {
        return true
    }

    override fun isAvailableForLanguage(language: Language): Boolean {
        return PhpLanguage.INSTANCE.id == language.id
    }

    override fun getHandler(dataContext: DataContext): RefactoringActionHandler {
        return EloquentAddAllFieldsHandler()
    }

    private fun getElementAvailability(element: PsiElement): Boolean {
        // Sharing the handler's lookup means the action appears only when the handler will find
        // the same array.
        val arrayCreation = EloquentAddAllFieldsHandler.getArrayCreation(element)

        return if (arrayCreation == null) {
            false
        } else {
            getArrayAvailability(arrayCreation)
        }
    }

    // The array must be the value of a $fillable/$visible field or of the matching attribute on a model class
    private fun getArrayAvailability(arrayCreation: ArrayCreationExpression): Boolean {
        arrayCreation.parent.let { parent ->
            parent.parent.let { grandparent ->
                if (parent is Field) {
                    // The name must match exactly. Any other property name makes the action
                    // unavailable.
                    when (parent.name) {
                        "fillable", "visible" -> {}

                        else -> return false
                    }

                    return getPhpClassAvailability(parent.containingClass ?: return false)
                }

                // Here the array sits one level deeper, with an attribute as its grandparent.
                if (grandparent is PhpAttribute) {
                    when (grandparent.fqn) {
                        EloquentSpecificAttributes.fillableAttributeFqn,
                        EloquentSpecificAttributes.visibleAttributeFqn,
                        -> {}

                        else -> return false
                    }

                    // An attribute whose owner is not a class yields false.
                    return getPhpClassAvailability(grandparent.owner as? PhpClass ?: return false)
                }
            }
        }

        // Neither shape matched, so the action stays hidden.
        return false
    }

    private fun getPhpClassAvailability(phpClass: PhpClass): Boolean {
        val info = phpClass.eloquentInfo ?: return false

        // For example, class A passes only if its Eloquent info names A itself as the model class,
        // and fails if that info names some other class.
        return info.modelClass == phpClass.fqn
    }
}
