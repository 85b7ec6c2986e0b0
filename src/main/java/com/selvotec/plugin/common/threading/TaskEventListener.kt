/*
 * Declares callbacks through which a task reports messages, progress values and events.
 */
package com.selvotec.plugin.common.threading

interface TaskEventListener {
    fun onMessage(messageId: Long, message: String, level: Int)
    fun onProgress(progress: Double)
    fun onEvent(messageId: Long, event: Short, message: String)
}
