// Stand-in for the PHP plugin's PSI, built by constructors instead of a parser.
package com.jetbrains.php.lang.psi.elements

import com.intellij.lang.ASTNode
import com.intellij.psi.*
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

open class PhpPsiElement(vararg children: PsiElement?) : PsiElement(*children)

class PhpPsiElementImpl(type: IElementType, value: PsiElement) : PhpPsiElement(value) {
    override val node = ASTNode(type)
}

interface PhpTypedElement {
    val type: PhpType
}

interface PhpNamedElement {
    val name: String
    val fqn: String
}

class StringLiteralExpression(val contents: String) : PhpPsiElement(), PhpTypedElement {
    override val text get() = "'$contents'"
    override val type get() = PhpType("string")
}

class ConstantReference(val name: String) : PhpPsiElement() {
    override val text get() = name
}

/**
 * Its text is empty here, not the $name the plugin gives.
 */
class Variable(val name: String, override val type: PhpType = PhpType()) : PhpPsiElement(), PhpTypedElement

class ClassReference(val fqn: String) : PhpPsiElement(), PhpTypedElement {
    override val text get() = fqn
    override val type get() = PhpType(fqn)
}

class ClassConstantReference(val classReference: ClassReference, val name: String = "class") : PhpPsiElement(classReference)

class ParameterList(vararg parameters: PsiElement) : PhpPsiElement(*parameters)

open class FunctionReference(name: String, receiver: PsiElement?, parameters: Array<out PsiElement>) :
    PhpPsiElement(receiver, ParameterList(*parameters)) {
    private var currentName = name
    open val name get() = currentName
    val parameters get() = children.last().children.toTypedArray()

    constructor(name: String, vararg parameters: PsiElement) : this(name, null, parameters)

    fun setName(name: String): PsiElement = also { currentName = name }
}

/**
 * Its text is only the receiver's and arguments' texts joined by spaces, without the name, arrow
 * or parentheses the source has.
 */
class MethodReference(
    name: String, val classReference: PhpPsiElement?, vararg parameters: PsiElement,
    val isStatic: Boolean = false, override val type: PhpType = PhpType(),
) : FunctionReference(name, classReference, parameters), PhpTypedElement {

    /**
     * Only method references reach a PHP visitor method here, and every other element goes to
     * visitElement, though the plugin's visitor has a method for each kind.
     */
    override fun accept(visitor: PsiElementVisitor) =
        if (visitor is PhpElementVisitor) visitor.visitPhpMethodReference(this) else super.accept(visitor)
}

class NewExpression(classReference: ClassReference, vararg parameters: PsiElement) : PhpPsiElement(classReference, ParameterList(*parameters))

class ArrayCreationExpression(vararg elements: PsiElement) : PhpPsiElement(*elements) {

    override fun add(element: PsiElement) =
        super.add(if (element is ArrayHashElement) element else PhpPsiElementImpl(PhpElementTypes.ARRAY_VALUE, element))
}

class ArrayHashElement(key: PsiElement, value: PsiElement) :
    PhpPsiElement(PhpPsiElementImpl(PhpElementTypes.ARRAY_KEY, key), PhpPsiElementImpl(PhpElementTypes.ARRAY_VALUE, value)) {
    val key get() = children[0].children[0]
    val value get() = children[1].children[0]
}

class Field(override val name: String, defaultValue: PsiElement? = null) :
    PhpPsiElement(defaultValue), PhpNamedElement {
    val defaultValue get() = children.firstOrNull()
    val containingClass get() = parent as? PhpClass
    override val fqn get() = "${containingClass?.fqn}.$name"
}

class Method(override val name: String, vararg body: PsiElement) : PhpPsiElement(*body), PhpNamedElement {
    val containingClass get() = parent as? PhpClass
    override val fqn get() = "${containingClass?.fqn}.$name"
}

class PhpAttribute(val fqn: String, vararg arguments: PsiElement) : PhpPsiElement(ParameterList(*arguments)) {
    val parameters get() = children[0].children
    val owner get() = parent
}

class PhpClass(override val fqn: String, val superFqn: String? = null, vararg members: PsiElement, val isAbstract: Boolean = false) :
    PhpPsiElement(*members), PhpNamedElement {
    override val name get() = fqn.substringAfterLast('\\')
    val fields get() = children.filterIsInstance<Field>()
    val methods get() = children.filterIsInstance<Method>()
    val superClass get() = superFqn?.let { PhpIndex.getInstance(project).getClassesByFQN(it).firstOrNull() }

    fun getAttributes(fqn: String) = children.filterIsInstance<PhpAttribute>().filter { it.fqn == fqn }

    /**
     * findConstant is ignored here, while the plugin uses it to choose between class constants and
     * fields.
     */
    fun findFieldByName(name: String, findConstant: Boolean) = fields.find { it.name == name }

    fun findMethodByName(name: String) = methods.find { it.name == name }
}
