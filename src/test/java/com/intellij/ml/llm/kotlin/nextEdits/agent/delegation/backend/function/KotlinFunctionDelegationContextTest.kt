/*
 * Checks that KotlinFunctionDelegationContext returns the innermost function around the caret,
 * using the example anchor rule, which takes named functions and secondary constructors. The
 * shared parseWithCaret supplies the file and offset.
 */
package com.intellij.ml.llm.kotlin.nextEdits.agent.delegation.backend.function

import com.intellij.ml.llm.kotlin.nextEdits.agent.delegation.backend.parseWithCaret
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import example.KotlinSuggestedRefactoringSupport
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class KotlinFunctionDelegationContextTest {
  private fun enclosingDeclaration(textWithCaret: String) = parseWithCaret(textWithCaret).let { (psiFile, caretOffset) ->
    KotlinFunctionDelegationContext()
      .findEnclosingDeclaration(BackendNextEditRequest(psiFile), KotlinSuggestedRefactoringSupport, caretOffset)
  }

  @Test
  fun `the innermost function around the caret encloses it`() {
    // The caret is on the blank line inside inner, so walking up the parents reaches inner before
    // outer.
    val declaration = enclosingDeclaration("fun outer() {\n  fun inner() {\n    |\n  }\n}")
    assertEquals("inner", (declaration as KtNamedFunction).name)
  }

  @Test
  fun `a caret outside every function has no enclosing declaration`() {
    // The caret is in a property initializer, whose parents hold no function. The later fun f does
    // not enclose it, so the result is null.
    assertNull(enclosingDeclaration("class C {\n  val x = |1\n  fun f() {}\n}"))
  }
}
