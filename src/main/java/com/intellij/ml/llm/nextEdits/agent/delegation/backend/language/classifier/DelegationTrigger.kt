package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.intellij.psi.PsiFile

/**
 * Tells whether the caret in a file stands in a declaration whose body can be delegated.
 */
interface DelegationTrigger {
  /**
   * Returns null when the caret stands in no declaration that matches.
   */
  fun findTriggerMatch(psiFile: PsiFile, caretOffset: Int): DelegationTriggerMatch?
}
