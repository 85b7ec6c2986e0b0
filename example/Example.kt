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
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.io.path.createTempDirectory

const val MODEL = "\\Illuminate\\Database\\Eloquent\\Model"
const val USER = "\\App\\Models\\User"

fun strings(vararg values: String) = ArrayCreationExpression(*values.map(::StringLiteralExpression).toTypedArray())

/** The IDE's part: a Laravel project on disk, its PHP PSI and its data source. */
fun demoProject(vararg userMembers: PsiElement = arrayOf(Field("fillable", strings("name", "email")))): Project {
    val dir = createTempDirectory("demo").toFile()
    File(dir, "artisan").writeText("")
    val project = Project(dir.path)
    PhpFile(project, "app/Models/User.php", PhpClass(USER, MODEL, *userMembers,
        Method("posts", MethodReference("hasMany", Variable("this"), ClassConstantReference(ClassReference("\\App\\Models\\Post"))))))
    val users = DasTable("users", DasColumn("id", "bigint"), DasColumn("name", "varchar"), DasColumn("email", "varchar"),
        DasColumn("password", "varchar"), DasColumn("bio", "text", isNotNull = false))
    LocalDataSourceManager.getInstance(project).addDataSource(LocalDataSource("demo", null, null, users))
    return project
}

fun <T : Any> extensions(name: String) = ExtensionPointName<T>("com.intellij.$name").extensionList

fun perform(project: Project, actionId: String, vararg data: Pair<DataKey<*>, Any>): Boolean {
    val e = AnActionEvent(SimpleDataContext(mapOf(CommonDataKeys.PROJECT to project, *data)))
    ActionManager.getInstance().getAction(actionId)!!.run { update(e); if (e.presentation.isEnabledAndVisible) actionPerformed(e) }
    return e.presentation.isEnabledAndVisible
}

fun main() {
    val project = demoProject()
    val inspection = extensions<LocalInspectionTool>("localInspection").single()
    val tools = extensions<McpToolsProvider>("mcpServer.mcpToolsProvider").flatMap { it.getTools() }
    println("Actions: ${ActionManager.getInstance().getActionIdList("Selvotec.")}\nInspection: ${inspection.javaClass.simpleName}")
    println("MCP tools: ${tools.map { it.name }}\nSettings pages: ${extensions<Configurable>("applicationConfigurable").map { it.getDisplayName() }}")
    println("Agent listeners: ${AgentFinishedListener.EP_NAME.extensionList.map { it.javaClass.simpleName }}")
    val call = MethodReference("create", ClassReference(USER), ArrayCreationExpression(
        ArrayHashElement(StringLiteralExpression("is_admin"), ConstantReference("true"))), isStatic = true)
    InspectionEngine.inspect(inspection, PhpFile(project, "app/Http/Controllers/UserController.php", call)).forEach { println("Problem: ${it.descriptionTemplate}") }
    val source = LocalDataSourceManager.getInstance(project).dataSources.single()
    val tableFile = DatabaseElementVirtualFileImpl(source, source.tables.single())
    perform(project, "Selvotec.NavigateToModel", CommonDataKeys.VIRTUAL_FILE to tableFile)
    val arguments = """{"modelFqn":"App\\Models\\User","view":"welcome","urlPattern":"/","name":"x-alert"}"""
    runBlocking { tools.forEach { println("${it.name}: ${it.call(project, arguments).text}") } }
}
