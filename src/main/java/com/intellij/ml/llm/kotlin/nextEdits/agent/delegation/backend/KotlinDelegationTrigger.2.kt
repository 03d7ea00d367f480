package com.intellij.ml.llm.kotlin.nextEdits.agent.delegation.backend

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
 * Literal source spellings: each suffix and case variant of zero is its own entry, so "0L" and
 * "0l" are both listed.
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
