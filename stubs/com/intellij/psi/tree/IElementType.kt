// Stand-in for the platform's element types.
package com.intellij.psi.tree

data class IElementType(val debugName: String)
