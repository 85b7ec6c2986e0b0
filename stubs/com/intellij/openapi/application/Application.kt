// Stand-in for the platform's application: UI, read and pooled work run at once.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

class Application : ComponentManager() {
    fun executeOnPooledThread(task: Runnable) = task.run()
}

object ApplicationManager {
    private val application = Application()

    fun getApplication() = application
}

fun invokeLater(block: () -> Unit) = block()

fun <T> runReadAction(block: () -> T): T = block()
