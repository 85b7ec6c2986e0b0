// Stand-in for the platform's navigation target.
package com.intellij.pom

interface Navigatable {
    fun navigate(requestFocus: Boolean)
}
