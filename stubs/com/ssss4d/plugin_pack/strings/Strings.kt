// Working replacement for the maker's string helpers (not served).
package com.ssss4d.plugin_pack.strings

fun String.getAllBefore(delimiter: String) = substringBefore(delimiter)

fun addNewLineByLimit(text: String, maxLength: Int, newLine: String = "\n") = text.trim().lines().joinToString(newLine) { line ->
    line.trim().split(Regex("\\s+")).fold(listOf<String>()) { lines, word ->
        val last = lines.lastOrNull()
        if (last != null && last.length + word.length < maxLength) lines.dropLast(1) + "$last $word" else lines + word
    }.joinToString(newLine)
}
