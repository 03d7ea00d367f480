// Stand-in for the IntelliJ platform interface of the same name, which kotlin-compiler lacks and
// no registry here serves: only the member that this project calls.
package com.intellij.refactoring.suggested

import com.intellij.psi.PsiElement

/**
 * Only isAnchor here; the platform interface declares more members.
 */
interface SuggestedRefactoringSupport {
  fun isAnchor(psiElement: PsiElement): Boolean
}
