package com.bea.wlw.filesystem;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import workshop.util.filesystem.FS;

/**
 * Helpers for jar files.
 */
public final class JarUtil
{
    private JarUtil()
    {
    }

    /**
     * The jars named in the Class-Path of the manifest of jar, resolved beside it, in their
     * order; entries that do not exist are kept. Only the manifest of jar itself is read, not
     * those of the jars it names. Empty (never null) when jar is not a jar file of its own, cannot
     * be read, or names none.
     */
    public static List<IFile> getManifestJars( IFile jar )
    {
        List<IFile> jars = new ArrayList<IFile>();
        if ( jar == null || jar.getFile() == null || !jar.getFile().isFile() )
            return jars;

        String classPath;
        JarFile jf = null;
        try
        {
            jf = new JarFile( jar.getFile() );
            Manifest mf = jf.getManifest();
            classPath = mf == null ? null : mf.getMainAttributes().getValue( Attributes.Name.CLASS_PATH );
        }
        catch ( IOException e )
        {
            return jars;
        }
        finally
        {
            try { if ( jf != null ) jf.close(); } catch ( IOException e ) { }
        }
        if ( classPath == null )
            return jars;

        // The entries are relative URLs, such as "lib/a%20b.jar", against the jar's directory.
        File dir = jar.getFile().getAbsoluteFile().getParentFile();
        URI base = dir.toURI();
        for ( StringTokenizer st = new StringTokenizer( classPath ); st.hasMoreTokens(); )
        {
            String entry = st.nextToken();
            URI uri;
            try
            {
                uri = base.resolve( new URI( entry ) );
            }
            catch ( URISyntaxException e )
            {
                // Not a valid URL (a backslash, say): taken as a file name.
                uri = new File( dir, entry ).toURI();
            }
            if ( !"file".equals( uri.getScheme() ) )
                continue;
            jars.add( FS.getIFile( uri ) );
        }
        return jars;
    }
}
