/*
 * Drives the plugin end to end: it builds a demo Laravel project, runs every action whose id
 * starts with "Selvotec." against the users table and a $fillable array, and runs the single local
 * inspection on a User::create call. It then tells agent-finished listeners about an edit, and
 * prints the helper folder, the settings pages and the MCP tool results. demoProject must run
 * first, because every later step reads the project and the data source it registers. perform
 * always calls update before it decides whether to run an action.
 */
import com.intellij.codeInspection.*
import com.intellij.database.dataSource.*
import com.intellij.database.model.*
import com.intellij.database.vfs.DatabaseElementVirtualFileImpl
import com.intellij.mcpserver.McpToolsProvider
import com.intellij.ml.llm.chat.session.*
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.elements.*
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.io.path.createTempDirectory

/**
 * Fully qualified names with a leading backslash, the form the PHP index and the FQN comparisons
 * below expect.
 */
const val MODEL = "\\Illuminate\\Database\\Eloquent\\Model"
const val USER = "\\App\\Models\\User"

/**
 * Builds a PHP array literal of plain string values, so strings("name", "email") stands for
 * ['name', 'email'].
 */
fun strings(vararg values: String) = ArrayCreationExpression(*values.map(::StringLiteralExpression).toTypedArray())

/** The IDE's part: a Laravel project on disk, its PHP PSI and its data source. */
fun demoProject(vararg userMembers: PsiElement = arrayOf(Field("fillable", strings("name", "email")))): Project {
    // Each call gets a fresh temporary folder, so a run starts with no generated helper files.
    val dir = createTempDirectory("demo").toFile()
    // An artisan file, even an empty one, makes LaravelIdeaSettings treat the folder as a Laravel
    // project; without it disabled() is true.
    File(dir, "artisan").writeText("")
    val project = Project(dir.path)
    // User extends Model and gets the caller's members plus a posts method calling
    // hasMany(Post::class), which EloquentInfo reads as a relation to \App\Models\Post.
    PhpFile(project, "app/Models/User.php", PhpClass(USER, MODEL, *userMembers,
        Method("posts", MethodReference("hasMany", Variable("this"), ClassConstantReference(ClassReference("\\App\\Models\\Post"))))))
    // Column order matters because orderedFields keeps it; bio is the only column marked nullable,
    // so its PHP type becomes string|null.
    val users = DasTable("users", DasColumn("id", "bigint"), DasColumn("name", "varchar"), DasColumn("email", "varchar"),
        DasColumn("password", "varchar"), DasColumn("bio", "text", isNotNull = false))
    LocalDataSourceManager.getInstance(project).addDataSource(LocalDataSource("demo", null, null, users))
    return project
}

/**
 * Reads the extensions of the point named com.intellij.<name>, for example
 * com.intellij.localInspection.
 */
fun <T : Any> extensions(name: String) = ExtensionPointName<T>("com.intellij.$name").extensionList

/**
 * Returns whether the action was enabled and visible after update; actionPerformed runs only in
 * that case, and the !! throws when no action has the id.
 */
fun perform(project: Project, actionId: String, vararg data: Pair<DataKey<*>, Any>): Boolean {
    val e = AnActionEvent(SimpleDataContext(mapOf(CommonDataKeys.PROJECT to project, *data)))
    ActionManager.getInstance().getAction(actionId)!!.run { update(e); if (e.presentation.isEnabledAndVisible) actionPerformed(e) }
    return e.presentation.isEnabledAndVisible
}

fun main() {
    // Only name is fillable here, so adding all fields for the users table appends id, email,
    // password and bio, in column order.
    val fillable = strings("name")
    val project = demoProject(Field("fillable", fillable))
    val source = LocalDataSourceManager.getInstance(project).dataSources.single()
    val data = arrayOf(CommonDataKeys.VIRTUAL_FILE to DatabaseElementVirtualFileImpl(source, source.tables.single()),
        CommonDataKeys.EDITOR to object : Editor {}, CommonDataKeys.PSI_ELEMENT to fillable, CommonDataKeys.PSI_FILE to fillable.containingFile!!)
    ActionManager.getInstance().getActionIdList("Selvotec.").forEach { println("Action $it: enabled ${perform(project, it, *data)}") }
    val inspection = extensions<LocalInspectionTool>("localInspection").single()
    // A static User::create(['is_admin' => true]) call; is_admin is neither in $fillable nor a
    // column of users.
    val call = MethodReference("create", ClassReference(USER), ArrayCreationExpression(
        ArrayHashElement(StringLiteralExpression("is_admin"), ConstantReference("true"))), isStatic = true)
    InspectionEngine.inspect(inspection, PhpFile(project, "app/C.php", call)).forEach { println("${inspection.javaClass.simpleName}: ${it.descriptionTemplate}") }
    AgentFinishedListener.EP_NAME.extensionList.forEach { it.onAgentFinished(listOf(AgentFinishedFileChange.Edit("${project.basePath}/artisan"))) }
    // list() gives null when the helper folder was never written, and that prints as null.
    println("After the agent: ${File(project.basePath, "vendor/_selvotec").list()?.toList()}")
    extensions<Configurable>("applicationConfigurable").forEach { println("Settings page ${it.getDisplayName()}: ${it.createComponent()!!.componentCount} group") }
    // The same JSON is passed to every MCP tool.
    val arguments = """{"modelFqn":"App\\Models\\User","view":"welcome","urlPattern":"/","name":"x-alert"}"""
    val tools = extensions<McpToolsProvider>("mcpServer.mcpToolsProvider").flatMap { it.getTools() }
    runBlocking { tools.forEach { println("MCP ${it.name}: ${it.call(project, arguments).text}") } }
}
