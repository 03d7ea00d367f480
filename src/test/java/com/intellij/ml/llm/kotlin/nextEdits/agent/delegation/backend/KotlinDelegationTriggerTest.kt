/*
 * Tests the Kotlin delegation trigger on small snippets in which a `|` marks the caret:
 * parseWithCaret strips it and hands the file and offset to findTriggerMatch. Each test checks one
 * part of the returned match (location, replacement range, signature prefix, body emptiness,
 * line-break count) or that no match comes back. parseWithCaret is also used by the function
 * context tests.
 */
package com.intellij.ml.llm.kotlin.nextEdits.agent.delegation.backend

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTrigger
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerLocation.FUNCTION_BODY
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerLocation.FUNCTION_SIGNATURE
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerMatch
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import example.parseKotlinFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Parses [textWithCaret] without its `|` and returns the file with the offset where `|` stood. */
fun parseWithCaret(textWithCaret: String): Pair<PsiFile, Int> {
  // The text must hold a `|`; without one, indexOf gives -1 and removeRange fails. Only the first
  // `|` is removed.
  val caretOffset = textWithCaret.indexOf('|')
  // Text before the `|` is unchanged, so its index is the caret offset, just before the character
  // that followed it.
  return parseKotlinFile(textWithCaret.removeRange(caretOffset, caretOffset + 1)) to caretOffset
}

class KotlinDelegationTriggerTest {
  private val trigger: DelegationTrigger = KotlinDelegationTrigger()

  private fun match(textWithCaret: String): DelegationTriggerMatch? {
    val (psiFile, caretOffset) = parseWithCaret(textWithCaret)
    return trigger.findTriggerMatch(psiFile, caretOffset)
  }

  private fun bodyIsEmpty(textWithCaret: String): Boolean = match(textWithCaret)!!.bodyIsEmpty

  @Test
  fun `caret in a block body matches the declaration`() {
    val match = match("/** Doc. */\nfun f(a: Int) {\n  TODO()|\n}\n")
    assertEquals(DelegationTriggerMatch(FUNCTION_BODY, TextRange(12, 27), "fun f(a: Int) {", true, 2), match)
  }

  @Test
  fun `signature and body are told apart, and nothing outside them matches`() {
    assertEquals(FUNCTION_SIGNATURE, match("fun f(|a: Int) {\n}")?.location)
    assertEquals(FUNCTION_BODY, match("fun f(a: Int) {|}")?.location)
    // The caret at offset 0, before the KDoc, and the caret after the closing brace fall outside
    // both signature and body.
    assertNull(match("|/** Doc. */\nfun f() {\n}\n"))
    assertNull(match("fun f() {\n}|\n"))
  }

  @Test
  fun `expression bodies`() {
    assertTrue(bodyIsEmpty("fun f(): Int = TODO(|)"))
    assertFalse(bodyIsEmpty("fun f(): Int = 1 + |2"))
    // With nothing after `=`, the match is still in the body, and the prefix ends at the `=`.
    val untyped = match("fun f(): Int = |")!!
    assertEquals(FUNCTION_BODY to "fun f(): Int =", untyped.location to untyped.signaturePrefix)
    assertTrue(untyped.bodyIsEmpty)
    // A caret past a blank line after an expression body no longer belongs to that function.
    assertNull(match("fun f(): Int = 1\n\n|val x = 2"))
  }

  @Test
  fun `placeholder block bodies`() {
    assertTrue(bodyIsEmpty("fun f() {\n  throw UnsupportedOperationException()|\n}"))
    assertTrue(bodyIsEmpty("fun f() {\n  throw IllegalStateException(\"not implemented\")|\n}"))
    assertFalse(bodyIsEmpty("fun f() {\n  throw IllegalStateException(\"closed\")|\n}"))
    assertTrue(bodyIsEmpty("fun f(): Any? {\n  return null|\n}"))
    assertTrue(bodyIsEmpty("fun f(): String {\n  return \"\"|\n}"))
    assertTrue(bodyIsEmpty("fun f() {\n  return|\n}"))
    assertFalse(bodyIsEmpty("fun f(): Int {\n  return 1|\n}"))
    assertTrue(bodyIsEmpty("class C {\n  override fun f(a: Int, b: Int) {\n    super.f(a, b)|\n  }\n}"))
    assertFalse(bodyIsEmpty("class C {\n  override fun f(a: Int, b: Int) {\n    super.f(b, a)|\n  }\n}"))
    assertTrue(bodyIsEmpty("fun f() {\n  kotlin.TODO()|\n}"))
  }

  @Test
  fun `a local function wins over the one around it`() {
    // The caret sits in g's body, so g's signature is reported rather than f's.
    assertEquals("fun g() {", match("fun f() {\n  fun g() {|}\n  g()\n}")?.signaturePrefix)
  }

  @Test
  fun `a secondary constructor matches`() {
    assertEquals("constructor() : this(0) {", match("class C(val a: Int) {\n  constructor() : this(0) {|}\n}")?.signaturePrefix)
  }

  @Test
  fun `a caret past the end of the file is taken as its end`() {
    val psiFile = parseKotlinFile("fun f() = TODO()")
    // Offset 100 lies beyond the 16-character file, yet it still matches the expression body.
    assertEquals(FUNCTION_BODY, trigger.findTriggerMatch(psiFile, 100)?.location)
  }
}
