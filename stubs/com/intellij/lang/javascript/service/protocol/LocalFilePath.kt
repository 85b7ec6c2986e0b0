// Stand-in for the JavaScript plugin's local path.
package com.intellij.lang.javascript.service.protocol

import java.nio.file.Path

class LocalFilePath private constructor(val pathString: String) {
    companion object {
        fun asLocalFilePath(path: String) = LocalFilePath(Path.of(path).normalize().toString())
    }
}
