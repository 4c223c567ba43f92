package com.bea.wlw.filesystem.spi;

/**
 * A file system over the files of another one, chosen by their name extension (archives).
 */
public interface ITypedFileSystem
extends IFileSystem
{
    /**
     * The file root, of extension scheme, seen as the root of this file system.
     */
    InternalFile constructTyped( String scheme, InternalFile root );

    InternalFile getArchiveRoot( InternalFile f );
}
