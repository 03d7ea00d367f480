/*
 * Locates the Kotlin named function or secondary constructor around a caret offset and describes
 * it as a delegation trigger. The description covers whether the caret is in the signature or the
 * body, the text range from the first non-comment signature token up to the body opener, and
 * whether the body holds only placeholder code. findTriggerMatch resolves the declaration through
 * findDeclarationWithBodyAt, then branches on block bodies versus `= expression` bodies. Both
 * paths share signatureStartOffset and the placeholder checks, which draw on the constant sets at
 * the end of the file. Each outcome is written to the diagnostics logger.
 */
package com.intellij.ml.llm.kotlin.nextEdits.agent.delegation.backend

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTrigger
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerLocation
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerMatch
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parents
import com.intellij.psi.util.PsiUtilCore
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtConstantExpression
import org.jetbrains.kotlin.psi.KtDeclarationWithBody
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtEscapeStringTemplateEntry
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtLiteralStringTemplateEntry
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtReturnExpression
import org.jetbrains.kotlin.psi.KtSecondaryConstructor
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.kotlin.psi.KtSuperExpression
import org.jetbrains.kotlin.psi.KtThrowExpression

/**
 * Finds the named function or secondary constructor around the caret and
 * returns a [DelegationTriggerMatch] for its signature and body, or `null`
 * when the caret is not inside a supported declaration.
 */
internal class KotlinDelegationTrigger : DelegationTrigger {

  override fun findTriggerMatch(psiFile: PsiFile, caretOffset: Int): DelegationTriggerMatch? {
    // Clamping keeps an out-of-range caret inside the file; an offset equal to textLength is then
    // handled by the lookup falling back to offset - 1.
    val offset = caretOffset.coerceIn(0, psiFile.textLength)
    val function = findDeclarationWithBodyAt(psiFile, offset)

    if (function == null) {
      LOG.debug("$LOG_PREFIX trigger=null: no enclosing declaration at offset=$offset")
      return null
    }

    // Secondary constructors have no name, so the logs use a fixed label for them.
    val functionName = (function as? KtNamedFunction)?.name ?: "<constructor>"
    val body = function.bodyBlockExpression
    // A missing block body means the declaration uses `= expression` form or has no body at all,
    // and that case is handled separately.
    if (body == null) {
      val trigger = expressionBodyTriggerMatchAt(function, offset)
      LOG.debug(
        "$LOG_PREFIX trigger=${trigger?.location} " +
        "(expression body, bodyIsEmpty=${trigger?.bodyIsEmpty}) for declaration '$functionName'"
      )
      return trigger
    }

    // Without an opening brace there is no body start to split signature from body, so there is no
    // match.
    val lBrace = body.lBrace ?: return null
    val signatureStart = signatureStartOffset(function)
    val bodyStart = lBrace.textRange.endOffset
    // With no closing brace, as in code still being typed, the block's own end offset bounds the
    // body instead.
    val innerEnd = body.rBrace?.textRange?.startOffset ?: body.textRange.endOffset
    // The range is inclusive at both ends, so a caret just before the signature or just before `}`
    // still matches; leading comments lie before signatureStart and do not.
    if (offset !in signatureStart..innerEnd) {
      LOG.debug(
        "$LOG_PREFIX trigger=null: caret=$offset outside signature and body range " +
        "[$signatureStart..$innerEnd] of '$functionName'"
      )
      return null
    }

    // Example: in `fun f() {}` the `{` is at 8 and bodyStart is 9, so caret 8 gives
    // FUNCTION_SIGNATURE and caret 9 gives FUNCTION_BODY.
    val location = if (offset < bodyStart) {
      DelegationTriggerLocation.FUNCTION_SIGNATURE
    } else {
      DelegationTriggerLocation.FUNCTION_BODY
    }
    // The range ends just after `{`, so the brace is part of both the replacement range and
    // signaturePrefix.
    val replacementRange = TextRange(signatureStart, bodyStart)
    val bodyIsEmpty = body.isEffectivelyEmpty()
    val bodyLineBreaks = DelegationTriggerMatch.countLineBreaks(psiFile.text, TextRange(bodyStart, innerEnd))

    LOG.debug("$LOG_PREFIX trigger=$location (bodyIsEmpty=$bodyIsEmpty) for declaration '$functionName'")
    return DelegationTriggerMatch(
      location = location,
      replacementRange = replacementRange,
      signaturePrefix = replacementRange.substring(psiFile.text),
      bodyIsEmpty = bodyIsEmpty,
      bodyLineBreaks = bodyLineBreaks
    )
  }

  /**
   * Tries the caret position, then the character before it, so a caret at the end of a line or
   * file still resolves; last it steps back over whitespace and returns whatever that preceding
   * element yields, even null.
   */
  private fun findDeclarationWithBodyAt(psiFile: PsiFile, caretOffset: Int): KtDeclarationWithBody? {
    declarationWithBodyAt(psiFile, caretOffset)?.let { return it }

    val elementBeforeCaret = elementAtOffset(psiFile, caretOffset - 1)
    if (elementBeforeCaret != null) {
      declarationWithBodyAt(elementBeforeCaret)?.let { return it }
      PsiTreeUtil.skipWhitespacesBackward(elementBeforeCaret)?.let { previous ->
        return declarationWithBodyAt(previous)
      }
    }

    return null
  }

  private fun declarationWithBodyAt(psiFile: PsiFile, offset: Int): KtDeclarationWithBody? {
    return declarationWithBodyAt(elementAtOffset(psiFile, offset) ?: return null)
  }

  private fun elementAtOffset(psiFile: PsiFile, offset: Int): PsiElement? {
    // Offsets outside the text, including textLength itself, give null instead of reaching the PSI
    // lookup.
    if (offset !in 0 until psiFile.textLength) return null
    return PsiUtilCore.getElementAtOffset(psiFile, offset)
  }

  private fun declarationWithBodyAt(element: PsiElement): KtDeclarationWithBody? {
    // The walk starts at the element itself and goes outward, so the innermost supported
    // declaration wins and unsupported ones are passed over.
    return element.parents(true)
      .filterIsInstance<KtDeclarationWithBody>()
      .firstOrNull { it.isSupportedDeclaration() }
  }

  private fun KtDeclarationWithBody.isSupportedDeclaration(): Boolean {
    return when (this) {
      is KtNamedFunction -> nameIdentifier != null
      is KtSecondaryConstructor -> true
      else -> false
    }
  }

  private fun expressionBodyTriggerMatchAt(function: KtDeclarationWithBody, caretOffset: Int): DelegationTriggerMatch? {
    val equalsToken = function.equalsToken ?: return null
    val bodyStart = equalsToken.textRange.endOffset
    val signatureStart = signatureStartOffset(function)
    // Only a lower bound is checked here; the upper bound depends on whether an expression follows
    // `=`.
    if (caretOffset < signatureStart) return null
    val location = if (caretOffset < bodyStart) {
      DelegationTriggerLocation.FUNCTION_SIGNATURE
    } else {
      DelegationTriggerLocation.FUNCTION_BODY
    }
    val replacementRange = TextRange(signatureStart, bodyStart)
    val signaturePrefix = replacementRange.substring(function.containingFile.text)
    val expressionBody = function.bodyExpression
    // For `fun f() =` with nothing after it, the match holds only while everything from `=` to the
    // caret is whitespace; a caret before `=` gives an empty span and also passes.
    if (expressionBody == null) {
      val match = DelegationTriggerMatch(
        location = location,
        replacementRange = replacementRange,
        signaturePrefix = signaturePrefix,
        bodyIsEmpty = true,
        bodyLineBreaks = 0
      )
      return match.takeIf { function.containingFile.text.isBlankBetween(bodyStart, caretOffset) }
    }
    // A caret past the end of the expression is outside the declaration.
    if (caretOffset > expressionBody.textRange.endOffset) return null
    return DelegationTriggerMatch(
      location = location,
      replacementRange = replacementRange,
      signaturePrefix = signaturePrefix,
      bodyIsEmpty = expressionBody.isTodoCall() || (expressionBody as? KtDotQualifiedExpression)?.isMatchingSuperCallExpression() == true,
      bodyLineBreaks = DelegationTriggerMatch.countLineBreaks(function.containingFile.text, expressionBody.textRange)
    )
  }

  /**
   * Leading comments and whitespace among the declaration's direct children, such as KDoc, are
   * skipped; the first other child, for example a modifier list, starts the signature.
   */
  private fun signatureStartOffset(function: KtDeclarationWithBody): Int {
    val firstSignatureElement = generateSequence(function.firstChild) { it.nextSibling }
      .firstOrNull { current ->
        current !is PsiComment && current !is PsiWhiteSpace
      }
    return (firstSignatureElement ?: function).textRange.startOffset
  }

  /**
   * Scans direct children between the braces; the body is empty only if each is whitespace, a
   * comment, a semicolon or a placeholder statement. With no closing brace the scan runs to the
   * last child.
   */
  private fun KtBlockExpression.isEffectivelyEmpty(): Boolean {
    val lBrace = lBrace ?: return false
    var current = lBrace.nextSibling
    while (current != null && current != rBrace) {
      val isEmpty = when {
        current is PsiWhiteSpace || current is PsiComment -> true
        current.node?.elementType == KtTokens.SEMICOLON -> true
        else -> current.isPlaceholderStatement()
      }
      if (!isEmpty) return false
      current = current.nextSibling
    }
    return true
  }

  private fun PsiElement.isPlaceholderStatement(): Boolean {
    if (isTodoCall()) return true
    return when (this) {
      is KtThrowExpression -> isPlaceholderThrowExpression(this)
      is KtReturnExpression -> isPlaceholderReturnExpression(this) || isMatchingSuperCallReturn(this)
      is KtDotQualifiedExpression -> isMatchingSuperCallExpression()
      else -> false
    }
  }

  private fun isPlaceholderThrowExpression(throwExpression: KtThrowExpression): Boolean {
    val call = throwExpression.thrownExpression as? KtCallExpression ?: return false
    val callee = call.calleeExpression as? KtNameReferenceExpression ?: return false
    val calleeName = callee.getReferencedName() ?: return false
    if (calleeName in PLACEHOLDER_EXCEPTION_NAMES) return true
    if (calleeName !in MESSAGE_BASED_PLACEHOLDER_EXCEPTION_NAMES) return false

    val firstArgument = call.valueArguments.firstOrNull()?.getArgumentExpression() as? KtStringTemplateExpression
                        ?: return false
    // A message with interpolation gives null here and so is not a placeholder.
    val message = firstArgument.plainStringOrNull()?.uppercase() ?: return false
    return message.contains("TODO") || message.contains("NOT IMPLEMENTED")
  }

  private fun isPlaceholderReturnExpression(returnExpression: KtReturnExpression): Boolean {
    // A bare `return` with no value counts as a placeholder.
    val returnedExpression = returnExpression.returnedExpression ?: return true
    return returnedExpression.isDefaultValueLiteral() || returnedExpression.isTodoCall()
  }

  /**
   * Compares the constant's source text exactly, so `0.0` matches but `0.00` or `0x0` do not; `""`
   * has no entries and matches.
   */
  private fun KtExpression.isDefaultValueLiteral(): Boolean {
    return when (this) {
      is KtConstantExpression -> text in DEFAULT_CONSTANT_TEXTS
      is KtStringTemplateExpression -> entries.isEmpty()
      else -> false
    }
  }

  /**
   * Decodes escapes such as `\n`; any `$name` or `${...}` entry makes the whole result null.
   */
  private fun KtStringTemplateExpression.plainStringOrNull(): String? {
    val result = StringBuilder()
    for (entry in entries) {
      when (entry) {
        is KtLiteralStringTemplateEntry -> result.append(entry.text)
        is KtEscapeStringTemplateEntry -> result.append(entry.unescapedValue)
        else -> return null
      }
    }
    return result.toString()
  }

  private fun isMatchingSuperCallReturn(returnExpression: KtReturnExpression): Boolean {
    return (returnExpression.returnedExpression as? KtDotQualifiedExpression)?.isMatchingSuperCallExpression() == true
  }

  /**
   * Matches `super.f(a, b)` inside a function `f(a, b)`: same name, same count, positional bare
   * references in parameter order. `super.f(x = x)` or `super.f(x + 1)` fails. The function
   * compared against is the nearest enclosing named function.
   */
  private fun KtDotQualifiedExpression.isMatchingSuperCallExpression(): Boolean {
    if (receiverExpression !is KtSuperExpression) return false
    val superCall = selectorExpression as? KtCallExpression ?: return false
    val enclosingFunction = PsiTreeUtil.getParentOfType(this, KtNamedFunction::class.java) ?: return false
    val callee = superCall.calleeExpression as? KtNameReferenceExpression ?: return false
    if (callee.getReferencedName() != enclosingFunction.name) return false

    val superArguments = superCall.valueArguments
    val enclosingParameters = enclosingFunction.valueParameters
    if (superArguments.size != enclosingParameters.size) return false
    return superArguments.indices.all { index ->
      val argument = superArguments[index]
      if (argument.getArgumentName() != null) return@all false
      val argumentExpression = argument.getArgumentExpression() as? KtNameReferenceExpression ?: return@all false
      val parameterName = enclosingParameters[index].name ?: return@all false
      argumentExpression.getReferencedName() == parameterName
    }
  }

  private fun PsiElement.isTodoCall(): Boolean {
    val call = when (this) {
      is KtCallExpression -> this
      is KtDotQualifiedExpression -> {
        val receiver = receiverExpression as? KtNameReferenceExpression ?: return false
        if (receiver.getReferencedName() != "kotlin") return false
        selectorExpression as? KtCallExpression ?: return false
      }
      else -> return false
    }
    val calleeName = (call.calleeExpression as? KtNameReferenceExpression)?.getReferencedName()
    return calleeName == "TODO"
  }

  private fun String.isBlankBetween(startOffset: Int, endOffset: Int): Boolean {
    // The end is clamped to the string length; a start at or past the end means an empty span,
    // which counts as blank.
    val safeEnd = endOffset.coerceAtMost(length)
    for (offset in startOffset until safeEnd) {
      if (!this[offset].isWhitespace()) return false
    }
    return true
  }

  companion object {
    private const val LOG_PREFIX = "KotlinDelegationTrigger"
    private val LOG = BackendNextEditDiagnosticsLogger(Logger.getInstance(KotlinDelegationTrigger.Companion::class.java))
  }
}

/**
 * Throwing any of these, by simple name, marks a placeholder whatever the arguments.
 */
private val PLACEHOLDER_EXCEPTION_NAMES = setOf(
  "UnsupportedOperationException",
  "NotImplementedError",
  "NotImplementedException",
)

private val MESSAGE_BASED_PLACEHOLDER_EXCEPTION_NAMES = setOf(
  "RuntimeException",
  "IllegalStateException",
)

/**
 * Literal texts treated as default return values; matched against source text, so spelling
 * variants are listed separately.
 */
private val DEFAULT_CONSTANT_TEXTS = setOf(
  "null",
  "0",
  "0L",
  "0l",
  "0.0",
  "0.0f",
  "0.0F",
  "0f",
  "0F",
  "0u",
  "0U",
  "0uL",
  "0UL",
  "false",
)
