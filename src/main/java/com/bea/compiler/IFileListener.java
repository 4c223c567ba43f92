package com.bea.compiler;

import java.util.Set;

/**
 * Implemented by clients who are interested in handling notifications
 * about the changing state of files in a CPL. Instances of this interface
 * may return a set of files which should be recompiled in light of a
 * changed file.
 *
 */
public interface IFileListener
{
    /**
     * Called when a listener is initialized, giving clients a way of
     * processing a pre-existing state of files.
     */
   public Set init(ICPL resolvedCPL);

    /**
     * Called each time any File is changed to be given a chance to dirty
     * other files as a result.
     */
   public Set notify(FileChange fc, Set fullClosureSet);
}
