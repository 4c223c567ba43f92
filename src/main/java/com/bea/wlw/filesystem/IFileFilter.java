package com.bea.wlw.filesystem;

/**
 * Selects IFiles, like java.io.FileFilter.
 */
public interface IFileFilter
{
    boolean accept( IFile f );
}
