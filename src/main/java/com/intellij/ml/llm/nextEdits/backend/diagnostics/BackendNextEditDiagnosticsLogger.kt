package com.intellij.ml.llm.nextEdits.backend.diagnostics

import com.intellij.openapi.diagnostic.Logger

/**
 * Writes the backend's diagnostic messages to the given logger.
 */
class BackendNextEditDiagnosticsLogger(private val logger: Logger) {
  fun debug(message: String) {
    // Logger.debug drops the message unless debug output is enabled for this logger.
    logger.debug(message)
  }
}
