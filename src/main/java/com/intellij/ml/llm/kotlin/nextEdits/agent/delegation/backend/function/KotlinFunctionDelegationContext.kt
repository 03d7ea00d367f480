/*
 * Supplies the Kotlin function delegation context, overriding only how the declaration enclosing
 * the caret offset is found.
 */
package com.intellij.ml.llm.kotlin.nextEdits.agent.delegation.backend.function

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function.FunctionDelegationContextBase
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.psi.PsiElement
import com.intellij.refactoring.suggested.SuggestedRefactoringSupport

internal class KotlinFunctionDelegationContext : FunctionDelegationContextBase() {
  /**
   * Forwards all three arguments unchanged to findEnclosingAnchorDeclaration and returns its
   * result, null included.
   */
  override fun findEnclosingDeclaration(
    request: BackendNextEditRequest,
    support: SuggestedRefactoringSupport,
    caretOffset: Int,
  ): PsiElement? = findEnclosingAnchorDeclaration(request, support, caretOffset)
}
