// Stand-in for the PHP plugin's types, given by the PSI's builder.
package com.jetbrains.php.lang.psi.resolve.types

class PhpType(vararg types: String) {
    val types = types.toSet()
}
