package com.intellij.ml.llm.nextEdits.backend.provider.request

import com.intellij.psi.PsiFile

/**
 * A request for a next edit in [psiFile].
 */
class BackendNextEditRequest(val psiFile: PsiFile)
