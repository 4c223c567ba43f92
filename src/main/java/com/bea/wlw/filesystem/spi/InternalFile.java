package com.bea.wlw.filesystem.spi;

import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.IFileFilter;

import java.io.IOException;

/**
 * The view of an IFile that the file systems and their caches work with.
 */
public interface InternalFile
extends IFile
{
    /**
     * The cache key of the file; files of one file system with equal keys are the same file.
     */
    Comparable getKey();

    /**
     * Like compareTo, but a tie is broken case-sensitively.
     */
    int compareToExact( Object o );

    String getRawPath();

    boolean isDirectoryExact();

    boolean isFile();

    boolean canRead();

    boolean canWrite();

    boolean setWrite( boolean b );

    boolean createNewFile()
    throws IOException;

    boolean mkdir()
    throws IOException;

    long length();

    String[] list();

    String[] listAll();

    IFile[] listAllIFiles();

    IFile[] listAllIFiles( IFileFilter filter, IFileFilter filterDir );
}
