/*
 * Provides the "file" scheme. load() creates one instance, registers it with FS for WlFile and
 * gives WlFile its _fs link. Files are built from paths with the "file:" prefix stripped and are
 * passed through an FSCache subclass whose entries and search keys compare files by path key.
 * Change notifications and cached stat data are forwarded to the static WlFileCache, and streams
 * open the underlying java.io.File directly.
 */
package workshop.util.filesystem.file;

import com.bea.wlw.filesystem.spi.CacheData;
import com.bea.wlw.filesystem.spi.ICacheNotifier;
import com.bea.wlw.filesystem.spi.ICacheSupport;
import com.bea.wlw.filesystem.spi.IFileSystem;
import com.bea.wlw.filesystem.spi.InternalFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

import workshop.util.filesystem.FS;
import workshop.util.filesystem.FSCache;

public class WlFileSystem
implements IFileSystem, ICacheSupport, ICacheNotifier.ICache
{
    public static void load()
    {
        WlFileSystem wlfs = new WlFileSystem();
        FS.register( new Class[] { WlFile.class }, "file", wlfs );
        // WlFile needs this link for toString() and getCanonicalIFile().
        WlFile._fs = wlfs;
    }

    WlFileCache _fsCache;
    WlCache _fCache;

    public WlFileSystem()
    {
        _fsCache = new WlFileCache();
        _fCache = new WlCache();
    }

    public String getRatio() { return _fCache.getRatio(); }

    public InternalFile construct( String filePath )
    {
        assert(filePath.startsWith( "file:" ));
        // Strips the five-character "file:" prefix, so "file:/tmp/a" becomes "/tmp/a".
        return constructNoScheme( filePath.substring( getPrefixLength() ) );
    }

    public InternalFile constructNoScheme( String internalPath )
    {
        InternalFile ret = new WlFile( internalPath );
        return _fCache.canonicalize( ret );
    }

    public InternalFile constructRelative( InternalFile root, String relPath )
    {
        InternalFile ret = new WlFile( (WlFile)root, relPath );
        return _fCache.canonicalize( ret );
    }

    public InternalFile getCached( InternalFile root, String relPath )
    {
        // The lookup string joins root.toString(), which includes the "file:" prefix, with "/" and
        // the relative path.
        return _fCache.get( root.toString() + "/" + relPath );
    }

    public InternalFile getCached( String filePath )
    {
        return _fCache.get( filePath );
    }

    public Comparable getKey( String filePath )
    {
        assert(filePath.startsWith( "file:" ));
        return getKeyNoScheme( filePath.substring( getPrefixLength() ) );
    }

    public Comparable getKeyNoScheme( String internalPath )
    {
        // Builds a throwaway WlFile only to obtain the same key a constructed file would have.
        return new WlFile( internalPath ).getKey();
    }

    /**
     * Normalizes separators through java.io.File and lowercases on a case-insensitive platform;
     * for example, "C:/Dir" on Windows becomes "file:c:\dir".
     */
    String normalize( String path )
    {
        path = new File( path ).getPath();
        if ( !FS.isPlatformCaseSensitive() )
            path = path.toLowerCase();
        return getPrefix() + path;
    }

    public String getInternalPath( URI uri )
    {
        String path = uri.getPath();
        // Converts URI slashes to the platform separator; a URI without a path gives null.
        if ( path != null && File.separatorChar != '/' )
        {
            return path.replace( '/', File.separatorChar );
        }
        return path;
    }

    public String getScheme()
    {
        return "file";
    }

    public String getPrefix()
    {
        return "file:";
    }

    public int getPrefixLength()
    {
        // The length of "file:".
        return 5;
    }

    public void synchronize( InternalFile f, List l, boolean recurse )
    {
        WlFileCache.synchronize( f, l, recurse );
    }

    public CacheData getData( String key )
    {
        return WlFileCache.get( key );
    }

    public void fileChanged( Comparable key )
    {
        WlFileCache.fileChanged( key, false );
    }

    public void fileChanged( Comparable key, boolean recurse )
    {
        WlFileCache.fileChanged( key, recurse );
    }

    public InputStream getInputStream( InternalFile f )
    throws FileNotFoundException
    {
        return new FileInputStream( f.getFile() );
    }

    public OutputStream getOutputStream( InternalFile f )
    throws FileNotFoundException
    {
        return new FileOutputStream( f.getFile() );
    }

    private static class WlCache
    extends FSCache
    {
        WlCache()
        {
            super( 300001 );
            registerSet( WlEntry.class, _setKeys );
        }

        protected CacheEntry createCacheEntry( InternalFile f )
        {
            return new WlEntry( f );
        }

        protected SearchKey createSearchKey( InternalFile f )
        {
            // A search key carries only the path string, so the cache can be queried by key
            // without building a WlFile. Keys must be Strings for the cast to succeed.
            return new WlSearch( (String) (((WlFile)f).getKey()) );
        }

        protected SearchKey createSearchKey( Object key )
        {
            return new WlSearch( (String) key );
        }

        private static class WlEntry
        extends CacheEntry
        {
            WlEntry( InternalFile f )
            {
                super( f );
            }

            /**
             * Two entries match only while both still return their files and the files' keys are
             * equal. Any other object is assumed to be a WlSearch and is compared from its side.
             */
            public boolean equals( Object o )
            {
                if ( o instanceof WlEntry )
                {
                    WlFile f1 = (WlFile) this.get();
                    WlFile f2 = (WlFile) ((WlEntry)o).get();
                    return f1 != null && f2 != null && f1.getKey().equals( f2.getKey() );
                }
                else
                {
                    return ((WlSearch)o).equals( this );
                }
            }
        }

        private static class WlSearch
        extends SearchKey
        {
            WlSearch( String p )
            {
                super( p );
            }

            /**
             * Assumes the other side is a WlEntry; an entry whose file is gone never matches.
             */
            public boolean equals( Object o )
            {
                WlEntry we = (WlEntry) o;
                WlFile f = (WlFile) we.get();
                return f != null && key.equals( f.getKey() );
            }
        }
    }
}
