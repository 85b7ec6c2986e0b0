// Stand-in for the PHP plugin's element types.
package com.jetbrains.php.lang.parser

import com.intellij.psi.tree.IElementType

object PhpElementTypes {
    val ARRAY_KEY = IElementType("ARRAY_KEY")
    val ARRAY_VALUE = IElementType("ARRAY_VALUE")
}
