/*
 * Holds the options for moving a file: the original file, fixed at construction, and the new file,
 * whose option starts out holding the original and is read back through getNewFile. The main
 * constructor assigns _origFile before calling createOptions, and createDefaultOptions builds both
 * FileOptions from that field. The copy constructor takes _origFile from the other instance after
 * the base class copy.
 */
package com.bea.compiler.refactoring;

import com.bea.compiler.options.DefaultOptions;
import com.bea.compiler.options.FileOption;
import com.bea.compiler.options.IOption;
import com.bea.wlw.filesystem.IFile;

import java.util.ArrayList;

public class MoveFileOptions extends DefaultOptions
{
  public MoveFileOptions(IFile origFile)
  {
    _origFile = origFile;
    createOptions();
  }
  
  public IFile getOriginalFile()
  {
    return _origFile;
  }
  
  public IFile getNewFile()
  {
    // Casts whatever value the NEW_FILE option holds, so a non-IFile value throws
    // ClassCastException.
    return (IFile) getOption(NEW_FILE).getValue();
  }
  
  @Override
  protected void createDefaultOptions(ArrayList<IOption> options)
  {
    options.add(new FileOption(ORIG_FILE, _origFile, true));
    options.add(new FileOption(NEW_FILE, _origFile));
  }

  @Override
  public String getFriendlyName(String name)
  {
    // Any name other than ORIG_FILE, NEW_FILE included, maps to "New File".
    if (name.equals(ORIG_FILE))
      return "Original File";
    return "New File";
  }
  
  public MoveFileOptions cloneOptions()
  {
    return new MoveFileOptions(this);
  }
  
  public String[] getRootKeys()
  {
    return ROOTS;
  }

  protected MoveFileOptions(MoveFileOptions original)
  {
    super(original);
    this._origFile = original._origFile;
  }
  
  public static final String ID = "refactor.move_file";
  /**
   * Keys are prefixed with ID, giving "refactor.move_file.orig_file" and
   * "refactor.move_file.new_file".
   */
  public static final String ORIG_FILE = ID + ".orig_file";
  public static final String NEW_FILE  = ID + ".new_file";
  public static final String[] ROOTS   = { ID };
  
  private final IFile _origFile;
}
