package workshop.util.filesystem;

import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.ICacheNotifier;
import com.bea.wlw.filesystem.spi.IEncoding;
import com.bea.wlw.filesystem.spi.IFileSystem;
import com.bea.wlw.filesystem.spi.ITypedFileSystem;
import com.bea.wlw.filesystem.spi.InternalFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import workshop.util.filesystem.file.WlFileSystem;
import workshop.util.filesystem.zip.ArFileSystem;

/**
 * Static entry point of the file systems. A file path is "scheme:internalPath", e.g. "file:/a/b"
 * or "jar:file:/x.jar!/p/C.class". Every file handed out whose name extension belongs to a typed
 * file system (zip, jar, war, ear) is handed out as the root of that file system over it, so an
 * archive is always seen as its archive root. The file systems are loaded by initialize(), which
 * every entry point calls first.
 */
public final class FS
{
    /**
     * When set, UsageNotifier starts no thread, and archive caches are never dropped.
     */
    public static final boolean JSP_HACK_ENABLED = false;

    /**
     * Ends the scheme of a file path.
     */
    public static final char schemeDelimiterChar = ':';

    /**
     * Options of getReader. oContext is the object the file is read for; the registered
     * IEncoding providers are asked with it when it is an IEncoding.Context.
     */
    public static class ReaderOptions
    {
        public Object oContext;
    }

    /** scheme to file system */
    private static final Map s_mSchemes = new ConcurrentHashMap();
    /** implementation class to file system */
    private static final Map s_mClasses = new ConcurrentHashMap();
    /** lower-case name extension to typed file system */
    private static final Map s_mTyped = new ConcurrentHashMap();
    private static final List s_lEncodings = new CopyOnWriteArrayList();

    private static volatile boolean s_initialized = false;
    private static boolean s_loading = false;
    private static Boolean s_caseSensitive;

    private FS()
    {
    }

    /**
     * Loads the file systems, once: "file", then the archives.
     */
    public static synchronized void initialize()
    {
        // s_loading stops a call made while loading from loading again.
        if ( s_initialized || s_loading )
            return;
        s_loading = true;
        try
        {
            WlFileSystem.load();
            ArFileSystem.load();
            s_initialized = true;
        }
        finally
        {
            s_loading = false;
        }
    }

    private static void ensureInitialized()
    {
        if ( !s_initialized )
            initialize();
    }

    /**
     * Registers fs under scheme and as the file system of the files of the given classes.
     */
    public static void register( Class[] impls, String scheme, IFileSystem fs )
    {
        s_mSchemes.put( scheme, fs );
        for ( int i = 0; i < impls.length; i++ )
            s_mClasses.put( impls[i], fs );
    }

    /**
     * Registers fs for the files with the name extension ext.
     */
    public static void register( String ext, ITypedFileSystem fs )
    {
        s_mTyped.put( ext.toLowerCase(), fs );
    }

    /**
     * Registers a provider that getReader asks for the encoding of a file.
     */
    public static void register( IEncoding encoding )
    {
        s_lEncodings.add( encoding );
    }

    private static IFileSystem fsForScheme( String scheme )
    {
        IFileSystem fs = scheme == null ? null : (IFileSystem) s_mSchemes.get( scheme );
        if ( fs == null )
            throw new IllegalArgumentException( "No file system for scheme " + scheme );
        return fs;
    }

    private static IFileSystem fsFor( IFile f )
    {
        for ( Class c = f.getClass(); c != null; c = c.getSuperclass() )
        {
            IFileSystem fs = (IFileSystem) s_mClasses.get( c );
            if ( fs != null )
                return fs;
        }
        throw new IllegalArgumentException( "No file system for " + f.getClass().getName() );
    }

    /**
     * Hands out f, or the archive root over f when its extension names a typed file system and f
     * is not already a root.
     */
    private static IFile wrap( InternalFile f )
    {
        if ( f == null )
            return null;
        String ext = f.getNameExtension( false );
        if ( ext.length() == 0 )
            return f;
        ITypedFileSystem tfs = (ITypedFileSystem) s_mTyped.get( ext.toLowerCase() );
        if ( tfs == null )
            return f;
        IFileSystem fs = fsFor( f );
        if ( fs instanceof ITypedFileSystem && ((ITypedFileSystem) fs).getArchiveRoot( f ) == f )
            return f;
        return tfs.constructTyped( ext, f );
    }

    /**
     * The file of a full path such as "file:/a/b" or "jar:file:/x.jar!/p/C.class". A string
     * without a registered scheme is taken as a path of the "file" scheme.
     */
    public static IFile getIFile( String path )
    {
        ensureInitialized();
        int iScheme = path.indexOf( schemeDelimiterChar );
        // A one-letter scheme is a drive letter, as in "C:\a".
        if ( iScheme > 1 )
        {
            IFileSystem fs = (IFileSystem) s_mSchemes.get( path.substring( 0, iScheme ) );
            if ( fs != null )
                return wrap( fs.construct( path ) );
        }
        return getIFile( "file", path );
    }

    /**
     * The file of the internal path of the file system of the scheme.
     */
    public static IFile getIFile( String scheme, String internalPath )
    {
        ensureInitialized();
        IFileSystem fs = fsForScheme( scheme );
        InternalFile f = fs.getCached( internalPath );
        if ( f == null )
            f = fs.constructNoScheme( internalPath );
        return wrap( f );
    }

    /**
     * The file of f, made absolute and without "." and ".." names.
     */
    public static IFile getIFile( File f )
    {
        ensureInitialized();
        File fAbs = new File( f.getAbsoluteFile().toURI().normalize() );
        return getIFile( "file", fAbs.getPath() );
    }

    public static IFile getIFile( URI uri )
    {
        ensureInitialized();
        uri = uri.normalize();
        return getIFile( uri.getScheme(), fsForScheme( uri.getScheme() ).getInternalPath( uri ) );
    }

    /**
     * The file at relPath ('/' separated) below root; root itself for an empty path.
     */
    public static IFile getIFile( IFile root, String relPath )
    {
        ensureInitialized();
        if ( relPath == null || relPath.length() == 0 )
            return root;
        InternalFile r = (InternalFile) wrap( (InternalFile) root );
        IFileSystem fs = fsFor( r );
        InternalFile f = fs.getCached( r, relPath );
        if ( f == null )
            f = fs.constructRelative( r, relPath );
        return wrap( f );
    }

    /**
     * The root of the archive f lies in (f itself for a root); null for files outside archives.
     */
    public static IFile getArchiveRoot( IFile f )
    {
        ensureInitialized();
        IFileSystem fs = fsFor( f );
        if ( fs instanceof ITypedFileSystem )
            return ((ITypedFileSystem) fs).getArchiveRoot( (InternalFile) f );
        return null;
    }

    /**
     * The file path, "scheme:internalPath", of uri.
     */
    public static String filePathFromURI( URI uri )
    {
        ensureInitialized();
        return uri.getScheme() + schemeDelimiterChar + fsForScheme( uri.getScheme() ).getInternalPath( uri );
    }

    /**
     * The content of f; the caller closes it.
     */
    public static InputStream getInputStream( IFile f )
    throws FileNotFoundException
    {
        ensureInitialized();
        InputStream is = fsFor( f ).getInputStream( (InternalFile) f );
        if ( is == null )
            throw new FileNotFoundException( f.getDisplayPath() );
        return is;
    }

    /**
     * A reader of the content of f, in the encoding that the first registered IEncoding provider
     * names for f and the context of options, else in the platform's default encoding. Never null.
     */
    public static Reader getReader( IFile f, ReaderOptions options )
    throws IOException
    {
        ensureInitialized();
        String encoding = null;
        Object context = options == null ? null : options.oContext;
        if ( context instanceof IEncoding.Context )
        {
            for ( int i = 0; i < s_lEncodings.size() && encoding == null; i++ )
                encoding = ((IEncoding) s_lEncodings.get( i )).getEncoding( f, (IEncoding.Context) context );
        }
        InputStream is = getInputStream( f );
        if ( encoding == null )
            return new InputStreamReader( is );
        try
        {
            return new InputStreamReader( is, encoding );
        }
        catch ( IOException e )
        {
            is.close();
            throw e;
        }
    }

    /**
     * True when file names differing only in case are different files.
     */
    public static boolean isPlatformCaseSensitive()
    {
        if ( s_caseSensitive == null )
            s_caseSensitive = Boolean.valueOf( !new File( "A" ).equals( new File( "a" ) ) );
        return s_caseSensitive.booleanValue();
    }

    /**
     * Brings the cache of the file system of f up to date, adding the events found to l.
     */
    public static void synchronize( InternalFile f, List l, boolean recurse )
    {
        ensureInitialized();
        IFileSystem fs = fsFor( f );
        if ( fs instanceof ICacheNotifier.ICache )
            ((ICacheNotifier.ICache) fs).synchronize( f, l, recurse );
    }
}
