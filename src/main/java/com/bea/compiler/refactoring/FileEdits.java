/*
 * Records the planned changes to one file in a refactoring: the file, whether it is edited,
 * created, deleted or copied, the AST the edits came from, and an ordered list of edit records
 * that grows through addEdit. copyFrom sets the file that getOriginalFile returns; until it is
 * called, that value is null.
 */
package com.bea.compiler.refactoring;

import com.bea.compiler.IAst;
import com.bea.compiler.client.StructureHelper;
import com.bea.wlw.filesystem.IFile;

import java.util.ArrayList;
import java.util.List;

public class FileEdits
{
  public enum FileType
  {
    EDIT,
    CREATE,
    DELETE,
    COPY
  }
  
  
  public FileEdits(IFile file, FileType type, IAst sourceAst)
  {
    _type = type;
    _file = file;
    _edits = new ArrayList<StructureHelper.EditInfo>();
    _sourceAst = sourceAst;
  }
  
  public IFile getFile()
  {
    return _file;
  }
  
  public FileType getFileType()
  {
    return _type;
  }
  
  public void copyFrom(IFile origFile)
  {
    _origFile = origFile;
  }
  
  public IFile getOriginalFile()
  {
    return _origFile;
  }
  
  public void addEdit(StructureHelper.EditInfo info)
  {
    _edits.add(info);
  }
  
  /**
   * Returns the live list rather than a copy, so edits added later appear in any iteration started
   * afterward.
   */
  public Iterable<StructureHelper.EditInfo> getEdits()
  {
    return _edits;
  }
  
  public IAst getSourceAst()
  {
    return _sourceAst;
  }
  
  
  private final FileType _type;
  private final IFile _file;
  private final List<StructureHelper.EditInfo> _edits;
  private final IAst _sourceAst;
  private IFile _origFile;
}
