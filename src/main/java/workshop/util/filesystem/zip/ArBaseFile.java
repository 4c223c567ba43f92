/*
 * Base for entries inside an archive, each named by an ArPath holding its parent chars and its
 * name chars relative to the archive root. Subclasses supply the root and the file system; cache
 * data, child names and child files all come from that root's getCacheData, getNames, getAllNames
 * and getFiles. Identity uses the root's archive key plus the encoded path for hashing, and the
 * root source file followed by the ArPath for ordering. ArCacheData carries one entry's index,
 * flags, size, CRC and child paths.
 */
package workshop.util.filesystem.zip;

import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.IFileFilter;
import com.bea.wlw.filesystem.spi.CacheData;
import com.bea.wlw.filesystem.spi.InternalFile;

import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;

import workshop.util.ExternalArraySet;

public abstract class ArBaseFile implements InternalFile, Comparable
{
    /**
     * Everything before the last '/', or "" if there is none: "a/b/c.txt" gives "a/b".
     */
    static String getParentPath(String path)
    {
        int iDelim = path.lastIndexOf("/");
        return (iDelim != -1) ? path.substring(0,iDelim) : "";
    }


    /**
     * Splits a path at its last '/', and the parent keeps that slash, so "a/b/c.txt" becomes
     * parent "a/b/" and file "c.txt"; toString joins them back. Parent arrays are shared through
     * ExternalArraySet.canonicalize.
     */
    static class ArPath
    {
        /**
         * Used by ExternalArraySet
         */
        static class CharArrayComparator implements workshop.util.ExternalArraySet.Compare
        {
            public boolean equals(Object arg0, Object arg1)
            {
                char[] rgch1 = (char[])arg0;
                char[] rgch2 = (char[])arg1;
                if (rgch1.length != rgch2.length)
                    return false;
                return Arrays.equals(rgch1, rgch2);
            }
            /**
             * Same formula as String.hashCode, so a char array hashes like the String made of the
             * same chars.
             */
            public int hashCode(Object o)
            {
                char[] rgch = (char[])o;
                int h = 0;
                for (int i = 0; i < rgch.length; ++i)
                    h = 31 * h + rgch[i];
                return h;
            }
        }
        static CharArrayComparator COMPARATOR = new CharArrayComparator();
        static char[] s_rgchEmpty = new char[] {};

        /**
         * Encodes the parent and the name, and returns the same ArPath when encode hands back both
         * original arrays, avoiding a new object.
         */
        static ArPath encode(ArPath ap)
        {
            char[] f = ArFileSystem.encode(ap._file);
            char[] p = ArFileSystem.encode(ap._parent);
            if (f == ap._file && p == ap._parent)
                return ap;
            return new ArPath(p, f);
        }

        /**
         * Compares char by char, then by length: "ab" vs "abc" gives -1, and "b" vs "a" gives 1.
         */
        static int comparePath(char[] o1, char[] o2)
        {
            final int n = Math.min(o1.length, o2.length);

            for (int i = 0; i < n; ++i)
            {
                final char c1 = o1[i];
                final char c2 = o2[i];

                if (c1 != c2)
                    return (c1 - c2);
            }

            // return difference in length if necessary
            return (o1.length - o2.length);
        }

        private char[] _parent;
        private char[] _file;
        /**
         * Hash of the name only, so "x/a" and "y/a" collide; equality still compares the parents.
         */
        private int _hc;

        ArPath()
        {
            this(s_rgchEmpty, s_rgchEmpty);
        }
        ArPath(char[] p, char[] f)
        {
            _file = f;
            _parent = p;
            _hc = COMPARATOR.hashCode(f);
        }

        /**
         * A trailing '/' is dropped first: for "a/b/", i becomes 3, the scan stops at the '/' at
         * index 1, so the name is "b" and the parent is "a/".
         */
        ArPath(char[] s, ExternalArraySet set)
        {
            // skip the trailing / if it exists
            int i = s.length;
            if (s[i-1] == '/')
                --i;
            int iDelim = i - 1;
            while (iDelim >= 0 && s[iDelim] != '/')
                --iDelim;
            _file = new char[i - iDelim - 1];
            System.arraycopy(s, iDelim + 1, _file, 0, _file.length);
            if (iDelim == -1)
                _parent = s_rgchEmpty;
            else
            {
                _parent = new char[iDelim + 1];
                System.arraycopy(s, 0, _parent, 0, _parent.length);
                // Entries in the same directory then share one parent array from the set.
                _parent = (char[])set.canonicalize(_parent);
            }
            _hc = COMPARATOR.hashCode(_file);
        }

        ArPath(String s, ExternalArraySet set)
        {
            int i = s.length();
            assert i >= 1 : "Illegal string in ArPath (" + s + ")";
            if (s.charAt(i - 1) == '/')
            {
                --i;
                assert i >= 1 : "Illegal string in ArPath (" + s + ")";
            }
            // Searches backward from just before any trailing slash; for "x.txt" this gives -1, so
            // the parent is empty.
            int iDelim = s.lastIndexOf("/", i - 1);
            assert i - iDelim > 0;
            _file = new char[i - iDelim - 1];
            s.getChars(iDelim + 1, i, _file, 0);
            if (iDelim == -1)
                _parent = s_rgchEmpty;
            else
            {
                _parent = new char[iDelim + 1];
                s.getChars(0, iDelim + 1, _parent, 0);
                _parent = (char[])set.canonicalize(_parent);
            }
            _hc = COMPARATOR.hashCode(_file);
        }

        public String toString()
        {
            return new StringBuffer(_parent.length + _file.length).append(_parent).append(_file).toString();
        }

        public int hashCode()
        {
            return _hc;
        }

        public boolean equals(ArPath a)
        {
            return compareTo(a) == 0;
        }

        /**
         * An object that is not an ArPath is compared by string form, through compareTo.
         */
        public boolean equals(Object o)
        {
            if (o instanceof ArPath)
                return compareTo((ArPath)o) == 0;
            return compareTo(o) == 0;
        }

        public int compareTo(ArPath ap)
        {
            int iParent = comparePath(_parent, ap._parent);
            if (iParent != 0)
                return iParent;
            return comparePath(_file, ap._file);
        }

        public int compareTo(Object o)
        {
            if (o instanceof ArPath)
                return compareTo((ArPath)o);
            return toString().compareTo(o.toString());
        }

        /**
         * Top-level entries get the empty root path. Otherwise the parent chars, which end in '/',
         * are parsed again, so "a/b/" gives name "b" under "a/".
         */
        public ArPath parent(ExternalArraySet s)
        {
            if (_parent.length == 0)
                return new ArPath();
            return new ArPath(_parent, s);
        }

        public String getName()
        {
            return new String(_file);
        }

        /**
         * Without the slash, "a/b/" becomes "a/b"; a top-level entry always gives "".
         */
        public String getParent(boolean fWithSlash)
        {
            if (_parent.length == 0)
                return "";
            return new String(_parent, 0, _parent.length - (fWithSlash ? 0 : 1));
        }

        public int getParentLength()
        {
            return _parent.length;
        }
    }

    /**
     * _ap is the raw path used for ordering and lookups; _apEncoded is only used to build the key.
     */
    protected ArPath _ap;
    protected ArPath _apEncoded;
    /**
     * -1 means the hash is not yet computed; a key whose hash really is -1 is simply recomputed on
     * every call.
     */
    protected int _hc = -1;
    protected ArCacheData _cd;

    ArBaseFile(ArPath ap)
    {
        _ap = ap;
        _apEncoded = ArPath.encode(ap);
    }

    protected abstract ArRootFile getRoot();
    protected abstract ArFileSystem getFS();
    protected InternalFile getRootSource()
    {
        return getRoot().getRootSource();
    }
    protected String getInternalPath()
    {
        return _ap.toString();
    }

    /**
     * Gets the cached archive data for this file
     */
    protected ArCacheData getCacheData()
    {
        // Asks the root only on first use, then keeps the result.
        if (_cd == null)
            _cd = getRoot().getCacheData(_ap);
        return _cd;
    }

    /**
     * The key string is the root's archive key followed by the encoded path; building it also
     * fills the hash cache.
     */
    public Comparable getKey()
    {
        Comparable c = getRoot().getArKey() + _apEncoded.toString();
        if (_hc == -1)
            _hc = c.hashCode();
        return c;
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        else if (o == null)
            return false;
        else if (o instanceof ArBaseFile)
            return compareTo(o) == 0;
        // A non-null object of another type is judged by class name alone.
        return getClass().getName().equals(o.getClass().getName());
    }

    public boolean equalsExact(Object o)
    {
        if (this == o)
            return true;
        else if (o == null)
            return false;
        else if (o instanceof ArBaseFile)
            return compareToExact(o) == 0;
        return getClass().getName().equals(o.getClass().getName());
    }

    public int hashCode()
    {
        if (_hc == -1)
            _hc = getKey().hashCode();
        return _hc;
    }

    public int compareTo(Object o)
    {
        if (this == o)
            return 0;
        else if (o instanceof ArBaseFile)
        {
            // Orders first by the archive's source file, then by the path inside it.
            int iCompare = getRootSource().compareTo(((ArBaseFile)o).getRootSource());
            if (iCompare == 0)
                iCompare = _ap.compareTo(((ArBaseFile)o)._ap);
            return iCompare;
        }
        return getClass().getName().compareTo(o.getClass().getName());
    }

    public int compareToExact(Object o)
    {
        if (this == o)
            return 0;
        else if (o instanceof ArBaseFile)
        {
            // Same as compareTo, except that the sources are compared exactly, so different
            // spellings of the archive path no longer tie.
            int iCompare = getRootSource().compareToExact(((ArBaseFile)o).getRootSource());
            if (iCompare == 0)
                iCompare = _ap.compareTo(((ArBaseFile)o)._ap);
            return iCompare;
        }
        return getClass().getName().compareTo(o.getClass().getName());
    }

    public String getNameExtension(boolean withDot)
    {
        String ext = "";
        String name = getName();
        int iDot = name.lastIndexOf(".");
        if (iDot > -1)
            ext = name.substring(withDot ? iDot : iDot + 1);
        return ext;
    }

    public boolean isContainer()
    {
        return isArchive() || isDirectory();
    }

    public IFile[] listIFiles()
    {
        // A prefix length of 0 keeps full internal paths, which getFiles needs to resolve entries;
        // list instead cuts the prefix.
        return getRoot().getFiles(getRoot().getNames(_ap, 0), null);
    }

    public IFile[] listIFiles(IFileFilter filter)
    {
        return getRoot().getFiles(getRoot().getNames(_ap, 0), filter);
    }

    public String[] list()
    {
        return getRoot().getNames(_ap, getChildPrefixLength());
    }

    /**
     * Length of this directory's path plus its '/', which is cut from the paths of its entries.
     */
    private int getChildPrefixLength()
    {
        int iPrefix = getInternalPath().length();
        // The root has an empty path and no separating '/', so it cuts nothing; for "a/b" it cuts
        // 4 chars, turning "a/b/c.txt" into "c.txt".
        return iPrefix == 0 ? 0 : iPrefix + 1;
    }
    public IFile[] listAllIFiles()
    {
        return getRoot().getFiles(getRoot().getAllNames(_ap, 0, null), null);
    }

    public IFile[] listAllIFiles(IFileFilter filter, IFileFilter filterDir)
    {
        // filterDir goes to getAllNames and decides which directories are descended into; filter
        // is applied when building the files.
        return getRoot().getFiles(getRoot().getAllNames(_ap, 0, filterDir), filter);
    }
    public String[] listAll()
    {
        return getRoot().getAllNames(_ap, getChildPrefixLength(), null);
    }

    static class ArCacheData extends CacheData
    {
        public static int STAT_INAR = 0x100;
        public static ArCacheData NON_EXISTANT = new ArCacheData(null, null, null);
        protected int _idx;
        protected ArPath[] _rgapEntryPaths;
        public ArCacheData(ZipEntry ze, Integer oInt, List lEntries)
        {
            _idx = (oInt == null) ? -1 : oInt.intValue();
            // A real ZipEntry sets STAT_INAR, and a child list sets STAT_ISDIR; a directory
            // implied only by its entries carries ISDIR alone.
            _istat = (ze != null ? STAT_INAR : 0) | (lEntries != null ? STAT_ISDIR : 0);
            _rgapEntryPaths = lEntries == null ? null : (ArPath[])lEntries.toArray(new ArPath[lEntries.size()]);
            if (ze != null)
            {
                _llen = ze.getSize();
                // The entry's CRC is stored in _lmod, the field that otherwise holds the
                // modification time.
                _lmod = ze.getCrc();
            }
        }
        public int getIdx()
        {
            return _idx;
        }
        /**
         * Returns the children's full internal paths, not just their names.
         */
        public String[] list()
        {
            if (_rgapEntryPaths == null)
                return null;
            String[] rgsEntries = new String[_rgapEntryPaths.length];
            for (int i = 0; i < _rgapEntryPaths.length; ++i)
                rgsEntries[i] = _rgapEntryPaths[i].toString();
            return rgsEntries;
        }
        public ArPath[] listArPaths()
        {
            return _rgapEntryPaths;
        }
        /**
         * Rereads nothing and always returns 0.
         */
        public int refresh() { return 0; }
    }
}
