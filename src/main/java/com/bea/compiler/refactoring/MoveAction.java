/*
 * Describes a move-file refactoring of origFile, keyed by the MoveFileOptions ID and tied to no
 * language.
 */
package com.bea.compiler.refactoring;

import com.bea.wlw.filesystem.IFile;

public final class MoveAction extends RefactorAction
{
  public MoveAction(IFile origFile)
  {
    super(MoveFileOptions.ID, "Move File...", null, origFile);
  }
}
