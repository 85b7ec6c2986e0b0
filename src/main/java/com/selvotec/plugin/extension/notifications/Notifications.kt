/*
 * Shows a warning notification for the project under the plugin's notification group.
 */
package com.selvotec.plugin.extension.notifications

import com.intellij.notification.*
import com.intellij.openapi.project.Project

const val NOTIFICATION_GROUP = "Laravel Idea"

fun Project.showNotificationWarning(title: String, content: String) =
    Notifications.Bus.notify(Notification(NOTIFICATION_GROUP, title, content, NotificationType.WARNING), this)
