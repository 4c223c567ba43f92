/*
 * Holds one file change as an immutable pair of a kind code and the affected file; the constructor
 * does not check the code against the three constants below.
 */
package com.bea.compiler;

import com.bea.wlw.filesystem.IFile;

/**
 * This class represents an individual change.
 *
 */
public class FileChange
{
  public final static int FILE_CHANGE_ADDITION     = 0;
  public final static int FILE_CHANGE_REMOVAL      = 1;
  public final static int FILE_CHANGE_MODIFICATION = 2;

  private final int _type;
  private final IFile _file;

  public FileChange (int type, IFile file)
  {
    _type = type;
    _file = file;
  }

  public int getType ()
  {
    return _type;
  }

  public IFile getFile ()
  {
    return _file;
  }

  @Override
  public String toString ()
  {
    // The kind prints as its raw number, not a constant name.
    return "file: " + _file.getDisplayPath() + "\ntype: " + _type;
  }
}
