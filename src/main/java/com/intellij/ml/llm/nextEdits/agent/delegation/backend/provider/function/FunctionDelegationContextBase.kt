package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function

import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.psi.PsiElement
import com.intellij.psi.util.parents
import com.intellij.refactoring.suggested.SuggestedRefactoringSupport

/**
 * Finds the declaration around the caret that a function delegation works on.
 */
abstract class FunctionDelegationContextBase {
  abstract fun findEnclosingDeclaration(
    request: BackendNextEditRequest,
    support: SuggestedRefactoringSupport,
    caretOffset: Int,
  ): PsiElement?

  /**
   * Returns the element at the caret, or the nearest of its parents, that [support] takes as an
   * anchor, or `null` when there is none.
   */
  protected fun findEnclosingAnchorDeclaration(
    request: BackendNextEditRequest,
    support: SuggestedRefactoringSupport,
    caretOffset: Int,
  ): PsiElement? {
    // findElementAt gives null for an offset outside the file, and then no declaration is found.
    val element = request.psiFile.findElementAt(caretOffset) ?: return null
    // parents(true) starts at the element itself, so the innermost anchor wins over any that
    // encloses it.
    return element.parents(true).firstOrNull { support.isAnchor(it) }
  }
}
