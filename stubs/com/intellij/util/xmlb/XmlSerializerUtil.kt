// Stand-in for the platform's state copy: every mutable property.
package com.intellij.util.xmlb

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties

object XmlSerializerUtil {
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> copyBean(from: T, to: T) = from::class.memberProperties.filterIsInstance<KMutableProperty1<T, Any?>>()
        .forEach { it.set(to, it.get(from)) }
}
