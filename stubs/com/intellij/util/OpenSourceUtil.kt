// Stand-in for the platform's navigation helper.
package com.intellij.util

import com.intellij.pom.Navigatable

object OpenSourceUtil {
    fun navigate(requestFocus: Boolean, tryNotToScroll: Boolean, navigatables: Iterable<Navigatable>) =
        navigatables.forEach { it.navigate(requestFocus) }
}
