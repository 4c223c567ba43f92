/*
 * Provides four archive file systems (zip, jar, war and ear) that expose entries inside an archive
 * as files. Each entry is addressed as "scheme:rootScheme:rootPath!localPath". load() creates one
 * singleton per subclass and registers it with FS under its scheme. construct strips the scheme
 * prefix, resolves the archive through FS at the last '!', and builds the entry with
 * createFileObject. The result is then passed through s_canonicalize, so equal files resolve to
 * one instance held in the static cache s_ac that all four subclasses share.
 */
package workshop.util.filesystem.zip;

import com.bea.wlw.filesystem.spi.CacheData;
import com.bea.wlw.filesystem.spi.ITypedFileSystem;
import com.bea.wlw.filesystem.spi.InternalFile;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import workshop.util.filesystem.FS;
import workshop.util.filesystem.FSCache;

public abstract class ArFileSystem implements ITypedFileSystem
{
  /**
   * Separates the archive path from the path inside the archive; constructNoScheme and
   * getInternalPath split at its last occurrence, so earlier ones belong to the archive path.
   */
  public static final String rootDelimiter = "!";
  public static final char rootDelimiterChar = '!';
  /**
   * Escape that encode writes in place of each '!' found inside an internal path and that decode
   * turns back into '!', so an entry name cannot be read as a root delimiter.
   */
  public static final String escapedRootDelimiter = "%41";

  /**
   * Must run before any of the nested file types are used, since their getFS reads a static
   * _instance that stays null until its subclass's load() has run.
   */
  public static void load()
  {
    // Register each archive file system
    Zip.load();
    Jar.load();
    War.load();
    Ear.load();
  }

  static class Zip extends ArFileSystem
  {
    public static void load()
    {
      // The singleton has to be assigned first because the register calls below read its scheme.
      _instance = new Zip();
      // Maps the three file classes of this subclass to the scheme and this instance, then
      // registers the scheme on its own as well, so FS can find the instance either from a file
      // object or from a scheme.
      FS.register(
        new Class[] { ZipFile.class, ZipStrmRoot.class, ZipFSRoot.class},
        _instance.getScheme(),
        _instance);

      FS.register(
        _instance.getScheme(),
        _instance);
    }

    static class ZipFSRoot extends ArFSRoot
    {
      ZipFSRoot(InternalFile root)
      {
        super(root);
      }

      protected ArFileSystem getFS()
      {
        return _instance;
      }
    };

    static class ZipStrmRoot extends ArStrmRoot
    {
      ZipStrmRoot(InternalFile root)
      {
        super(root);
      }

      protected ArFileSystem getFS()
      {
        return _instance;
      }
    };

    static class ZipFile extends ArFile
    {
      ZipFile(ArRootFile root, String internalPath)
      {
        super(root, internalPath);
      }

      protected ArFileSystem getFS()
      {
        return _instance;
      }
    };

    /**
     * Length of the "zip:" prefix (three scheme letters plus the colon); construct cuts this many
     * characters off the front of a full path.
     */
    public int getPrefixLength()
    {
      return 4;
    }

    public String getScheme()
    {
      return "zip";
    }

    protected InternalFile createFSRoot(InternalFile root)
    {
      return new ZipFSRoot(root);
    }

    protected InternalFile createStreamRoot(InternalFile root)
    {
      return new ZipStrmRoot(root);
    }

    protected InternalFile createFile(ArRootFile root, String internalPath)
    {
      return new ZipFile(root, internalPath);
    }

    /**
     * Shared by the nested types' getFS; assigned only in load().
     */
    protected static Zip _instance;
  };

  static class Jar extends ArFileSystem
  {
    public static void load()
    {
      _instance = new Jar();
      FS.register(
        new Class[] { JarFile.class, JarStrmRoot.class, JarFSRoot.class},
        _instance.getScheme(),
        _instance);

      FS.register(
        _instance.getScheme(),
        _instance);
    }

    static class JarFSRoot extends ArFSRoot
    {
      JarFSRoot(InternalFile root)
      {
        super(root);
      }

      protected ArFileSystem getFS()
      {
        return _instance;
      }
    };

    static class JarStrmRoot extends ArStrmRoot
    {
      JarStrmRoot(InternalFile root)
      {
        super(root);
      }

      protected ArFileSystem getFS()
      {
        return _instance;
      }
    };

    static class JarFile extends ArFile
    {
      JarFile(ArRootFile root, String internalPath)
      {
        super(root, internalPath);
      }

      protected ArFileSystem getFS()
      {
        return _instance;
      }
    };

    public int getPrefixLength()
    {
      return 4;
    }

    public String getScheme()
    {
      return "jar";
    }

    protected InternalFile createFSRoot(InternalFile root)
    {
      return new JarFSRoot(root);
    }

    protected InternalFile createStreamRoot(InternalFile root)
    {
      return new JarStrmRoot(root);
    }

    protected InternalFile createFile(ArRootFile root, String internalPath)
    {
      return new JarFile(root, internalPath);
    }

    protected static Jar _instance;
  };

  public static class War extends ArFileSystem
  {
    public static void load()
    {
      _instance = new War();
      FS.register(
        new Class[] { WarFile.class, WarStrmRoot.class, WarFSRoot.class},
        _instance.getScheme(),
        _instance);

      FS.register(
        _instance.getScheme(),
        _instance);
    }

    class WarFSRoot extends ArFSRoot
    {
      WarFSRoot(InternalFile root)
      {
        super(root);
      }

      protected ArFileSystem getFS()
      {
        return _instance;
      }
    };

    class WarStrmRoot extends ArStrmRoot
    {
      WarStrmRoot(InternalFile root)
      {
        super(root);
      }

      protected ArFileSystem getFS()
      {
        return _instance;
      }
    };

    class WarFile extends ArFile
    {
      WarFile(ArRootFile root, String internalPath)
      {
        super(root, internalPath);
      }

      protected ArFileSystem getFS()
      {
        return _instance;
      }
    };

    public int getPrefixLength()
    {
      return 4;
    }

    public String getScheme()
    {
      return "war";
    }

    protected InternalFile createFSRoot(InternalFile root)
    {
      return new WarFSRoot(root);
    }

    protected InternalFile createStreamRoot(InternalFile root)
    {
      return new WarStrmRoot(root);
    }

    protected InternalFile createFile(ArRootFile root, String internalPath)
    {
      return new WarFile(root, internalPath);
    }

    protected static War _instance;
  };

  public static class Ear extends ArFileSystem
  {
    public static void load()
    {
      _instance = new Ear();
      FS.register(
        new Class[] { EarFile.class, EarStrmRoot.class, EarFSRoot.class},
        _instance.getScheme(),
        _instance);

      FS.register(
        _instance.getScheme(),
        _instance);
    }

    static class EarFSRoot extends ArFSRoot
    {
      EarFSRoot(InternalFile root)
      {
        super(root);
      }

      protected ArFileSystem getFS()
      {
        return _instance;
      }
    };

    static class EarStrmRoot extends ArStrmRoot
    {
      EarStrmRoot(InternalFile root)
      {
        super(root);
      }

      protected ArFileSystem getFS()
      {
        return _instance;
      }
    };

    static class EarFile extends ArFile
    {
      EarFile(ArRootFile root, String internalPath)
      {
        super(root, internalPath);
      }

      protected ArFileSystem getFS()
      {
        return _instance;
      }
    };

    public int getPrefixLength()
    {
      return 4;
    }

    public String getScheme()
    {
      return "ear";
    }

    protected InternalFile createFSRoot(InternalFile root)
    {
      return new EarFSRoot(root);
    }

    protected InternalFile createStreamRoot(InternalFile root)
    {
      return new EarStrmRoot(root);
    }

    protected InternalFile createFile(ArRootFile root, String internalPath)
    {
      return new EarFile(root, internalPath);
    }

    protected static Ear _instance;
  };

  static class ArCache extends FSCache
  {
    ArCache()
    {
      // The type of each cache entry has to be registered with FSCache together with the inherited
      // key set.
      super(50001);
      FSCache.registerSet(ArEntry.class, _setKeys);
    }

    /**
     * Lets s_canonicalize replace a cached plain archive entry with an equal archive root file,
     * but never the other way round.
     */
    private static class ArPredicate implements FSCache.IPredicate
    {
      public boolean replace(InternalFile fNew, InternalFile fOld)
      {
        return (fNew instanceof ArRootFile) && (fOld instanceof ArFile);
      }
    }

    /**
     * Cache entry whose equality is identity of the archive root plus equal internal path, not the
     * string key.
     */
    private static class ArEntry extends FSCache.CacheEntry
    {
      ArEntry(InternalFile f)
      {
        super(f);
      }

      public boolean equals(Object o)
      {
        // For a non-ArEntry argument the test is handed to that object's equals, so a SearchKey's
        // own rule decides matches in both directions.
        if (o instanceof ArEntry)
        {
          ArBaseFile f1 = (ArBaseFile)get();
          ArBaseFile f2 = (ArBaseFile)((ArEntry)o).get();
          // A cleared referent never matches anything, including another cleared entry.
          if (f1 == null || f2 == null)
          {
            return false;
          }

          // Roots are compared with != on purpose: two entries are equal only when they sit in the
          // same canonical root instance.
          if (f1.getRoot() != f2.getRoot())
          {
            return false;
          }

          return f1.getInternalPath().equals(f2.getInternalPath());
        }
        else
          return o.equals(this);
      }
    }

    /**
     * Looks up an entry by the string returned from the file's getKey(); assumes the compared
     * object is always an ArEntry.
     */
    private static class ArKeySearch extends FSCache.SearchKey
    {
      ArKeySearch(String k)
      {
        super(k);
      }

      public boolean equals(Object o)
      {
        ArEntry we = (ArEntry)o;
        ArBaseFile f = (ArBaseFile)we.get();
        return (f != null) ? key.equals(f.getKey()) : false;
      }
    }

    /**
     * Looks up an entry by file, matching on the same root instance and equal internal path as
     * ArEntry.equals.
     */
    private static class ArFileSearch extends FSCache.SearchKey
    {
      ArFileSearch(InternalFile f)
      {
        super(f);
        // Only ArBaseFile keys are allowed, because equals casts the key to one.
        assert f instanceof ArBaseFile;
      }

      public boolean equals(Object o)
      {
        ArEntry we = (ArEntry)o;
        ArBaseFile f1 = (ArBaseFile)we.get();
        if (f1 == null)
        {
          return false;
        }

        ArBaseFile f2 = (ArBaseFile)key;
        if (f1.getRoot() != f2.getRoot())
        {
          return false;
        }

        return f1.getInternalPath().equals(f2.getInternalPath());
      }
    }

    protected FSCache.CacheEntry createCacheEntry(InternalFile f)
    {
      return new ArEntry(f);
    }

    protected FSCache.SearchKey createSearchKey(InternalFile key)
    {
      // The file's key must be a String, or the cast fails with ClassCastException.
      return new ArKeySearch((String)key.getKey());
    }

    protected FSCache.SearchKey createSearchKey(Object key)
    {
      return new ArKeySearch((String)key);
    }

    static final ArPredicate PREDICATE = new ArPredicate();
  }

  /**
   * One cache shared by all four archive subclasses, since it is static on the base class.
   */
  protected static ArCache s_ac = new ArCache();

  /**
   * Returns the input unchanged when it has no '!'; otherwise copies the text between delimiters
   * and writes the escape for each one, e.g. "a!b" becomes "a" + escape + "b".
   */
  static String encode(String internalPath)
  {
    int idx = internalPath.indexOf(rootDelimiter);
    if (idx == -1)
      return internalPath;

    int idxStart = 0;
    // Reserves room for seven escapes, two extra characters each (14 in total); longer results
    // still work because StringBuffer grows.
    StringBuffer sb = new StringBuffer(
      internalPath.length() + 7*(escapedRootDelimiter.length() - rootDelimiter.length()));

    while (idx != -1)
    {
      sb.append(internalPath.substring(idxStart, idx));
      sb.append(escapedRootDelimiter);
      // Moves past the single-character delimiter so the next search starts after it.
      idxStart = idx + rootDelimiter.length();
      idx = internalPath.indexOf(rootDelimiter, idxStart);
    }
    sb.append(internalPath.substring(idxStart));
    return sb.toString();
  }

  /**
   * Same escaping as the String version, but scans the char array by hand; when no '!' is found
   * the same array is returned, not a copy.
   */
  static char[] encode(char[] internalPath)
  {
    int idx = 0;
    while (idx < internalPath.length)
    {
      if (internalPath[idx] == rootDelimiterChar)
        break;
      ++idx;
    }

    if (idx == internalPath.length)
      return internalPath;

    int idxStart = 0;
    StringBuffer sb = new StringBuffer(
      internalPath.length + 7*(escapedRootDelimiter.length() - rootDelimiter.length()));

    while (idx != internalPath.length)
    {
      sb.append(internalPath, idxStart, idx - idxStart);
      sb.append(escapedRootDelimiter);
      // idx ending at internalPath.length is what stops the outer loop after the last delimiter.
      idxStart = idx + rootDelimiter.length();
      idx = idxStart;
      while (idx < internalPath.length)
      {
        if (internalPath[idx] == rootDelimiterChar)
          break;
        ++idx;
      }
    }
    sb.append(internalPath, idxStart, internalPath.length - idxStart);
    return sb.toString().toCharArray();
  }

  /**
   * replaceAll treats the escape as a regular expression; it holds no special characters, so it
   * matches literally.
   */
  static String decode(String internalPath)
  {
    return internalPath.replaceAll(escapedRootDelimiter, rootDelimiter);
  }

  static InternalFile s_getCached(String sKey)
  {
    return s_ac.get(sKey);
  }

  /**
   * Returns the cached instance equal to f, adding f if none exists. Root files also go through
   * PREDICATE so they can displace an equal cached entry, other archive files are cached plainly,
   * and any other file is returned as is.
   */
  static InternalFile s_canonicalize(InternalFile f)
  {
    if (f instanceof ArRootFile)
      return s_ac.canonicalizeWithReplace(f, ArCache.PREDICATE);
    else if (f instanceof ArBaseFile)
      return s_ac.canonicalize(f);
    else
      return f;
  }

  public String getRatio()
  {
    return s_ac.getRatio();
  }

  /**
   * Builds the key of the archive's top entry, e.g. "jar:" + root key + "!/", and looks it up
   * without creating anything.
   */
  public InternalFile getCachedTyped(InternalFile root)
  {
    return s_getCached(
      getScheme() + ":" + root.getKey() + rootDelimiter + "/");
  }

  /**
   * Joins the archive key, the entry's internal path, "/" and relPath into a cache key; root must
   * be an ArBaseFile.
   */
  public InternalFile getCached(InternalFile root, String relPath)
  {
    return s_getCached(
      ((ArBaseFile)root).getRoot().getArKey().toString() +
      ((ArBaseFile)root).getInternalPath() + "/" +
      relPath);
  }

  public InternalFile getCached(String filePath)
  {
    return s_getCached(filePath);
  }

  /**
   * Example: "zip:file:/a/b.zip!/x" loses its four-character prefix and becomes
   * "file:/a/b.zip!/x".
   */
  public InternalFile construct(String filePath)
  {
    return constructNoScheme(
      filePath.substring(getPrefixLength())
      );
  }

  /**
   * Continuing the example, the scheme delimiter and the last '!' split this into root scheme
   * "file", root path "/a/b.zip" and local path "/x".
   */
  public InternalFile constructNoScheme(String internalPath)
  {
    // Split
    int iRootScheme = internalPath.indexOf(FS.schemeDelimiterChar);
    // The last '!' is used so that a nested archive such as "zip:file:/a.zip!/b.jar!/c" resolves
    // its root through the inner path.
    int iRootDelim = internalPath.lastIndexOf(rootDelimiterChar);

    // Resolve
    InternalFile root = null;
    String localPath = "";
    // Without a '!' the root stays null and the method returns null.
    if (iRootDelim != -1)
    {
      String rootScheme = internalPath.substring(0, iRootScheme);
      String rootPath = internalPath.substring(iRootScheme + 1, iRootDelim);
      localPath = internalPath.substring(iRootDelim + 1);
      // The archive itself comes from whichever file system owns rootScheme, and the escaped local
      // path is decoded before the entry is built.
      root = (InternalFile)FS.getIFile(rootScheme, rootPath);
    }

    // Construct
    return (root != null) ?
      s_canonicalize(
        constructRelative(root, decode(localPath))
        ) :
      null;
  }

  /**
   * Returns the archive's top entry; the scheme must match the root's extension regardless of
   * case, which is checked only when assertions are enabled.
   */
  public InternalFile constructTyped(String scheme, InternalFile root)
  {
    assert scheme.equalsIgnoreCase(root.getNameExtension(false));
    return s_canonicalize(
      createFileObject(root, "")
      );
  }

  public InternalFile constructRelative(InternalFile root, String relPath)
  {
    return s_canonicalize(
      createFileObject(root, relPath)
      );
  }

  /**
   * This file system keeps no cache data, so it returns null for every key.
   */
  public CacheData getData(String key)
  {
    return null;
  }

  /**
   * Builds (and caches) the file just to read its key.
   */
  public Comparable getKey(String filePath)
  {
    return construct(filePath).getKey();
  }

  public Comparable getKeyNoScheme(String internalPath)
  {
    return constructNoScheme(internalPath).getKey();
  }

  /**
   * Turns an archive URI into an internal file path: the text before the last '!' is rebuilt as a
   * URI, converted with FS.filePathFromURI, and the '!' suffix is appended unchanged.
   */
  public String getInternalPath(URI uri)
  {
    // Split the root at the last '!' and rebuild it as a URI
    String ssp = uri.getSchemeSpecificPart();
    int iDelim = ssp.lastIndexOf(rootDelimiterChar);
    URI uriRoot = null;

    try
    {
      // scheme:[//authority]path!localPath
      int iScheme = ssp.indexOf(':');
      // A '/' after the inner scheme means a hierarchical URI; otherwise the part up to the '!' is
      // used as an opaque scheme-specific part.
      if (ssp.charAt(iScheme + 1) == '/')
      {
        String sAuthority, sPath;
        if (ssp.charAt(iScheme + 2) == '/')
        {
          int iPath = ssp.indexOf('/', iScheme + 3);
          sAuthority = ssp.substring(iScheme + 3, iPath);
          sPath = ssp.substring(iPath, iDelim);
        }
        else
        {
          // Example: "file:/a/b.jar!/x" has no authority, so the path is "/a/b.jar".
          sAuthority = null;
          sPath = ssp.substring(iScheme + 1, iDelim);
        }
        uriRoot = new URI(
          ssp.substring(0, iScheme),
          sAuthority,
          sPath,
          null);
      }
      else
        uriRoot = new URI(
          ssp.substring(0, iScheme),
          ssp.substring(iScheme + 1, iDelim),
          null);
    }
    catch (URISyntaxException use)
    {
      // The error fails the assertion when assertions are enabled, and otherwise surfaces as an
      // unchecked exception.
      assert (false) : "Could not create URI: " + use.toString();
      throw new RuntimeException("Could not create URI: " + use);
    }

    String filePath = FS.filePathFromURI(uriRoot);
    // The suffix starts at the '!', so the result keeps the delimiter, e.g. filePath + "!/x".
    return filePath + ssp.substring(iDelim);
  }

  /**
   * Every archive file knows its root, so the cast requires f to belong to one of these file
   * systems.
   */
  public InternalFile getArchiveRoot(InternalFile f)
  {
    ArBaseFile abf = (ArBaseFile)f;
    return abf.getRoot();
  }

  public InputStream getInputStream(InternalFile f)
    throws FileNotFoundException
  {
    ArBaseFile abf = (ArBaseFile)f;
    // Reading is delegated to the root archive with the entry's internal path; writes below follow
    // the same route.
    return abf.getRoot().getInputStream(abf.getInternalPath());
  }

  public OutputStream getOutputStream(InternalFile f)
    throws FileNotFoundException
  {
    ArBaseFile abf = (ArBaseFile)f;
    return abf.getRoot().getOutputStream(abf.getInternalPath());
  }

  /**
   * Picks what to build from the cleaned path and the root's kind; the result is not yet
   * canonical, so callers pass it through s_canonicalize.
   */
  protected InternalFile createFileObject(InternalFile root, String internalPath)
  {
    // Canonicalize
    internalPath = canonicalizeInternal(internalPath);

    // Construct
    if (internalPath.length() == 0)
    {
      // An empty path names the archive itself: an existing archive is returned as is, and
      // otherwise a root is wrapped as a file-backed root when getFile() is non-null, or else as a
      // stream root.
      if (root.isArchive())
      {
        return root;
      }
      else if (root.getFile() != null)
      {
        return createFSRoot(root);
      }
      else
      {
        return createStreamRoot(root);
      }
    }
    else if (root instanceof ArRootFile)
    {
      // A root that is a directory resolves the path in its underlying source file system rather
      // than as an archive entry.
      if (((ArRootFile)root).isDirectory())
      {
        return (InternalFile)FS.getIFile(((ArRootFile)root).getRootSource(), internalPath);
      }
      else
      {
        return createFile((ArRootFile)root, internalPath);
      }
    }
    else
    {
      // For an entry inside an archive the paths are joined under the same root, e.g. internal
      // path "a/b" with relative "//c" becomes "a/b/c".
      ArBaseFile rootAR = (ArBaseFile)root;
      return createFile(
        rootAR.getRoot(),
        rootAR.getInternalPath() + "/" + internalPath);
    }
  }

  // Collapses repeated slashes and drops a leading slash
  private String canonicalizeInternal(String internalPath)
  {
    if (internalPath.length() == 0)
      return internalPath;

    // A single replace pass can leave doubles: "//a///b" becomes "/a//b" and then "/a/b", and the
    // leading-slash step below then gives "a/b".
    while (internalPath.indexOf("//") != -1)
      internalPath = internalPath.replace("//", "/");

    if (internalPath.charAt(0) == '/')
      internalPath = internalPath.substring(1);
    return internalPath;
  }

  /**
   * Each subclass returns its own nested root and file types, whose getFS gives back that
   * subclass's singleton.
   */
  abstract protected InternalFile createFSRoot(InternalFile root);
  abstract protected InternalFile createStreamRoot(InternalFile root);
  abstract protected InternalFile createFile(ArRootFile root, String internalPath);
}
