/*
 * Finds route declarations by scanning the PHP files under the project's routes folder for static
 * Route facade calls, and turns each call into a Route with a name, HTTP method, URI and target. A
 * target is a controller class or method, a view, or a closure. Each target can print itself and
 * return the element to navigate to. Nothing is cached, so every getAllRoutes call walks the PSI
 * again.
 */
package com.selvotec.plugin.routing

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.*
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.elements.*
import com.selvotec.plugin.common.helpers.getClassByFQNFiltered
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings

interface RouteTarget {
    fun convertToString(): String
    fun navigateElement(settings: LaravelIdeaSettings): PsiElement?
}

class ControllerTarget(private val classFqn: String, private val method: String?) : RouteTarget {
    override fun convertToString() = classFqn.removePrefix("\\") + (method?.let { "@$it" } ?: "")

    /**
     * Falls back to the class when no method is given or the class has no method of that name; the
     * result is null only when the class is not found.
     */
    override fun navigateElement(settings: LaravelIdeaSettings): PsiElement? =
        getClassByFQNFiltered(settings.phpIndex, classFqn)?.let { phpClass -> method?.let { phpClass.findMethodByName(it) } ?: phpClass }
}

class ViewTarget(private val view: String) : RouteTarget {
    override fun convertToString() = view

    /**
     * Null when no file exists for the view name or the file has no PSI.
     */
    override fun navigateElement(settings: LaravelIdeaSettings) =
        settings.moduleSystem.projectViews.getViewFile(view)?.let { PsiManager.getInstance(settings.project).findFile(it) }
}

class ClosureTarget(private val closure: PsiElement) : RouteTarget {
    override fun convertToString() = "Closure"

    override fun navigateElement(settings: LaravelIdeaSettings) = closure
}

class Route(val name: String, val httpMethod: String, val uri: String, val target: RouteTarget, val declaration: PsiElement)

class Routes(private val settings: LaravelIdeaSettings) {
    /**
     * Only these facade methods count as routes, so calls such as match or resource are ignored.
     */
    private val methods = setOf("get", "post", "put", "patch", "delete", "any", "view")

    /**
     * A missing routes folder gives an empty list; nested folders are searched and files that are
     * not PHP are dropped.
     */
    fun getAllRoutes() = settings.getProjectFile("routes")?.let { VfsUtil.collectChildrenRecursively(it) }.orEmpty()
        .mapNotNull { PsiManager.getInstance(settings.project).findFile(it) as? PhpFile }
        .flatMap { PsiTreeUtil.findChildrenOfType(it, MethodReference::class.java) }
        .mapNotNull(::toRoute)

    fun getRouteDeclarations(route: Route) = listOf(route.declaration)

    private fun toRoute(call: MethodReference): Route? {
        // Only the short class name is compared, so both \Route and a fully qualified Route facade
        // match.
        val facade = (call.classReference as? ClassReference)?.fqn?.substringAfterLast('\\')
        // The outer ->name() call is itself a MethodReference but is not static, so it is skipped
        // here and picked up through its receiver below.
        if (!call.isStatic || facade != "Route" || call.name !in methods) return null
        // Only a literal URI counts, so a concatenated or variable URI drops the call.
        val uri = (call.parameters.getOrNull(0) as? StringLiteralExpression)?.contents ?: return null
        val action = call.parameters.getOrNull(1) ?: return null
        // A name is taken only when this call is the receiver of ->name('x'), as in
        // Route::get(...)->name('tasks.show'); otherwise the name is empty.
        val nameCall = (call.parent as? MethodReference)?.takeIf { it.name == "name" && it.classReference == call }
        val name = (nameCall?.parameters?.firstOrNull() as? StringLiteralExpression)?.contents.orEmpty()
        val target = when {
            // A view route needs a literal view name, or the route is dropped.
            call.name == "view" -> ViewTarget((action as? StringLiteralExpression)?.contents ?: return null)
            // [TaskController::class, 'show'] gives the class and, if the second item is a
            // literal, the method; a string class name in the array drops the route.
            action is ArrayCreationExpression -> action.children.map { it.children.first() }.let { items ->
                val controller = (items.firstOrNull() as? ClassConstantReference)?.classReference?.fqn ?: return null
                ControllerTarget(controller, (items.getOrNull(1) as? StringLiteralExpression)?.contents)
            }
            // 'App\Http\Controllers\TaskController@store' splits at @ and gets a leading
            // backslash; a string without @ gives a null method.
            action is StringLiteralExpression -> action.contents.split('@').let { ControllerTarget("\\" + it[0], it.getOrNull(1)) }
            // An invokable TaskController::class action has no method.
            action is ClassConstantReference -> ControllerTarget(action.classReference.fqn, null)
            else -> ClosureTarget(action)
        }
        // Route::view always serves GET and other methods are upper-cased, so any becomes ANY,
        // which UrlMatcher accepts for every method.
        val httpMethod = if (call.name == "view") "GET" else call.name.uppercase()
        // The declaration is the ->name() call when there is one, and the facade call otherwise.
        return Route(name, httpMethod, uri, target, nameCall ?: call)
    }
}
