/*
 * Exercises the plugin end to end on PSI built by hand in each test: Eloquent inspections and the
 * add-fields action, database actions, and the MCP tools with their settings page. Each test sets
 * up files or classes, runs an action, inspection or tool, and then checks the files, data
 * sources, open editors, notifications or answer text that result. McpTest restores the MCP and
 * LLM settings after every test because both are fetched without a project and would otherwise
 * carry over between tests.
 */
import com.intellij.codeInspection.*
import com.intellij.database.dataSource.*
import com.intellij.database.model.*
import com.intellij.database.vfs.DatabaseElementVirtualFileImpl
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.mcpserver.McpToolsProvider
import com.intellij.ml.llm.chat.session.*
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.elements.*
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.selvotec.plugin.common.helpers.getStringValues
import com.selvotec.plugin.eloquent.EloquentSpecificAttributes.fillableAttributeFqn
import com.selvotec.plugin.eloquent.EloquentSpecificAttributes.unguardedAttributeFqn
import com.selvotec.plugin.extension.settings.LaravelIdeaSettings
import com.selvotec.plugin.integrations.database.DatabaseConnectionInfo
import com.selvotec.plugin.integrations.llm.LaravelIdeaLlmSettings
import com.selvotec.plugin.integrations.mcp.LaravelIdeaMcpSettings
import com.selvotec.plugin.routing.*
import com.selvotec.plugin.routing.search.UrlMatcher
import java.awt.Container
import java.io.File
import javax.swing.JCheckBox
import kotlin.test.*
import kotlinx.coroutines.runBlocking

class EloquentTest {
    /**
     * Builds an array literal that maps each key to 1, as passed to fill or create.
     */
    private fun keys(vararg keys: String) =
        ArrayCreationExpression(*keys.map { ArrayHashElement(StringLiteralExpression(it), ConstantReference("1")) }.toTypedArray())

    /**
     * A $user->fill([...]) call whose receiver type defaults to the User model.
     */
    private fun fill(vararg keys: String, receiver: PhpType = PhpType(USER)) = MethodReference("fill", Variable("user", receiver), keys(*keys))

    /**
     * Runs the one registered local inspection over a file whose class App\C has a method m
     * holding the call; superFqn sets the class's parent, as the Seeder case needs.
     */
    private fun inspect(project: Project, call: PsiElement, superFqn: String? = null) = InspectionEngine.inspect(
        extensions<LocalInspectionTool>("localInspection").single(), PhpFile(project, "app/C.php", PhpClass("\\App\\C", superFqn, Method("m", call))))

    /**
     * Reduces the problems to the string keys they point at, so an empty list means the inspection
     * stayed silent.
     */
    private fun reported(project: Project, call: PsiElement = fill("is_admin"), superFqn: String? = null) =
        inspect(project, call, superFqn).map { (it.psiElement as StringLiteralExpression).contents }

    /**
     * Runs the add-all-fields action on the array with an empty editor and the array's file; the
     * tests read its Boolean as whether the action was offered.
     */
    private fun addAllFields(project: Project, array: PsiElement) = perform(project, "Selvotec.AddAllFields",
        CommonDataKeys.PSI_ELEMENT to array, CommonDataKeys.EDITOR to object : Editor {}, CommonDataKeys.PSI_FILE to array.containingFile!!)

    @Test
    fun addAllFieldsAppendsTheMissingColumnsInOrder() {
        val array = strings("name")
        assertTrue(addAllFields(demoProject(Field("visible", array)), array.children[0]))
        // Starting from ['name'], the model's other columns are appended in column order without
        // repeating name.
        assertEquals(listOf("name", "id", "email", "password", "bio"), array.getStringValues().map { it.value })
    }

    @Test
    fun addAllFieldsIsOfferedOnModelAttributesOnly() {
        val arrays = List(5) { strings() }
        // Offered on the fillable attribute placed on the model class.
        assertTrue(addAllFields(demoProject(PhpAttribute(fillableAttributeFqn, arrays[0])), arrays[0]))
        // Not offered when the same attribute sits on a method.
        assertFalse(addAllFields(demoProject(Method("m", PhpAttribute(fillableAttributeFqn, arrays[1]))), arrays[1]))
        // Not offered on a casts field.
        assertFalse(addAllFields(demoProject(Field("casts", arrays[2])), arrays[2]))
        // The fillable field here sits in App\X, which has no parent class, so nothing is offered.
        PhpFile(demoProject(), "app/X.php", PhpClass("\\App\\X", null, Field("fillable", arrays[3])))
        assertFalse(addAllFields(arrays[3].project, arrays[3]))
        val project = demoProject(Field("fillable", arrays[4]))
        // Deleting artisan turns the action off even on the model's fillable field.
        File(project.basePath, "artisan").delete()
        assertFalse(addAllFields(project, arrays[4]))
    }

    @Test
    fun reportsGuardedKeysWithFourFixes() {
        // Of name and is_admin only is_admin is reported, and it carries four quick fixes.
        val problem = inspect(demoProject(), MethodReference("create", ClassReference(USER), keys("name", "is_admin"), isStatic = true)).single()
        assertEquals("Guarded attribute assignment, attribute 'is_admin' is guarded.", problem.descriptionTemplate)
        assertEquals(4, problem.fixes.size)
        // With $guarded = ['id'], fill(['id', 'name']) reports only id.
        assertEquals(listOf("id"), reported(demoProject(Field("guarded", strings("id"))), fill("id", "name")))
    }

    @Test
    fun silentWhereTheModelOrTheCallAllowsTheKey() {
        // Projects 0 to 2 let every key through the model: an empty $guarded, the unguarded
        // attribute, and $unguarded = TRUE. Projects 3 to 6 start plain.
        val projects = listOf(Field("guarded", strings()), PhpAttribute(unguardedAttributeFqn), Field("unguarded", ConstantReference("TRUE")))
            .map { demoProject(it) } + List(4) { demoProject() }
        // Project 3 excludes User::is_admin by setting, project 4 turns the check off and project
        // 5 loses artisan; project 6 stays plain for the call cases below.
        LaravelIdeaSettings.getInstance(projects[3]).inspections.unguardedFieldExclusionList += "App\\Models\\User::is_admin"
        LaravelIdeaSettings.getInstance(projects[4]).eloquentService.isUnguardedInspectionDisabled = true
        File(projects[5].basePath, "artisan").delete()
        // dropLast(1) leaves out the plain project, which would report is_admin.
        projects.dropLast(1).forEach { assertEquals(listOf(), reported(it)) }
        val builder = PhpType(USER, "\\Illuminate\\Database\\Eloquent\\Builder")
        // On the plain project is_admin is not reported inside User::unguarded(...), on a Factory
        // receiver, on an Eloquent Builder update, or as a key nested one array deeper.
        for (call in listOf(MethodReference("unguarded", ClassReference(USER), fill("is_admin"), isStatic = true),
            fill("is_admin", receiver = PhpType(USER, "\\Illuminate\\Database\\Eloquent\\Factories\\Factory")),
            MethodReference("update", Variable("query", builder), keys("is_admin")),
            MethodReference("fill", Variable("user", PhpType(USER)), ArrayCreationExpression(ArrayHashElement(StringLiteralExpression("name"), keys("is_admin")))))
        ) assertEquals(listOf(), reported(projects.last(), call))
        // The default fill(['is_admin']) is not reported either when the enclosing class extends
        // Seeder.
        assertEquals(listOf(), reported(projects.last(), superFqn = "\\Illuminate\\Database\\Seeder"))
    }

    @Test
    fun fillableAttributeCountsFromLaravel13() {
        // The attribute lists name, yet fill(['name']) is reported when composer.lock says v12.9.0
        // and not when it says v13.1.0.
        for ((version, expected) in listOf("v13.1.0" to listOf(), "v12.9.0" to listOf("name"))) {
            val project = demoProject(PhpAttribute(fillableAttributeFqn, strings("name")))
            File(project.basePath, "composer.lock").writeText("""{"packages":[{"name":"laravel/framework","version":"$version"}]}""")
            assertEquals(expected, reported(project, fill("name")))
        }
    }

    @Test
    fun eachFixSilencesTheKey() {
        for (index in 0..4) {
            val project = if (index < 4) demoProject(*arrayOf()) else demoProject()
            val call = fill("is_admin")
            val problem = inspect(project, call).single()
            // index % 4 maps 0 to 4 onto fixes 0, 1, 2, 3 and then 0 again, each time on a fresh
            // project.
            problem.fixes[index % 4].applyFix(project, problem)
            // The same call is inspected again, so each fix must change the project or the call
            // enough that is_admin is no longer reported.
            assertEquals(listOf(), reported(project, call))
        }
    }
}

class DatabaseTest {
    private val project = demoProject()
    private val dataSources = LocalDataSourceManager.getInstance(project).dataSources
    /**
     * Names of the files open in editors, used to check which file an action opened.
     */
    private val openFiles get() = FileEditorManager.getInstance(project).openFiles.map { it.name }

    /**
     * Runs an action with each given file passed as VIRTUAL_FILE data; the Boolean tells whether
     * it ran.
     */
    private fun perform(id: String, vararg file: VirtualFile) = perform(project, id, *file.map { CommonDataKeys.VIRTUAL_FILE to it }.toTypedArray())

    @Test
    fun addsTheConnectionOfEnv() {
        perform("Selvotec.AddDbConnections")
        // The demo project's own .env already yields one data source.
        assertEquals(1, dataSources.size)
        // Rewrites .env with a pgsql connection, so the second run adds a source built from
        // DB_HOST, DB_PORT, DB_DATABASE and DB_USERNAME.
        File(project.basePath, ".env").writeText("DB_CONNECTION=pgsql\nDB_HOST=127.0.0.1\nDB_PORT=5432\nDB_DATABASE=shop\nDB_USERNAME=app\nDB_PASSWORD=secret\n")
        perform("Selvotec.AddDbConnections")
        assertEquals("jdbc:postgresql://127.0.0.1:5432/shop app", dataSources.last().let { "${it.url} ${it.username}" })
        // Host and port are joined as db:3306, and the database follows after a slash.
        assertEquals("jdbc:mysql://db:3306/shop", DatabaseConnectionInfo("mysql", "db", "3306", "shop", null).url)
        assertEquals("jdbc:sqlite:/data/app.db", DatabaseConnectionInfo("sqlite", null, null, "/data/app.db", null).url)
    }

    @Test
    fun generatesTheModelOfATable() {
        // Table blog_posts becomes class BlogPost in app/Models; id and both timestamps stay out
        // of $fillable, while title and body are kept.
        val table = DasTable("blog_posts", DasColumn("id", "bigint"), DasColumn("title", "varchar"), DasColumn("body", "text"),
            DasColumn("created_at", "timestamp"), DasColumn("updated_at", "timestamp"))
        dataSources += LocalDataSource("blog", null, null, table)
        assertTrue(perform("Selvotec.ModelFromTable", DatabaseElementVirtualFileImpl(dataSources.last(), table)))
        val model = File(project.basePath, "app/Models/BlogPost.php")
        assertContains(model.readText(), "namespace App\\Models;\n\nuse Illuminate\\Database\\Eloquent\\Model;\n\nclass BlogPost extends Model\n" +
            "{\n    protected \$fillable = [\n        'title',\n        'body',\n    ];\n}")
        // Only the new model is open afterwards.
        assertEquals(listOf("BlogPost.php"), openFiles)
        // On an ordinary file that is not a table, the action does not run.
        assertFalse(perform("Selvotec.ModelFromTable", VirtualFile(model.path)))
    }

    @Test
    fun navigatesFromATableToItsModel() {
        // Person declares $table = 'people', so the table name alone would not lead to it.
        PhpFile(project, "app/Models/Person.php", PhpClass("\\App\\Models\\Person", MODEL, Field("table", StringLiteralExpression("people"))))
        val source = LocalDataSource("db", null, null, DasTable("users"), DasTable("people"), DasTable("audit_logs"))
        // users opens User.php and people opens Person.php through its table field; audit_logs has
        // no model and raises a 'No model' notification.
        source.tables.forEach { perform("Selvotec.NavigateToModel", DatabaseElementVirtualFileImpl(source, it)) }
        assertEquals(listOf("User.php", "Person.php"), openFiles)
        assertEquals("No model", Notifications.Bus.shown.last().title)
    }

}

class McpTest {
    private val settings = LaravelIdeaMcpSettings.getInstance()
    private val provider = extensions<McpToolsProvider>("mcpServer.mcpToolsProvider").single()
    private val project = demoProject()
    /**
     * File written by helper code generation; tests check whether it exists to see whether
     * generation ran.
     */
    private val helperFile = File(project.basePath, "vendor/_selvotec/_ide_helper_models.php")

    /**
     * Picks the tool with the prefixed name and returns the text of its answer.
     */
    private fun call(tool: String, arguments: String) =
        runBlocking { provider.getTools().single { it.name == "selvotec_$tool" }.call(project, arguments).text }

    /**
     * Creates an empty file at a project path, together with its folders.
     */
    private fun file(path: String) = File(project.basePath, path).apply { parentFile.mkdirs() }.writeText("")

    @AfterTest
    fun restoreSettings() {
        // Loading a fresh instance puts every MCP setting back to its default.
        settings.loadState(LaravelIdeaMcpSettings())
        LaravelIdeaLlmSettings.getInstance().generateHelperCodeAfterAgentFinished = true
    }

    @Test
    fun offersTheEnabledToolsOnly() {
        // Tool 2 is the routes tool, as the message checked below shows.
        val routes = provider.getTools()[2]
        settings.disabledTools += routes.name
        // Disabling it leaves four of the five tools listed.
        assertEquals(4, provider.getTools().size)
        // Called directly, the disabled tool still answers, with its name followed by 'is
        // disabled.'
        assertEquals("selvotec_get_routes is disabled.", runBlocking { routes.call(project, "{}") }.text.substringBefore("Enable"))
        // Turning the whole server off lists no tools at all.
        settings.enabled = false
        assertEquals(listOf(), provider.getTools())
    }

    @Test
    fun eloquentModelTool() {
        // A users migration and a policy are set up with no factory, and the answer is expected to
        // list exactly these.
        file("database/migrations/2024_01_01_000000_create_users_table.php")
        PhpFile(project, "app/Policies/UserPolicy.php", PhpClass("\\App\\Policies\\UserPolicy"))
        // With this option on, asking for a model also writes the helper file.
        settings.runHelperCodeBeforeEloquentMcpToolSet = true
        val json = call("get_eloquent_model", """{"modelFqn":"App\\Models\\User"}""")
        assertContains(json, """{"name":"bio","type":"string|null"}],"relations":[{"name":"posts","type":"\\App\\Models\\Post"}]""")
        assertContains(json, """"migration":["database/migrations/2024_01_01_000000_create_users_table.php"],"factory":[],"policy":["app/Policies/UserPolicy.php"]""")
        assertTrue(helperFile.exists())
        // An unknown model is answered in plain text, not JSON.
        assertEquals("Model not found", call("get_eloquent_model", """{"modelFqn":"App\\Models\\Nope"}"""))
    }

    @Test
    fun generatesHelperCode() {
        // In this setup the file is already written by the time the answer returns, as the next
        // check relies on.
        assertEquals("""{"message":"Helper code generation started."}""", call("generate_helper_code", "{}"))
        assertContains(helperFile.readText(), "     * @property string|null \$bio\n     * @property \\App\\Models\\Post \$posts\n     */\n    class User extends")
    }

    @Test
    fun regeneratesHelperCodeAfterTheAgentFinished() {
        // Tells the single agent-finished listener that the agent edited one path.
        fun finish(path: String) = AgentFinishedListener.EP_NAME.extensionList.single().onAgentFinished(listOf(AgentFinishedFileChange.Edit(path)))
        LaravelIdeaLlmSettings.getInstance().generateHelperCodeAfterAgentFinished = false
        // With the flag off, an edit of artisan must not generate anything.
        finish(project.basePath + "/artisan")
        LaravelIdeaLlmSettings.getInstance().generateHelperCodeAfterAgentFinished = true
        // With the flag on, an edit outside the project generates nothing either, as the check
        // below shows.
        finish("/")
        assertFalse(helperFile.exists())
        // An edited project file with the flag on does generate.
        finish(project.basePath + "/artisan")
        assertTrue(helperFile.exists())
    }

    @Test
    fun settingsPageStoresTheChoices() {
        val page = extensions<Configurable>("applicationConfigurable").single()
        // Collects every checkbox in the Swing tree, depth first, in component order.
        fun boxes(c: Container): List<JCheckBox> = c.components.flatMap { listOfNotNull(it as? JCheckBox) + boxes(it as Container) }
        val boxes = boxes(page.createComponent()!!)
        // One master switch comes first, then one box per tool, with the model tool's helper
        // option right after it.
        assertEquals(listOf("Enable Laravel Idea MCP Server", "selvotec_get_eloquent_model", "Run Helper Code before fetching model information",
            "selvotec_get_view_meta", "selvotec_get_routes", "selvotec_generate_helper_code", "selvotec_get_blade_component"), boxes.map { it.text })
        // boxes[3] is the view meta tool, so unticking it and applying disables exactly that tool.
        boxes[3].isSelected = false
        page.apply()
        assertEquals(setOf("selvotec_get_view_meta"), settings.disabledTools)
        // Clearing the stored set behind the page makes the form differ from the settings, so
        // isModified is true and reset ticks the box again.
        settings.disabledTools.clear()
        assertTrue(page.isModified())
        page.reset()
        assertTrue(boxes[3].isSelected)
    }

    @Test
    fun routesTool() {
        val controller = "\\App\\Http\\Controllers\\TaskController"
        PhpFile(project, "app/Http/Controllers/TaskController.php", PhpClass(controller, null, Method("show")))
        file("resources/views/welcome.blade.php")
        fun route(method: String, vararg arguments: String) = MethodReference(method, ClassReference("\\Route"),
            *arguments.map(::StringLiteralExpression).toTypedArray(), isStatic = true)
        // The show route gets the array action [TaskController::class, 'show'] after its URI.
        val show = route("get", "/tasks/{task}").apply { children.last().add(ArrayCreationExpression(ClassConstantReference(ClassReference(controller)), StringLiteralExpression("show"))) }
        // web.php holds the show route wrapped in ->name('tasks.show'), a POST route with a string
        // action, and a view route.
        PhpFile(project, "routes/web.php", MethodReference("name", show, StringLiteralExpression("tasks.show")),
            route("post", "/tasks", "App\\Http\\Controllers\\TaskController@store"), route("view", "/welcome", "welcome"))
        // GET /tasks/42 matches only /tasks/{task}; the controller method is written Class.method
        // and the reported declaration is the name call.
        assertEquals("""{"routes":[{"declarationFile":"${project.basePath}/routes/web.php:2","routeElement":"\\App\\Http\\Controllers\\TaskController.show",""" +
            """"routeElementFile":"app/Http/Controllers/TaskController.php","routeName":"tasks.show","routeHttpMethod":"GET"}]}""",
            call("get_routes", """{"urlPattern":"GET /tasks/42"}"""))
        // With no method given, the URL reduces to tasks, so only POST /tasks matches, since
        // /tasks/{task} needs another segment.
        assertContains(call("get_routes", """{"urlPattern":"http://localhost/tasks?page=2"}"""), """"routeHttpMethod":"POST"""")
        // Routes can also be found by the target text that ControllerTarget prints.
        assertContains(call("get_routes", """{"routeTargetPattern":"TaskController@show"}"""), "tasks.show")
        // A view route's element is its view file.
        assertContains(call("get_routes", """{"urlPattern":"/welcome"}"""), """"routeElement":"resources/views/welcome.blade.php"""")
        // With neither pattern given, no route is returned.
        assertEquals("No routes found", call("get_routes", "{}"))
    }

    @Test
    fun urlMatching() {
        val matcher = UrlMatcher(listOf(Route("", "GET", "/users/{id?}", ViewTarget("users"), PsiElement())))
        // For /users/{id?}, users and GET users/5/ match, POST users/5 fails on the method, and
        // users/5/posts has one segment too many.
        assertEquals(listOf(1, 1, 0, 0), listOf("users", "GET users/5/", "POST users/5", "users/5/posts").map { matcher.findRoutesForUrl(it).size })
    }

    @Test
    fun viewTool() {
        file("resources/views/users/index.blade.php")
        // A controller calls view('users.index', [...]) with two typed variables, whose types
        // appear in the answer.
        PhpFile(project, "app/Http/Controllers/UserController.php", FunctionReference("view", StringLiteralExpression("users.index"), ArrayCreationExpression(
            ArrayHashElement(StringLiteralExpression("users"), Variable("users", PhpType("\\Illuminate\\Database\\Eloquent\\Collection"))),
            ArrayHashElement(StringLiteralExpression("title"), Variable("title", PhpType("string"))))))
        val expected = """{"viewName":"users.index","viewFile":"resources/views/users/index.blade.php","parameters":{"users":""" +
            """"\\Illuminate\\Database\\Eloquent\\Collection","title":"string"},"usages":["app/Http/Controllers/UserController.php"]}"""
        assertEquals(expected, call("get_view_meta", """{"view":"users.index"}"""))
        // A view can be named by its dotted name or by its file path.
        assertEquals(expected, call("get_view_meta", """{"view":"resources/views/users/index.blade.php"}"""))
        assertEquals("View not found", call("get_view_meta", """{"view":"nope"}"""))
    }

    @Test
    fun bladeComponentTool() {
        // Two anonymous components, one of them nested, and a Livewire view.
        listOf("components/alert", "components/forms/input", "livewire/counter").forEach { file("resources/views/$it.blade.php") }
        PhpFile(project, "app/View/Components/Alert.php", PhpClass("\\App\\View\\Components\\Alert", "\\Illuminate\\View\\Component"))
        PhpFile(project, "app/Livewire/Counter.php", PhpClass("\\App\\Livewire\\Counter", "\\Livewire\\Component"))
        fun blade(name: String) = call("get_blade_component", """{"name":"$name"}""")
        // x-alert lists both its view file and its class App\View\Components\Alert.
        assertContains(blade("x-alert"), """"x-alert","sourceFiles":["resources/views/components/alert.blade.php","app/View/Components/Alert.php"]""")
        // A nested view path resolves to the dotted tag x-forms.input.
        assertContains(blade("resources/views/components/forms/input.blade.php"), "\"x-forms.input\"")
        // A Livewire class name gives the livewire:counter tag, with the class listed before the
        // view.
        assertContains(blade("App\\\\Livewire\\\\Counter"), """"livewire:counter","sourceFiles":["app/Livewire/Counter.php","resources/views/livewire/counter.blade.php"]""")
        // A blank name and an unknown tag each give a plain-text error.
        assertEquals(listOf("Name parameter can't be empty", "Component not found"), listOf(" ", "x-missing").map(::blade))
        // Marking the Blade plugin removed makes the tool refuse, and the set is cleared so later
        // tests see the plugin again.
        PluginManagerCore.removedPlugins += "com.jetbrains.php.blade"
        assertEquals("Blade PhpStorm plugin isn't installed", blade("x-alert"))
        PluginManagerCore.removedPlugins.clear()
    }
}
