package com.bea.compiler;

import com.bea.wlw.filesystem.IFile;

/**
 * Interface to FileChange instances for a single
 * ICPL.
 *
 */
public interface IClientContext
{
   /**
    * Add listener to the FileChanges for an IFile that belongs
    * to this IClientContext's CPL.
    */
   public void addFileListener(IFile file);

   /**
    * Remove listener to the FileChanges for an IFile that belongs
    * to this IClientContext's CPL.
    */
   public void removeFileListener(IFile file);

   /**
    * Notifies listeners after batching changes up.
    */
   public void synchronizeFileListeners();

   /**
    * Allows clients to respond to any exceptions encountered during events.
    */
   public void exceptionEncountered( Throwable e, IFile file );

}
