// Stand-in for the platform's local inspections.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.psi.*

class ProblemDescriptor(val psiElement: PsiElement, val descriptionTemplate: String, val fixes: List<LocalQuickFix>)

interface LocalQuickFix {
    fun getFamilyName(): String
    fun applyFix(project: Project, descriptor: ProblemDescriptor)
}

class ProblemsHolder(val file: PsiFile) {
    val project: Project get() = file.project
    val results = mutableListOf<ProblemDescriptor>()

    fun registerProblem(element: PsiElement, description: String, vararg fixes: LocalQuickFix) {
        results += ProblemDescriptor(element, description, fixes.toList())
    }
}

abstract class LocalInspectionTool {
    abstract fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor
}

object InspectionEngine {
    fun inspect(tool: LocalInspectionTool, file: PsiFile): List<ProblemDescriptor> {
        val holder = ProblemsHolder(file)
        // Always builds the visitor with isOnTheFly true, as in editor highlighting; the platform
        // passes false for batch runs.
        val visitor = tool.buildVisitor(holder, true)
        fun visit(element: PsiElement) {
            element.accept(visitor)
            element.children.toList().forEach(::visit)
        }
        visit(file)
        return holder.results
    }
}
