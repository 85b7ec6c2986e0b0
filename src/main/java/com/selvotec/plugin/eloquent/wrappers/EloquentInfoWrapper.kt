/*
 * Holds an EloquentInfo and returns it unchanged through eloquentInfo().
 */
package com.selvotec.plugin.eloquent.wrappers

import com.selvotec.plugin.eloquent.EloquentInfo

class EloquentInfoWrapper(private val info: EloquentInfo) {
    fun eloquentInfo() = info
}
