/*
 * Adapts a java.io.File to the InternalFile interface of the "file" scheme, using the plain path
 * string as its key. Comparison and equality follow java.io.File ordering; the "Exact" variants
 * add a case-sensitive check on the path string or on the on-disk name. Listing builds each child
 * path and resolves it through FS.getIFile, and listAllIFiles walks a whole subtree with an
 * explicit stack. The static _fs must be set by WlFileSystem.load() before toString() or
 * getCanonicalIFile() is used.
 */
package workshop.util.filesystem.file;

import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.IFileFilter;
import com.bea.wlw.filesystem.spi.InternalFile;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.CharBuffer;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Stack;

import workshop.util.filesystem.FS;

public class WlFile
implements InternalFile
{
    /**
     * Set by WlFileSystem.load(); supplies the scheme prefix and the cache through which canonical
     * files are constructed.
     */
    static WlFileSystem _fs;
    private final File _file;
    /**
     * The name is held weakly so it can be dropped under memory pressure; getName() rebuilds it
     * from the File when that happens.
     */
    private transient WeakReference _name;

    /**
     * Orders keys by their path string. A key of another type is ordered by class name, so mixed
     * comparisons stay consistent.
     */
    static class WlFileKey
    implements Comparable
    {
        String _p;

        WlFileKey( String p )
        {
            _p = p;
        }

        public int compareTo( Object o )
        {
            if ( !(o instanceof WlFileKey) )
            {
                return getClass().getName().compareTo( o.getClass().getName() );
            }
            return _p.compareTo( ((WlFileKey)o)._p );
        }
    }

    /**
     * Applies only on platforms whose separator is a backslash. It returns true for a path that
     * starts with two slashes of either kind and has no further separator, such as "\\srv" but not
     * "\\srv\share".
     */
    private static boolean isUNCRoot( String path )
    {
        if ( java.io.File.separatorChar == '\\' )
        {
            if ( path.length() > 1 && ( path.charAt(0) == '\\' || path.charAt(0) == '/' ) )
                if ( path.charAt(1) == '\\' || path.charAt(1) == '/' )
                    return path.replace( '/', '\\').indexOf("\\",2) == -1;
        }
        return false;
    }

    WlFile( String path )
    {
        _file = new File( path );
    }

    WlFile( WlFile parent, String relpath )
    {
        _file = new File( parent._file, relpath );
    }

    /**
     * The key is the path as given, not the canonical one, so "a/../b" and "b" get different keys.
     */
    public Comparable getKey()
    {
        return getPath();
    }

    public String getName()
    {
        String retVal = null;
        if ( _name != null ) retVal = (String)_name.get();
        if ( retVal == null )
        {
            retVal = _file.getName();
            _name = new WeakReference( retVal );
        }
        return retVal;
    }

    /**
     * Takes the text after the last dot: "a.tar.gz" gives ".gz" or "gz", and a name with no dot
     * gives "".
     */
    public String getNameExtension( boolean withDot )
    {
        String ext = "";
        String name = getName();
        int iDot = name.lastIndexOf(".");
        if (iDot != -1)
            ext = name.substring(withDot ? iDot : ++iDot);
        return ext;
    }

    public String getDisplayPath()
    {
        String sPath = getPath();
        // A directory gets a trailing separator unless it already ends in one, so "/tmp" becomes
        // "/tmp/". listAll() relies on this to cut child paths.
        if ( sPath.charAt( sPath.length() - 1 ) != File.separatorChar && isDirectory() )
        {
            sPath = sPath.concat( File.separator );
        }
        return sPath;
    }

    public String getRawPath()
    {
        return getPath();
    }

    public String getCanonicalPath()
    {
        // Canonical resolution can fail on an I/O error, so it is tried five times with a 1 ms
        // pause before falling back to the unresolved path.
        for ( int i = 0; i < 5; i++ )
        {
            try
            {
                return _file.getCanonicalPath();
            }
            catch ( IOException e )
            {
                try { Thread.sleep( 1 ); } catch ( InterruptedException e1 ) {}
            }
        }
        return getPath();
    }

    public IFile getCanonicalIFile()
    {
        return _fs.constructNoScheme( getCanonicalPath() );
    }

    public String getPath()
    {
        return _file.getPath();
    }

    public URI getURI()
    {
        return _file.toURI();
    }

    /**
     * java.io.File ordering follows the platform's case rules; an object of any other type is
     * ordered by class name.
     */
    public int compareTo( Object o )
    {
        if ( this == o ) return 0;

        if ( o instanceof File )
        {
            return _file.compareTo( (File) o );
        }
        else if ( o instanceof WlFile )
        {
            return _file.compareTo( ((WlFile)o)._file );
        }
        return getClass().getName().compareTo( o.getClass().getName() );
    }

    public int compareToExact( Object o )
    {
        if ( this == o ) return 0;

        int comp = compareTo( o );

        // A tie from compareTo is broken by a case-sensitive path comparison. On a
        // case-insensitive platform, "Foo" and "foo" therefore differ here but not in compareTo.
        if ( comp == 0 )
        {
            if ( o instanceof File )
            {
                comp = getPath().compareTo( ((File)o).getPath() );
            }
            else
            {
                assert o instanceof WlFile : "Wrong type for file: "+o.getClass();
                comp = getPath().compareTo( ((WlFile)o).getPath() );
            }
        }
        return comp;
    }

    public boolean equals( Object o )
    {
        if ( this == o ) return true;

        if ( o == null ) return false;
        else if ( o instanceof WlFile )
        {
            return _file.equals( ((WlFile)o)._file );
        }
        return getClass().getName().equals( o.getClass().getName() );
    }

    public boolean equalsExact( Object o )
    {
        if ( this == o ) return true;

        if ( equals( o ) )
        {
            assert(o instanceof WlFile);
            // Files that are equal but whose path strings differ in case are not exact matches.
            return getPath().equals( ((WlFile)o).getPath() );
        }
        return false;
    }

    public String[] list()
    {
        // A checked exception triggers a retry, up to five attempts 50 ms apart, after which the
        // method returns null. A runtime exception propagates at once.
        for ( int i = 0; i < 5; i++ )
        {
            try
            {
                return _file.list();
            }
            catch (Exception e)
            {
                if (e instanceof RuntimeException) throw (RuntimeException)e;
                try { Thread.sleep( 50 ); } catch ( InterruptedException e1 ) {}
            }
        }
        return null;
    }

    public IFile[] listIFiles()
    {
        return listIFiles( null );
    }

    public IFile[] listIFiles( IFileFilter filter )
    {
        String[] paths = list();

        if ( null == paths ) return null;

        // Build each child path by appending its name to the shared parent prefix
        String sPath = getPath();
        CharBuffer cb = CharBuffer.allocate( 2048 );

        cb.rewind();
        cb.put( sPath );
        if ( !sPath.endsWith( File.separator ) )
        {
            cb.put( File.separatorChar );
        }
        // The mark sits just past the parent prefix, so each child name overwrites the previous
        // one. For example, "/a" with children "x" and "y" yields "/a/x" and then "/a/y"; a parent
        // that already ends in a separator gets none added.
        cb.mark();
        ArrayList files = new ArrayList(paths.length);
        for(int i = 0; i < paths.length; ++i)
        {
            cb.reset();
            cb.put( paths[i] );
            String sChildPath = new String( cb.array(), 0, cb.position() );
            // Each child is resolved through FS.getIFile under the "file" scheme before the filter
            // sees it; a null filter keeps every child.
            InternalFile file = (InternalFile) FS.getIFile( "file", sChildPath );
            if ( filter == null || filter.accept( file ) )
                files.add(file);
        }

        return (IFile[])(InternalFile[])files.toArray( new InternalFile[files.size()] );
    }

    public String[] listAll()
    {
        IFile[] rgf = listAllIFiles();
        if ( rgf == null ) return null;
        // Each child's display path starts with this directory's display path, so cutting that
        // length leaves the relative path: "/a/" and "/a/b/c" give "b/c".
        int iPathLen = getDisplayPath().length();
        String[] rgsPaths = new String[rgf.length];
        for ( int i = 0; i < rgf.length; i++ )
        {
            rgsPaths[i] = rgf[i].getDisplayPath().substring( iPathLen );
        }
        return rgsPaths;
    }

    public IFile[] listAllIFiles()
    {
        return listAllIFiles( null, null );
    }

    public IFile[] listAllIFiles( IFileFilter filter, IFileFilter filterDir )
    {
        ArrayList files = new ArrayList(64);

        // Depth-first walk. filter applies to every listing, so a rejected directory is neither
        // returned nor entered, while filterDir only decides which accepted directories are
        // descended. A directory with a null listing is skipped.
        Stack stk = new Stack();
        stk.push( this );

        while ( !stk.empty() )
        {
            IFile f = (IFile)stk.pop();
            IFile[] rgf = f.listIFiles( filter );

            if ( rgf == null ) continue;

            for ( int i = 0; i < rgf.length; i++ )
            {
                files.add( rgf[i] );
                if ( ( rgf[i].isDirectory() ) )
                {
                    if ( filterDir == null || filterDir.accept( rgf[i] ) )
                        stk.push( rgf[i] );
                }
            }
        }

        return (IFile[])(InternalFile[])files.toArray( new InternalFile[files.size()] );
    }

    public IFile getParentIFile()
    {
        String path = _file.getParent();
        if ( path == null )
            return null;
        // Returns null at the filesystem root, and on backslash platforms also when the parent
        // would be a bare UNC server root.
        if ( isUNCRoot( path ) ) // handle UNC guys like \\A
            return null;
        return FS.getIFile( "file", path );
    }

    /**
     * The real path keeps the on-disk case without following links. A name differing only in case,
     * such as "foo.txt" for "Foo.txt", fails the case-sensitive name comparison.
     */
    private boolean isExact()
    {
        try
        {
            java.nio.file.Path real = _file.toPath().toRealPath( LinkOption.NOFOLLOW_LINKS );
            java.nio.file.Path fn = real.getFileName();
            // A root path has no file-name element, so it is matched by path suffix instead.
            return fn == null ? real.endsWith( getName() ) : fn.toString().equals( getName() );
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    public boolean exists()
    {
        return _file.exists();
    }

    public boolean existsExact()
    {
        return _file.exists() && isExact();
    }

    public boolean isDirectory()
    {
        return _file.isDirectory();
    }

    public boolean isDirectoryExact()
    {
        return isDirectory() && isExact();
    }

    public boolean isFile()
    {
        return _file.isFile();
    }

    public boolean isFileExact()
    {
        return isFile() && isExact();
    }

    public boolean isArchive()
    {
        return false;
    }

    public boolean isInArchive()
    {
        return false;
    }

    public boolean isContainer()
    {
        return isDirectory();
    }

    public File getFile()
    {
        return _file;
    }

    /**
     * Only clearing write permission is carried out; asking for a writable file returns false and
     * changes nothing.
     */
    public boolean setWrite( boolean b )
    {
        if ( !b )
        {
            return _file.setReadOnly();
        }
        return false;
    }

    public boolean canRead()
    {
        return _file.canRead();
    }

    public boolean canWrite()
    {
        return _file.canWrite();
    }

    public boolean createNewFile()
    throws IOException
    {
        return _file.createNewFile();
    }

    public boolean delete()
    throws IOException
    {
        return _file.delete();
    }

    public long lastModified()
    {
        return _file.lastModified();
    }

    public long length()
    {
        return _file.length();
    }

    public boolean mkdir()
    throws IOException
    {
        return _file.mkdir();
    }

    public java.lang.String toString()
    {
        return _fs.getPrefix() + _file.toString();
    }

    /**
     * Consistent with equals for WlFile arguments, since both defer to java.io.File.
     */
    public int hashCode()
    {
        return _file.hashCode();
    }

}
