// Stand-in for the platform's theme colours.
package com.intellij.util.ui

import java.awt.Color

object JBUI {
    object CurrentTheme {
        object Label {
            fun disabledForeground(): Color = Color.GRAY
        }
    }
}
