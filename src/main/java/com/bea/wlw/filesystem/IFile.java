package com.bea.wlw.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;

/**
 * A file of one of the registered file systems: a plain file or directory, an archive seen as its
 * root, or an entry inside an archive. Instances are handed out by workshop.util.filesystem.FS and
 * compare and hash by value. toString() gives the full path with its scheme, e.g. "file:/a/b" or
 * "jar:file:/x.jar!/p/C.class", which FS.getIFile(String) accepts back.
 */
public interface IFile
extends Comparable, Serializable
{
    /**
     * The last name of the path, with its extension.
     */
    String getName();

    /**
     * The extension of the name, with or without the dot; "" when there is none.
     */
    String getNameExtension( boolean withDot );

    /**
     * The path as shown to the user.
     */
    String getDisplayPath();

    IFile getCanonicalIFile();

    URI getURI();

    /**
     * The direct children, or null when this is not a container.
     */
    IFile[] listIFiles();

    IFile[] listIFiles( IFileFilter filter );

    /**
     * Null at the top of the file system.
     */
    IFile getParentIFile();

    boolean exists();

    /**
     * Like exists(), but the case of the name must match too.
     */
    boolean existsExact();

    boolean isDirectory();

    boolean isFileExact();

    /**
     * True for the root of an archive.
     */
    boolean isArchive();

    /**
     * True for an entry inside an archive.
     */
    boolean isInArchive();

    /**
     * The java.io.File behind this file; null for archive entries.
     */
    File getFile();

    boolean delete()
    throws IOException;

    long lastModified();
}
