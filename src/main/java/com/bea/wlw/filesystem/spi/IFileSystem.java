package com.bea.wlw.filesystem.spi;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;

/**
 * A file system registered with workshop.util.filesystem.FS under a scheme. A file path is
 * "scheme:internalPath".
 */
public interface IFileSystem
{
    String getScheme();

    /**
     * Length of "scheme:".
     */
    int getPrefixLength();

    InternalFile construct( String filePath );

    InternalFile constructNoScheme( String internalPath );

    InternalFile constructRelative( InternalFile root, String relPath );

    InternalFile getCached( InternalFile root, String relPath );

    InternalFile getCached( String internalPath );

    String getInternalPath( URI uri );

    InputStream getInputStream( InternalFile f )
    throws FileNotFoundException;
}
