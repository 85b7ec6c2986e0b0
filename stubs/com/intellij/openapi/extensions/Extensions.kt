// Stand-in for the platform's plugin loading: plugin.xml from the classpath.
package com.intellij.openapi.extensions

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

internal object PluginXml {
    /**
     * Only the single /META-INF/plugin.xml on the classpath is read here, while the platform also
     * merges included files and other plugins' descriptors.
     */
    private val root by lazy {
        DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(javaClass.getResourceAsStream("/META-INF/plugin.xml")).documentElement
    }
    private val instances = HashMap<String, List<Any>>()

    fun elements(tag: String, parent: Element = root) = parent.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }

    fun create(className: String): Any = Class.forName(className).getDeclaredConstructor().newInstance()

    fun extensions(name: String) = instances.getOrPut(name) {
        elements("extensions").flatMap { ns ->
            elements("*", ns).filter { "${ns.getAttribute("defaultExtensionNs")}.${it.tagName}" == name }
        }.mapNotNull { e ->
            listOf("implementation", "implementationClass", "instance").map(e::getAttribute).firstOrNull(String::isNotEmpty)?.let(::create)
        }
    }
}

class ExtensionPointName<T : Any>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T> get() = PluginXml.extensions(name) as List<T>
}

class PluginId private constructor(val idString: String) {
    companion object {
        fun getId(idString: String) = PluginId(idString)
    }
}
