/*
 * Describes one included region: the file and relative path it came from, its tokens and line
 * info, its start and end offsets, a diagnostic message id, and the enclosing include when nested.
 */
package com.bea.languages;

import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITokenStream;
import com.bea.wlw.filesystem.IFile;

public interface IIncludeInfo
{
  IFile getFile();
  
  String getRelativePath();
  
  ITokenStream getTokenStream();
  
  ILineInfo getLineInfo();
  
  int getIncludeStartingOffset();
  
  int getIncludeEndingOffset();
  
  String getDiagnosticMsgID();

  IIncludeInfo getParentInclude();
}
