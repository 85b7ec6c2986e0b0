// Stand-in for the PHP plugin's language.
package com.jetbrains.php.lang

import com.intellij.lang.Language

class PhpLanguage private constructor() : Language("PHP") {
    companion object {
        val INSTANCE = PhpLanguage()
    }
}
