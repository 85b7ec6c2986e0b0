import com.intellij.codeInspection.*
import com.intellij.database.dataSource.*
import com.intellij.database.model.*
import com.intellij.database.vfs.DatabaseElementVirtualFileImpl
import com.intellij.mcpserver.McpToolsProvider
import com.intellij.ml.llm.chat.session.AgentFinishedListener
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.elements.*
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.io.path.createTempDirectory

const val MODEL = "\\Illuminate\\Database\\Eloquent\\Model"
const val USER = "\\App\\Models\\User"

fun strings(vararg values: String) = ArrayCreationExpression(*values.map(::StringLiteralExpression).toTypedArray())

/** The IDE's part: a Laravel project on disk, its PHP PSI built as the PHP plugin would, and its data source. */
fun demoProject(vararg userMembers: PsiElement = arrayOf(Field("fillable", strings("name", "email")))): Project {
    val dir = createTempDirectory("demo").toFile()
    File(dir, "artisan").writeText("")
    val project = Project(dir.path)
    PhpFile(project, "app/Models/User.php", PhpClass(USER, MODEL, *userMembers,
        Method("posts", MethodReference("hasMany", Variable("this"), ClassConstantReference(ClassReference("\\App\\Models\\Post"))))))
    PhpFile(project, "app/Models/Post.php", PhpClass("\\App\\Models\\Post", MODEL))
    val users = DasTable("users", DasColumn("id", "bigint"), DasColumn("name", "varchar"), DasColumn("email", "varchar"),
        DasColumn("password", "varchar"), DasColumn("bio", "text", isNotNull = false))
    LocalDataSourceManager.getInstance(project).addDataSource(LocalDataSource("demo", "jdbc:sqlite:demo.db", null, users))
    return project
}

fun <T : Any> extensions(name: String) = ExtensionPointName<T>("com.intellij.$name").extensionList

fun event(project: Project, vararg data: Pair<DataKey<*>, Any>) =
    AnActionEvent(SimpleDataContext(mapOf(CommonDataKeys.PROJECT to project, *data)))

fun main() {
    val project = demoProject()
    val actions = ActionManager.getInstance()
    val inspection = extensions<LocalInspectionTool>("localInspection").single()
    val tools = extensions<McpToolsProvider>("mcpServer.mcpToolsProvider").flatMap { it.getTools() }
    println("Actions: ${actions.getActionIdList("Selvotec.")}")
    println("Inspection: ${inspection.javaClass.simpleName}")
    println("MCP tools: ${tools.map { it.name }}")
    println("Agent listeners: ${AgentFinishedListener.EP_NAME.extensionList.map { it.javaClass.simpleName }}")
    println("Settings pages: ${extensions<Configurable>("applicationConfigurable").map { it.getDisplayName() }}")

    val call = MethodReference("create", ClassReference(USER), ArrayCreationExpression(
        ArrayHashElement(StringLiteralExpression("name"), Variable("n", PhpType("string"))),
        ArrayHashElement(StringLiteralExpression("is_admin"), ConstantReference("true"))), isStatic = true)
    val controller = PhpFile(project, "app/Http/Controllers/UserController.php", PhpClass("\\App\\Http\\Controllers\\UserController", null, Method("store", call)))
    InspectionEngine.inspect(inspection, controller).forEach { p -> println("Problem: ${p.descriptionTemplate} Fixes: ${p.fixes.map { it.getName() }}") }

    val table = LocalDataSourceManager.getInstance(project).dataSources.single().tables.single()
    val tableFile = DatabaseElementVirtualFileImpl(LocalDataSourceManager.getInstance(project).dataSources.single(), table)
    actions.getAction("Selvotec.NavigateToModel")!!.actionPerformed(event(project, CommonDataKeys.VIRTUAL_FILE to tableFile))
    runBlocking {
        for ((tool, arguments) in listOf("selvotec_get_eloquent_model" to """{"modelFqn":"App\\Models\\User"}""", "selvotec_generate_helper_code" to "{}")) {
            println("$tool: ${tools.single { it.name == tool }.call(project, arguments).text}")
        }
    }
}
