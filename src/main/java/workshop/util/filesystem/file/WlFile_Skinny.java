/*
 * Represents a plain disk file using only a shared name string and a shared parent string, and
 * rebuilds a java.io.File whenever it is needed. Almost every query, including existence, size,
 * paths, ordering and hashing, is answered by that rebuilt File. Listing builds each child path by
 * appending the child name to this path, then asks FS for a "file" IFile. Recursive listing walks
 * directories with an explicit stack instead of recursion. All instances share the static string
 * map used by canonicalize, and the static _fs, which getCanonicalIFile and toString dereference,
 * so _fs must be assigned before either is called.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import workshop.util.filesystem.FS;

public class WlFile_Skinny implements InternalFile
{
    /**
     * Static file system shared by every instance; it turns canonical paths back into IFiles and
     * supplies the toString prefix.
     */
    static WlFileSystem _fs;

    // Shares identical name/parent strings between instances
    static HashMap _hm = new HashMap();
    /**
     * Wraps a path string and orders keys by that string; any non-key object is ordered by
     * comparing class names instead.
     */
    static class WlFileKey implements Comparable
    {
        String _p;
        WlFileKey(String p)
        {
            _p = p;
        }
        public int compareTo(Object o)
        {
            if (!(o instanceof WlFileKey))
                return getClass().getName().compareTo(o.getClass().getName());
            return _p.compareTo(((WlFileKey)o)._p);
        }
    }
    /**
     * Returns the first equal string ever stored, so files in the same directory end up holding
     * one parent String object; null passes through and is never stored.
     */
    private static String canonicalize(String s)
    {
        if (null != s)
        {
            if (_hm.containsKey(s))
                return (String)_hm.get(s);
            // The map stores a fresh copy rather than the caller's instance, and maps it to itself
            // so later lookups return that copy.
            s = new String(s);

            _hm.put(s,s);
        }
        return s;
    }

    /**
     * Applies only where the separator is '\'. It checks the second character, not the first: with
     * "\\server", nothing follows index 2 after '/' becomes '\', so the result is true; with
     * "\\server\share", a backslash is found at index 8, so the result is false.
     */
    private static boolean isUNCRoot(String path)
    {
        if (File.separatorChar == '\\' && path.length() > 1 && (path.charAt(1) == '\\' || path.charAt(1) == '/'))
            return path.replace('/','\\').indexOf("\\",2) == -1;
        return false;
    }

    private String _name;
    private String _parent;
    /**
     * Weakly held and transient, so the collector may clear the cached File at any time and
     * getFile must be able to rebuild it.
     */
    private transient WeakReference _file;

    /**
     * If the weak cache is empty, rebuilds the File from _parent and _name and caches it again;
     * the local reference keeps it alive for the caller. A null _parent yields a File of just the
     * name.
     */
    public File getFile()
    {
        File f = (File)_file.get();
        if (null != f)
            return f;
        f = new File(_parent, _name);
        _file = new WeakReference(f);
        return f;
    }

    /**
     * A path with no parent, such as "a.txt", leaves _parent null; getParentIFile later reports
     * that as having no parent.
     */
    WlFile_Skinny(String path)
    {
        _file = new WeakReference(null);
        File f = new File(path);
        _name = canonicalize(f.getName());
        _parent = canonicalize(f.getParent());
    }

    /**
     * relpath may span several segments, for example parent "/x" with "a/b.txt" stores name
     * "b.txt" and parent "/x/a".
     */
    WlFile_Skinny(WlFile parent, String relpath)
    {
        _file = new WeakReference(null);
        File f = new File(parent.getFile(), relpath);
        _name = canonicalize(f.getName());
        _parent = canonicalize(f.getParent());
    }

    public Comparable getKey()
    {
        return getPath();
    }

    public String getName()
    {
        return _name;
    }

    /**
     * Takes the text after the last dot only: "a.tar.gz" gives ".gz" or "gz", and a name without a
     * dot gives "".
     */
    public String getNameExtension(boolean withDot)
    {
        String ext = "";
        String name = getName();
        int iDot = name.lastIndexOf(".");
        if (iDot != -1)
            ext = name.substring(withDot ? iDot : iDot + 1);
        return ext;
    }

    public String getDisplayPath()
    {
        String sPath = getPath();
        // Adds a separator only for existing directories not already ending in one, e.g. "/tmp/a"
        // becomes "/tmp/a/", so listAll can cut it as a prefix.
        if (sPath.charAt(sPath.length() - 1) != File.separatorChar && isDirectory())
            sPath += File.separator;
        return sPath;
    }

    public String getRawPath()
    {
        return getPath();
    }

    public String getCanonicalPath()
    {
        // retry a few times before falling back to the plain path
        int i = 0;
        // Tries up to five times, sleeping 1 ms after each IOException; after the fifth failure it
        // returns the plain path, so callers never see the exception.
        while (i < 5)
        {
            try
            {
                return getFile().getCanonicalPath();
            }
            catch (IOException e)
            {
                try { Thread.sleep(1); } catch (InterruptedException e1) {}
            }
            ++i;
        }
        return getPath();
    }

    public IFile getCanonicalIFile()
    {
        return _fs.constructNoScheme(getCanonicalPath());
    }

    public String getPath()
    {
        return getFile().getPath();
    }

    public URI getURI()
    {
        return getFile().toURI();
    }

    /**
     * Orders by the underlying File when the argument is a File, WlFile or WlFile_Skinny; any
     * other type is ordered by class name.
     */
    public int compareTo(Object o)
    {
        if (this == o)
            return 0;
        else if (o instanceof File)
            return getFile().compareTo((File)o);
        else if (o instanceof WlFile)
            return getFile().compareTo(((WlFile)o).getFile());
        else if (o instanceof WlFile_Skinny)
            return getFile().compareTo(((WlFile_Skinny)o).getFile());
        return getClass().getName().compareTo(o.getClass().getName());
    }

    public int compareToExact(Object o)
    {
        if (this == o)
            return 0;
        int comp = compareTo(o);
        // When the File comparison ties, as on a case-insensitive system, the tie is broken by
        // comparing the raw path strings.
        if (comp == 0)
        {
            if (o instanceof File)
                comp = getPath().compareTo(((File)o).getPath());
            else
            {
                assert o instanceof WlFile : "Wrong type for file: " + o.getClass();
                comp = getPath().compareTo(((WlFile)o).getPath());
            }
        }
        return comp;
    }

    /**
     * A raw File argument is never equal here, even though compareTo accepts one; hashCode uses
     * the same File, so the two stay consistent.
     */
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        else if (o == null)
            return false;
        else if (o instanceof WlFile)
            return getFile().equals(((WlFile)o).getFile());
        else if (o instanceof WlFile_Skinny)
            return getFile().equals(((WlFile_Skinny)o).getFile());
        return false;
    }

    public boolean equalsExact(Object o)
    {
        if (this == o)
            return true;
        else if (equals(o))
        {
            assert o instanceof WlFile;
            return getPath().equals(((WlFile)o).getPath());
        }
        return false;
    }

    public String[] list()
    {
        return getFile().list();
    }

    public IFile[] listIFiles()
    {
        return listIFiles(null);
    }

    /**
     * Returns null whenever File.list does. Each child path is written into one reused buffer:
     * this path, one separator, then the child name, so "/tmp" plus "a.txt" gives "/tmp/a.txt".
     * The filter sees each child, and a null filter keeps all of them.
     */
    public IFile[] listIFiles(IFileFilter filter)
    {
        String[] paths = list();
        if (null == paths)
            return null;
        String sPath = getPath();
        // Fixed capacity: a child path longer than 2048 chars makes put throw
        // BufferOverflowException.
        CharBuffer cb = CharBuffer.allocate(2048);
        cb.rewind();
        cb.put(sPath);
        if (!sPath.endsWith(File.separator))
            cb.put(File.separatorChar);
        // Marks the position just after the separator; reset returns here so each child name
        // overwrites the previous one.
        cb.mark();
        ArrayList files = new ArrayList(paths.length);
        for (int i = 0; i < paths.length; ++i)
        {
            cb.reset();
            cb.put(paths[i]);
            String sChildPath = new String(cb.array(), 0, cb.position());
            InternalFile file = (InternalFile)FS.getIFile("file",sChildPath);
            if (null == filter || filter.accept(file))
                files.add(file);
        }
        return (InternalFile[])files.toArray(new InternalFile[files.size()]);
    }

    /**
     * Cuts this directory's display path, which ends in a separator, from every descendant, e.g.
     * "sub/" and "sub/x.txt".
     */
    public String[] listAll()
    {
        IFile[] rgf = listAllIFiles();
        if (rgf == null) return null;
        int iPathLen = getDisplayPath().length();
        String[] rgsPaths = new String[rgf.length];
        for (int i = 0; i < rgf.length; ++i)
            rgsPaths[i] = rgf[i].getDisplayPath().substring(iPathLen);
        return rgsPaths;
    }

    public IFile[] listAllIFiles()
    {
        return listAllIFiles(null, null);
    }

    /**
     * Walks depth-first using a stack. filter decides what listIFiles returns, so a directory it
     * rejects is neither listed nor entered; filterDir only decides descent, so a directory it
     * rejects is still listed.
     */
    public IFile[] listAllIFiles(IFileFilter filter, IFileFilter filterDir)
    {
        ArrayList files = new ArrayList(64);
        Stack stk = new Stack();
        stk.push(this);
        while (!stk.empty())
        {
            IFile f = (IFile)stk.pop();
            IFile[] rgf = f.listIFiles(filter);
            if (rgf == null)
                continue;
            for (int i = 0; i < rgf.length; ++i)
            {
                files.add(rgf[i]);
                if (rgf[i].isDirectory() && (filterDir == null || filterDir.accept(rgf[i])))
                    stk.push(rgf[i]);
            }
        }
        return (InternalFile[])files.toArray(new InternalFile[files.size()]);
    }

    /**
     * Returns null when there is no parent or the parent is a UNC root: for "\\server\share" the
     * parent "\\server" is not turned into a file.
     */
    public IFile getParentIFile()
    {
        if (_parent == null)
            return null;
        if (isUNCRoot(_parent))
            return null;
        return FS.getIFile("file", _parent);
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
    
    /**
     * Only making the file read-only is supported; a request for writable returns false and
     * changes nothing.
     */
    public boolean setWrite(boolean b)
    {
        if (!b)
            return getFile().setReadOnly();
        return false;
    }

    public boolean canRead()
    {
        return getFile().canRead();
    }

    public boolean canWrite()
    {
        return getFile().canWrite();
    }

    public boolean createNewFile() throws IOException
    {
        return getFile().createNewFile();
    }

    public boolean delete() throws IOException
    {
        return getFile().delete();
    }

    /**
     * True when the canonical path ends with the stored name, so a name whose spelling differs
     * from what getCanonicalPath reports fails the *Exact checks; an IOException also gives false.
     */
    private boolean isExact()
    {
        try { return getFile().getCanonicalPath().endsWith(getName());} catch (IOException e) { return false; }
    }
    public boolean exists()
    {
        return getFile().exists();
    }

    public boolean existsExact()
    {
        return getFile().exists() && isExact();
    }

    public boolean isDirectory()
    {
        return getFile().isDirectory();
    }

    public boolean isDirectoryExact()
    {
        return isDirectory() && isExact();
    }

    public boolean isFile()
    {
        return getFile().isFile();
    }

    public boolean isFileExact()
    {
        return isFile() && isExact();
    }

    public long lastModified()
    {
        return getFile().lastModified();
    }

    public long length()
    {
        return getFile().length();
    }

    public boolean mkdir() throws IOException
    {
        return getFile().mkdir();
    }

    public String toString()
    {
        return _fs.getPrefix() + getFile().toString();
    }

    public int hashCode()
    {
        return getFile().hashCode();
    }
}
