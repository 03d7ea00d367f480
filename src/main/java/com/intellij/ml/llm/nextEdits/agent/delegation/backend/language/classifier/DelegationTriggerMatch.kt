package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.intellij.openapi.util.TextRange

/**
 * A declaration found around the caret: where the caret is, the signature range and text that a
 * delegated edit replaces, and what the body holds.
 */
data class DelegationTriggerMatch(
  val location: DelegationTriggerLocation,
  val replacementRange: TextRange,
  val signaturePrefix: String,
  val bodyIsEmpty: Boolean,
  val bodyLineBreaks: Int,
) {
  companion object {
    /**
     * Counts '\n' only, so "\r\n" counts once. The range must lie within text.
     */
    fun countLineBreaks(text: CharSequence, range: TextRange): Int {
      return range.subSequence(text).count { it == '\n' }
    }
  }
}
