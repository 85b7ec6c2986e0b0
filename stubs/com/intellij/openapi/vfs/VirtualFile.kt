// Stand-in for the platform's VFS over real disk paths.
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Path

open class VirtualFile(val path: String) {
    val name: String get() = path.substringAfterLast('/')
    val nameWithoutExtension: String get() = name.substringBeforeLast('.')
    /**
     * Checks the disk on each call here, with no VFS refresh as the platform needs.
     */
    open val isValid: Boolean get() = File(path).exists()

    /**
     * Only records and prints here, where the platform shows a balloon.
     */
    fun contentsToByteArray(): ByteArray = File(path).readBytes()

    override fun equals(other: Any?) = other is VirtualFile && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = path
}

class LocalFileSystem {
    fun findFileByPath(path: String): VirtualFile? =
        Path.of(path).normalize().toString().takeIf { File(it).exists() }?.let { VirtualFile(it) }

    fun refreshAndFindFileByPath(path: String) = findFileByPath(path)

    companion object {
        private val instance = LocalFileSystem()

        fun getInstance() = instance
    }
}

object VfsUtil {
    fun collectChildrenRecursively(root: VirtualFile): List<VirtualFile> =
        File(root.path).walk().sorted().map { VirtualFile(it.path) }.toList()
}
