// Stand-in for the platform's notifications: listed and printed.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { WARNING }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType)

interface Notifications {
    object Bus {
        val shown = mutableListOf<Notification>()

        /**
         * This ignores project, but the platform uses it to pick the window.
         */
        fun notify(notification: Notification, project: Project?) {
            shown += notification
            println("${notification.type} ${notification.title}: ${notification.content}")
        }
    }
}
