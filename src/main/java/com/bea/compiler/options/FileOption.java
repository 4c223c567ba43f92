package com.bea.compiler.options;

import com.bea.wlw.filesystem.IFile;

/**
 * An option whose value is an IFile.
 */
public class FileOption extends Option
{
   public FileOption(String key, IFile value)
   {
      this(key, value, false);
   }

   public FileOption(String key, IFile value, boolean readOnly)
   {
      super(key, value, readOnly, IFile.class);
   }
}
