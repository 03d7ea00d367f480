// Does the IDE's part: parses a Kotlin file and calls the trigger and the delegation context at a
// caret offset, as the IDE does on the open file. Run: mvn -q compile exec:java -Dexec.args="FILE CARET_OFFSET"
package example

import com.intellij.ml.llm.kotlin.nextEdits.agent.delegation.backend.KotlinDelegationTrigger
import com.intellij.ml.llm.kotlin.nextEdits.agent.delegation.backend.function.KotlinFunctionDelegationContext
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.refactoring.suggested.SuggestedRefactoringSupport
import java.io.File
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtSecondaryConstructor

/**
 * Built on the first parse and then shared by every file parsed after it, including the tests'
 * files.
 */
private val project by lazy {
  KotlinCoreEnvironment.createForProduction(
    Disposer.newDisposable(), CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES
  ).project
}

/** Builds the PsiFile of Kotlin [text], as the IDE holds it for an open file. */
fun parseKotlinFile(text: String, name: String = "Example.kt"): PsiFile = KtPsiFactory(project).createFile(name, text)

/** The IDE's Kotlin support, plainly: a named function or a secondary constructor is an anchor. */
object KotlinSuggestedRefactoringSupport : SuggestedRefactoringSupport {
  // Primary constructors, accessors and lambdas are not anchors, so a caret in them walks on to
  // the nearest function or secondary constructor outside.
  override fun isAnchor(psiElement: PsiElement): Boolean =
    psiElement is KtNamedFunction || psiElement is KtSecondaryConstructor
}

fun main(args: Array<String>) {
  val file = File(args[0])
  val psiFile = parseKotlinFile(file.readText(), file.name)
  // A missing or non-numeric second argument throws before anything is printed.
  val caretOffset = args[1].toInt()
  println("trigger: " + (KotlinDelegationTrigger().findTriggerMatch(psiFile, caretOffset) ?: "none"))
  val declaration = KotlinFunctionDelegationContext()
    .findEnclosingDeclaration(BackendNextEditRequest(psiFile), KotlinSuggestedRefactoringSupport, caretOffset)
  // Only the first line of the declaration's text is printed, keeping the output short.
  println("enclosing declaration: " + (declaration?.text?.lineSequence()?.first() ?: "none"))
}
