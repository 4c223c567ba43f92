package com.bea.wlw.filesystem.spi;

import com.bea.wlw.filesystem.IFile;

/**
 * Tells the character encoding of a file read in a given context; registered with
 * workshop.util.filesystem.FS, which asks it when opening a reader.
 */
public interface IEncoding
{
    /**
     * The name of the charset of f, or null when this provider does not know.
     */
    String getEncoding( IFile f, Context context );

    /**
     * Marker of the objects that readers are opened for (a CPL).
     */
    public interface Context
    {
    }
}
