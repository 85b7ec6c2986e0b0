// Stand-in for the platform's services: created on first getService and kept.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

open class ComponentManager {
    private val services = HashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getService(serviceClass: Class<T>): T = services.getOrPut(serviceClass) {
        // This builds any class on demand, while the platform serves only registered services.
        val project = this as? Project
        serviceClass.constructors.firstOrNull { project != null && it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
            ?.newInstance(project) ?: serviceClass.getDeclaredConstructor().newInstance() as Any
    } as T
}

interface PersistentStateComponent<T> {
    fun getState(): T?
    fun loadState(state: T)
}

enum class SettingsCategory { PLUGINS }

annotation class Storage(val value: String)

annotation class State(val name: String, val storages: Array<Storage>, val category: SettingsCategory = SettingsCategory.PLUGINS)
