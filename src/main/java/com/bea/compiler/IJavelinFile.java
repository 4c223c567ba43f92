package com.bea.compiler;

import com.bea.wlw.filesystem.IFile;

import java.util.Set;

/**
 * Common view of a CPL file, whether source, binary, archive or generated.
 */
public interface IJavelinFile
{
   public ICPL getCPL();

   /**
    * Get the ILanguage associated with this <code>ISourceFile</code>
    * @return the associated <code>ILanguage</code>
    */
   public ILanguage getLanguage();

   /**
    * The associated IFile object for this ISourceFile.
    * @return the IFile object, if any. May be null.
    */
   public IFile getIFile();

   /**
    * Get the canonical name of this <code>ISourceFile</code>. This should match
    * the name of the <code>IFile</code> parameter used to construct this
    * <code>ISourceFile</code>, if any.
    * @return the canonical filename
    */
   public String getName();

   public boolean isGenerated();
   public ISourceFile getCreator();
   public boolean isSource();
   public boolean isBinary();
   public boolean isArchive();
   public boolean isDeleted();

   /**
    * changeSet is untyped; per its comment it holds ISourceFile elements.
    */
   public void delete(Set /* <ISourceFile> */ changeSet);
   
}
