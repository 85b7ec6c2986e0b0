// Stand-in for the platform's editor and document.
package com.intellij.openapi.editor

interface Editor

class Document(val text: String) {
    fun getLineNumber(offset: Int) = text.take(offset).count { it == '\n' }
}
