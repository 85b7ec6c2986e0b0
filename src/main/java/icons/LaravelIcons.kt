/*
 * Loads the plugin's two icons once, from SVG resources next to this class.
 */
package icons

import com.intellij.openapi.util.IconLoader

object LaravelIcons {
    val laravel = IconLoader.getIcon("/icons/laravel.svg", LaravelIcons::class.java)
    val eloquent = IconLoader.getIcon("/icons/eloquent.svg", LaravelIcons::class.java)
}
