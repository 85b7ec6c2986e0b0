// Stand-in for the platform's languages and AST nodes.
package com.intellij.lang

import com.intellij.psi.tree.IElementType

open class Language(val id: String)

class ASTNode(val elementType: IElementType)
