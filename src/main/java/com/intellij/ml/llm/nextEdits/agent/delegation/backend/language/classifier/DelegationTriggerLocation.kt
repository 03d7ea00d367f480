package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

/**
 * The part of the declaration that the caret stands in.
 */
enum class DelegationTriggerLocation {
  /**
   * The caret among the parameters, as in `fun f(|a: Int)`.
   */
  FUNCTION_SIGNATURE,
  FUNCTION_BODY,
}
