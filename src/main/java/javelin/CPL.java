package javelin;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ICPL;
import com.bea.compiler.ICPLFeature;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.IFileListener;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ISourceFile;
import com.bea.languages.java.ICPLBuilder;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;
import org.apache.xmlbeans.SchemaTypeLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javelin.java.IJavaLocator;
import javelin.java.JavaClassFile;
import javelin.java.JavaSourceFile;
import javelin.java.typesystem.DuplicateType;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeSet;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.Name;
import javelin.java.typesystem.ParamType;
import javelin.java.typesystem.TypeSet;
import javelin.java.typesystem.UnresolvedClass;
import javelin.xml.TypeSystemFactory;

import workshop.util.filesystem.FS;

/**
 *  This class is Javelin's central model object.  It ties together a bunch of source files, class
 *  files, a classpath (list of all the binary files and directories that can be referenced), and a
 *  list of java builders.  CPL's can be stacked on top of one another and registered with
 *  the overall Application.  The class contains the basic information about the resources that
 *  belong to a build, provides the lookup facilities to get to type information (from both the
 *  archives and the source files), and provides the basic interface to take action on the objects
 *  that it contains.  See individual method documentation for details.  <br/> All methods are
 *  non-atomic unless explicitly stated otherwise.  Any calls to this class should be placed in a
 *  synchronized(cpl.getLock()) block where appropriate.
 */
public final class CPL implements ICPL, IEncoding.Context
{
  public final Application _app;

  private final String _name;

  public final Set<IFile> _sourcePaths = Collections.synchronizedSet(new HashSet<IFile>());

  private final Map<IFile, SourceFile> _sourceFiles = new HashMap<IFile, SourceFile>(100);

  private final Map<IFile, Map<Object, ICheckResult>> _checkResults
    = Collections.synchronizedMap(new HashMap<IFile, Map<Object, ICheckResult>>());

  private final Map<IFile, JavaClassFile> _classFiles
    = Collections.synchronizedMap(new HashMap<IFile, JavaClassFile>());

  private final Map _changeListeners = Collections.synchronizedMap(new HashMap());

  private List<JavaSourceFile> _generatedSchemaBindingFiles;

  /**
   * Entries are BinaryRoots and parent CPLs.  Holding the lock on _binPaths keeps the list stable.
   */
  private final List _binPaths = Collections.synchronizedList(new ArrayList());

  private Map<Class, ICPLBuilder> _builders;

  private boolean _binPathsSet = false;

  public final Object _lock = new Object();

  private final Object _atomicLock = new Object();

  boolean _nestedOutput;

  private Set _missingJavelinFiles;

  private Set _missingDirectories;

  /**
   * Scratch space for split(), which is synchronized because every call shares this array.
   */
  private int[] _splitArray = new int[10];

  private final Map<IJavelinFile, DiagnosticList> _filesWithDiags;

  private ClassLoader _classLoader;

  private final Map _features = Collections.synchronizedMap(new HashMap());

  /**
   * Set while outdateEclipsedDependencies runs on this CPL, to stop recursion from coming back
   * into it.
   */
  private boolean _midBounce = false;

  private final Object _schemaCompilationLock = new Object();

  private volatile SchemaTypeLoader _schemaTypeLoader;

  private HashSet<CPL> _childCPLs = new HashSet<CPL>();

  CPL(Application app, String name)
  {
    _app = app;
    _name = name;
    _filesWithDiags = new ConcurrentHashMap<IJavelinFile, DiagnosticList>();
    // The miss caches exist only in commandline mode, so code that reads them must run only in
    // that mode.
    if (_app.getJavelin().isCommandline())
    {
      _missingJavelinFiles = Collections.synchronizedSet(new HashSet(513));
      _missingDirectories = Collections.synchronizedSet(new HashSet(513));
    }
  }

  public String getName()
  {
    return _name;
  }

  public Object getLock()
  {
    assert assertLockingCorrect();
    return _lock;
  }

  public Object getSchemaCompilationLock()
  {
    return _schemaCompilationLock;
  }

  private boolean assertLockingCorrect()
  {
    // Re-entering this CPL's own lock is always allowed. The remaining checks apply only to a
    // first acquisition.
    if (Thread.holdsLock(_lock))
    {
      return true;
    }
    // Lock order: a CPL lock must never be taken while holding the Application lock, the Javelin
    // lock or another CPL's lock. This method always returns true, so it can sit inside an assert
    // and run only when assertions are enabled.
    assert !Thread.holdsLock(_app._lock) : "Attempt to get CPL lock while holding App lock";
    assert !Thread.holdsLock(_app.getJavelin().getLock())
      : "Attempt to get CPL lock while holding Javelin lock";
    
    // assert that we're not holding anyone else's lock
    List cpls = _app.getCPLs();
    for (Iterator iter = cpls.iterator(); iter.hasNext();)
    {
      CPL cpl = (CPL)iter.next();
      if (cpl != this)
      {
        assert !Thread.holdsLock(cpl._lock)
          : "Attempt to get CPL lock on " + this.toString() + " while holding lock on " + cpl.toString();
      }
    }

    return true;
  }

  private List getInternalBinaryPaths()
  {
    synchronized (_binPaths)
    {
      return new ArrayList(_binPaths);
    }
  }

  public List getBinaryPaths()
  {
    // parent CPLs are returned themselves rather than their binary paths
    synchronized (_binPaths)
    {
      final List result = new ArrayList(_binPaths.size());
      for (Iterator iter = _binPaths.iterator(); iter.hasNext();)
      {
        Object obj = iter.next();
        if (obj instanceof ICPL)
        {
          result.add(obj);
        }
        else
        {
          assert (obj instanceof BinaryRoot)
            : "Found entry in _binPaths that was a " + obj.getClass();
          final BinaryRoot dir = (BinaryRoot)obj;
          result.add(dir.getIFile());
        }
      }
      return result;
    }
  }

  public void initializeBinaryPaths(List binaryPaths)
  {
    List newBinPaths = new ArrayList(binaryPaths.size());
    Collection<CPL> parentCPLs = new ArrayList<CPL>(binaryPaths.size());
    Iterator iter = binaryPaths.iterator();
    while (iter.hasNext())
    {
      Object entry = iter.next();
      if (entry instanceof IFile)
      {
        IJavelinFile binRoot = _app.createJavelinFile(this, (IFile)entry);
        // createJavelinFile may return null for a path it does not recognise. A plain BinaryRoot
        // is used in that case.
        if (binRoot == null)
        {
          binRoot = new BinaryRoot(this, (IFile)entry);
        }
        // Outside commandline mode, archive types are created eagerly. In commandline mode they
        // are found lazily through getJavaFile and doesDirectoryExist.
        if (binRoot.isArchive() && !this.getApplication().getJavelin().isCommandline())
        {
          ((Jar)binRoot).createTypes();
        }

        assert (binRoot instanceof BinaryRoot) : "binRoot for " + entry + " is " + binRoot.getClass();
        newBinPaths.add(binRoot);
      }
      else
      {
        assert (entry instanceof CPL)
          : "Attempt to insert item into binPaths that was neither an IFile nor a CPL: " + entry.getClass();
        assert entry != this :
          "Attempt to initialize CPL that contains itself in the binary path.  " + getName();
        newBinPaths.add(entry);
        parentCPLs.add((CPL)entry);
      }
    }

    // The new list is built without a lock and swapped in under the _binPaths lock in one step, so
    // readers see either the old path or the new one. Parent CPLs are told about this child while
    // that lock is held.
    synchronized (_binPaths)
    {
      _binPaths.clear();
      _binPaths.addAll(newBinPaths);
      _binPathsSet = true;
      for (Iterator<CPL> it = parentCPLs.iterator(); it.hasNext();)
      {
        it.next().addChildCPL(this);
      }
    }
  }

  /**
   * Replaces the binary paths of an already initialized CPL; used when bouncing the CPL.
   */
  private void setBinaryPaths(List binaryPaths, Set outdatedFiles)
  {
    // This is only valid after initializeBinaryPaths and outside commandline mode.
    assert _binPathsSet : "Attempt to bounce CPL before it was initialized";
    assert !getApplication().getJavelin().isCommandline() : "Attempt to bounce CPL in commandline mode";

    List oldBinDirs = getBinaryDirs();
    List newBinPaths = new ArrayList(binaryPaths.size());
    Set<CPL> parentCPLs = new HashSet<CPL>(binaryPaths.size());
    Collection<CPL> oldParentCPLs = getParentCPLs();

    Iterator iter = binaryPaths.iterator();
    while (iter.hasNext())
    {
      Object entry = iter.next();
      if (entry instanceof IFile)
      {
        boolean alreadyExists = false;
        IJavelinFile binRoot = null;
        for (Iterator oldBinIter = oldBinDirs.iterator(); oldBinIter.hasNext();)
        {
          BinaryRoot oldRoot = (BinaryRoot)oldBinIter.next();
          // Roots already on the old path are matched by IFile and reused with their existing
          // types. Only archives that are actually new create types, and they report the files
          // they outdate.
          if (oldRoot.getIFile().equals(entry))
          {
            alreadyExists = true;
            binRoot = oldRoot;
            break;
          }
        }
        if (!alreadyExists)
        {
          binRoot = _app.createJavelinFile(this, (IFile)entry);
        }
        if (binRoot == null)
        {
          binRoot = new BinaryRoot(this, (IFile)entry);
        }
        if (!alreadyExists && binRoot.isArchive())
        {
          ((Jar)binRoot).createTypesWithDependencies(outdatedFiles);
        }

        assert (binRoot instanceof BinaryRoot) : "binRoot for " + entry + " is " + binRoot.getClass();
        newBinPaths.add(binRoot);
      }
      else
      {
        assert (entry instanceof CPL)
          : "Attempt to insert item into binPaths that was neither an IFile nor a CPL: " + entry.getClass();
        assert entry != this : "Attempt to set CPL binary path that includes itself.  " + getName();
        newBinPaths.add(entry);
        parentCPLs.add((CPL)entry);
      }
    }

    synchronized (_binPaths)
    {
      _binPaths.clear();
      _binPaths.addAll(newBinPaths);
      _binPathsSet = true;
      for (Iterator<CPL> it = parentCPLs.iterator(); it.hasNext();)
      {
        it.next().addChildCPL(this);
      }
      for (Iterator<CPL> oldParentIter = oldParentCPLs.iterator(); oldParentIter.hasNext();)
      {
        CPL c = oldParentIter.next();
        // Parents that are no longer on the path stop listing this CPL as a child.
        if (!parentCPLs.contains(c))
        {
          c.removeChildCPL(this);
        }
      }
    }
  }

  public boolean isBinaryPathsSet()
  {
    synchronized (_binPaths)
    {
      return _binPathsSet;
    }
  }

  public void addChildCPL(CPL cpl)
  {
    synchronized (getLock())
    {
      _childCPLs.add(cpl);
    }
  }

  public void removeChildCPL(CPL cpl)
  {
    synchronized (getLock())
    {
      _childCPLs.remove(cpl);
    }
  }

  /**
   * This method deletes this cpl and everything inside.
   * 
   * @param outdatedSourceFiles
   *          A set that collects the source files outdated by the deletion.
   */
  public void delete(Set outdatedSourceFiles)
  {
    // The CPL is removed from the application before its files are deleted, and every deletion
    // adds to the same outdated set.
    _app.removeCPL(this, outdatedSourceFiles);
    Set sourceFiles = getSourceFiles();
    for (Iterator iter = sourceFiles.iterator(); iter.hasNext();)
    {
      ISourceFile sf = (ISourceFile)iter.next();
      sf.delete(outdatedSourceFiles);
    }
    // The values are copied first, so the loop does not iterate the live map while class files are
    // being deleted.
    Set classFiles = new HashSet(_classFiles.values());
    for (Iterator iter = classFiles.iterator(); iter.hasNext();)
    {
      JavaClassFile cf = (JavaClassFile)iter.next();
      cf.delete(outdatedSourceFiles);
    }
    List binaryEntries = getBinaryDirs();
    for (int i = 0, len = binaryEntries.size(); i < len; i++)
    {
      BinaryRoot binRoot = (BinaryRoot)binaryEntries.get(i);
      binRoot.delete(outdatedSourceFiles);
    }
  }

  public Application getApplication()
  {
    return _app;
  }

  public Set getSourceFiles()
  {
    synchronized (getLock())
    {
      return new HashSet(_sourceFiles.values());
    }
  }

  public SourceFile getSourceFile(IFile file)
  {
    synchronized (getLock())
    {
      return _sourceFiles.get(file);
    }
  }

  public JavaClassFile getClassFile(IFile file)
  {
    return _classFiles.get(file);
  }

  public Map getFilesWithDiagnostics()
  {
    // A snapshot copy is returned, so callers can iterate it while diagnostics keep changing.
    return new HashMap(_filesWithDiags);
  }

  public ICheckResult getLastCheckResult(IFile file, String className)
  {
    Map m = (Map)_checkResults.get(file);
    if (m == null)
    {
      return null;
    }
    return (ICheckResult)m.get(className);
  }

  public void setLastCheckResult(ISourceFile sf, String className, ICheckResult checkResult,
                                 Set outdatedSourceFiles)
  {
    // This assertion only prints warnings and never fails.
    assert assertTestCheckResult(className, checkResult, sf.getIFile());

    ICheckResult lastResult;

    // synchronize over the checkresults map so that removeSourceFile
    // cannot interfere with the compare
    synchronized (_checkResults)
    {

      // clear check results if null
      if (checkResult == null)
      {
        // A null result removes the entry for className. The per-file map is dropped once it
        // becomes empty, so no empty maps stay in _checkResults.
        Map m = (Map)_checkResults.get(sf.getIFile());
        if (m != null)
        {
          m.remove(className);
          if (m.size() == 0)
          {
            _checkResults.remove(sf.getIFile());
          }
        }
        return;
      }

      // Storing and reading the previous value happen in one locked step. The comparison and the
      // outdating of anti-dependencies happen after the lock is released.
      Map m = (Map)_checkResults.get(sf.getIFile());
      if (m == null)
      {
        lastResult = null;
        m = new HashMap(2);
        m.put(className, checkResult);
        _checkResults.put(sf.getIFile(), m);
      }
      else
      {
        lastResult = (ICheckResult)m.put(className, checkResult);
      }
    }

    // don't do anything if we're setting the same value as before
    if (checkResult == lastResult)
    {
      return;
    }

    // if we don't have a diff, don't do anything
    if (!checkResult.diff(lastResult))
    {
      return;
    }

    // check results have changed
    _app.outdateFileCheckAntiDeps(sf, outdatedSourceFiles);
  }

  private boolean assertTestCheckResult(String className, ICheckResult checkResult, IFile file)
  {
    // make sure an empty map isnt being returned
    if (checkResult instanceof Map)
    {
      Map map = (Map)checkResult;
      // An empty map other than Collections.EMPTY_MAP draws a warning, because the caller is
      // expected to use null for no result.
      if (map.size() == 0 && map != Collections.EMPTY_MAP)
      {
        if (className != null)
        {
          System.err.println("WARNING: analyzer (" + className + ") checking " + file
            + " produced an empty map. Null should be used instead to save space");
        }
        else
        {
          System.err.println("Warning: checking " + file
            + " produced an empty map from its language. Null should be used instead to save space");
        }
      }
    }
    return true;
  }

  public void addFileWithDiagnostics(IJavelinFile file, DiagnosticList diags)
  {
    _filesWithDiags.put(file, diags);
  }

  public DiagnosticList getDiagnosticsForFile(IJavelinFile file)
  {
    return (DiagnosticList)_filesWithDiags.get(file);
  }

  public void removeFileWithDiagnostics(IJavelinFile file)
  {
    _filesWithDiags.remove(file);
  }

  public void removeSourceFile(ISourceFile sourceFile)
  {
    // _filesWithDiags is a concurrent map, so it is updated without taking the CPL lock.
    _filesWithDiags.remove(sourceFile);
    synchronized (getLock())
    {
      _sourceFiles.remove(sourceFile.getIFile());
      _checkResults.remove(sourceFile.getIFile());
    }
  }

  public void removeClassFile(JavaClassFile classFile)
  {
    _filesWithDiags.remove(classFile);
    _classFiles.remove(classFile.getIFile());
  }

  public Set<IFile> getSourcePaths()
  {
    synchronized (_sourcePaths)
    {
      return new HashSet<IFile>(_sourcePaths);
    }
  }

  public ITypeInfo getType(Name name)
  {
    ITypeInfo info = _app.getType(name, this);
    return info;
  }

  /**
   *  This method will find a type that corresponds to this TypeSet.  If any of the types in the
   *  set are source types of this CPL, the first one found is returned.  Otherwise this CPL's
   *  binary path determines the order in which types are found, and the type that comes first in
   *  the binary path is returned.
   */
  public ITypeInfo getType(TypeSet typeSet)
  {
    List localSourceTypes = new ArrayList();
    List localBinTypes = new ArrayList();
    // SimpleTypeSet does not merge entries with the same source, so every type from another CPL is
    // kept for the parent CPL lookups below.
    TypeSet otherTypes = new SimpleTypeSet();
    ITypeInfo[] types = typeSet.getTypes();
    for (int i = 0; i < types.length; i++)
    {
      ITypeInfo type = types[i];
      ICPL cpl = type.getCPL();
      if (cpl == this)
      {
        // archive types and non-source types are both treated as binary types
        if (!(type.getDiskFile() instanceof Jar) && type.getDeclaringFile().isSource())
        {
          localSourceTypes.add(type);
        }
        else
        {
          localBinTypes.add(type);
        }
      }
      else
      {
        otherTypes.add(type);
      }
    }

    if (localSourceTypes.size() > 0)
    {
      // the same type may have been declared twice within the same file; in
      // that case the first declaration is used
      ITypeInfo type = (ITypeInfo)localSourceTypes.get(0);
      // Duplicate declarations in one file resolve to the first declaration.
      if (type instanceof DuplicateType)
      {
        return (ITypeInfo)((DuplicateType)type).getDuplicateTypes().get(0);
      }
      return type;
    }

    for (Iterator iter = getInternalBinaryPaths().iterator(); iter.hasNext();)
    {
      Object obj = iter.next();
      if (obj instanceof BinaryRoot)
      {
        final IFile rootDir = ((BinaryRoot)obj).getIFile();
        // check each type's disk file for a match with this binary root
        for (Iterator typeIterator = localBinTypes.iterator(); typeIterator.hasNext();)
        {
          ITypeInfo type = (ITypeInfo)typeIterator.next();
          assert (type.getCPL() == this) : "Found file in localBinTypes that does not belong to this CPL";
          IFile file = type.getDiskFile().getIFile();
          // An archive type matches only the root that is that archive. A type inside an archive
          // is matched by the archive it sits in. A directory type matches any root that is one of
          // its ancestor directories.
          if (file.isArchive())
          {
            if (file.equals(rootDir))
            {
              return type;
            }
          }
          else if (file.isInArchive())
          {
            file = FS.getArchiveRoot(file);
            if (file.equals(rootDir))
            {
              return type;
            }
          }
          else
          {
            // walk up the directories looking for the root
            while (file != null)
            {
              if (file.equals(rootDir))
              {
                return type;
              }
              file = file.getParentIFile();
            }
          }
        }
      }
      else
      {
        assert (obj instanceof CPL) : "Object in bin paths neither CPL nor Directory: " + obj;
        final CPL cpl = (CPL)obj;
        // A parent CPL is offered only the types that belong to other CPLs. It applies the same
        // rules recursively, so the first binary entry that can supply a type wins.
        ITypeInfo type = cpl.getType(otherTypes);
        if (type != null)
        {
          return type;
        }
      }

    }

    return null;
  }

  /**
   *  This will return the JavaFile corresponding to the given partially
   *  qualified path.  If a Java source file and a Java class file both
   *  correspond to the path, then the source file is returned only if it is
   *  newer than the class file.  If no file can be found, null is returned.
   * 
   *  The partial path should be relative to the source paths of the CPL or the
   *  jar roots of the CPL.  For example, {"foo", "bar", "TestClass"} on
   *  an archive foo.jar will return foo/bar/TestClass.class within that
   *  archive, and will return null if it does not exist.
   *  The way this works is it looks in all the source paths for possible
   *  matches, and then left-to-right in the bin paths, returning as early as
   *  possible.
   *  Only has effect in commandline compile mode
   * 
   * @param partialPath
   *          a String[], one part per array element
   * @return the BaseLanguageFile corresponding to the path and file info
   */
  public BaseLanguageFile getJavaFile(String[] partialPath)
  {
    // Outside commandline mode nothing is looked up and null is returned.
    if (!_app.getJavelin().isCommandline())
    {
      return null;
    }

    StringBuilder buf = new StringBuilder();
    for (int i = 0, len = partialPath.length; i < len; i++)
    {
      buf.append(partialPath[i]);
      if (i != len - 1)
      {
        buf.append('/');
      }
    }
    final String partiallyQualifiedPath = buf.toString();

    // no point in looking up stuff we've never found before
    if (_missingJavelinFiles.contains(partiallyQualifiedPath))
    {
      return null;
    }

    // first seek out possibility in source path
    int lastSlashIndex = partiallyQualifiedPath.lastIndexOf('/');
    // the partial path to the directory where the file may exist
    String directoryPath = partiallyQualifiedPath.substring(0, lastSlashIndex > -1 ? lastSlashIndex
      : 0);
    // start of the filename.  If foo.js exists in the directory, foo would be
    // the file prefix, as there could also be foo.java and foo.class
    String filePrefix = partiallyQualifiedPath.substring(lastSlashIndex + 1,
                                                         partiallyQualifiedPath.length());

    BaseLanguageFile sourcePathFile = null, binaryPathFile = null;

    List binPaths;

    // The binary path snapshot is taken under this CPL's lock, but parent CPLs are queried only
    // after the lock is released. assertLockingCorrect forbids taking another CPL's lock while
    // this one is held.
    synchronized (getLock())
    {
      sourceSearch:
      for (Iterator iter = _sourcePaths.iterator(); iter.hasNext();)
      {
        IFile srcDir = (IFile)iter.next();
        // the directory that might possibly contain a java file
        IFile dir = FS.getIFile(srcDir, directoryPath);
        if (dir == null)
        {
          continue;
        }
        if (!dir.exists())
        {
          continue;
        }

        // contains all the files in that directory
        IFile[] files = dir.listIFiles();
        if (files == null)
        {
          continue;
        }

        // linear scan for files that could be Java files
        for (int i = 0; i < files.length; i++)
        {
          IFile file = files[i];
          String name = file.getName();

          // the name of the javafile i'm looking for can be one of the following:
          // filePrefix.X.EXTENSION where X is any string and EXTENSION is any accepted extension
          // filePrefix.EXTENSION

          int index = name.lastIndexOf('.');
          if (index != -1)
          {
            // Only the text before the last dot is compared with filePrefix. "Baz.java" matches
            // the prefix "Baz", but "Baz.x.java" has the prefix "Baz.x" and does not.
            String prefix = name.substring(0, name.lastIndexOf("."));
            String ext = name.substring(name.lastIndexOf(".") + 1);
            if (filePrefix.equals(prefix)
              && _app.getJavelin().getJavaFileExtensions().contains(ext))
            {

              // file is now a potential match for a source file.  It could be a SourceFile in this
              // cpl
              ISourceFile sf = getSourceFile(file);
              if (sf != null)
              {
                return (SourceFile)sf;
              }

              // The first match across the source paths ends the search. _sourcePaths is a set, so
              // when several source paths hold a match, which one wins is not defined.
              sourcePathFile = (BaseLanguageFile)_app.createJavelinFile(this, file);
              break sourceSearch;
            }
          }
        }
      }
      // snag a list of binary paths for investigation outside of lock
      binPaths = getInternalBinaryPaths();
    }

    // Binary entries are searched in order, and the first entry that yields a file ends the loop.
    for (Object obj : binPaths)
    {
      if (obj instanceof CPL)
      {
        CPL cpl = (CPL)obj;
        binaryPathFile = cpl.getJavaFile(partialPath);
        if (binaryPathFile == null)
        {
          // didn't find anything, could still be in archives
          continue;
        }
      }
      else
      {
        assert (obj instanceof BinaryRoot) : "Found entry in binpaths that was neither a CPL nor a Directory: "
          + obj.getClass();

        String path = partiallyQualifiedPath + ".class";
        if (obj instanceof Jar)
        {
          // path resembles filename.jar/com/foo/bar/baz.class
          Jar jar = (Jar)obj;
          if (jar.doesFileExist(path))
          {
            Name name = _app.toName(partiallyQualifiedPath, '/');
            UnresolvedClass uClass = new UnresolvedClass(name, jar);
            // Class files found inside a Jar get an UnresolvedClass placeholder. They are not put
            // into _classFiles.
            binaryPathFile = new JavaClassFile(uClass, path);
          }
          else
          {
            continue;
          }
        }
        else
        {
          IFile binDir = ((BinaryRoot)obj).getIFile();

          IFile file = FS.getIFile(binDir, path);
          if (file == null || !file.isFileExact())
          {
            continue;
          }

          JavaClassFile classFile = (JavaClassFile)_classFiles.get(file);
          if (classFile != null)
          {
            return classFile;
          }

          binaryPathFile = (JavaClassFile)_app.createJavelinFile(this, file);
        }
      }
      break; // we found a file from our search, so we're done
    }

    // resolve conflicts between source & class files
    if (binaryPathFile == null && sourcePathFile == null)
    {
      // remember the miss so it isn't looked up again
      _missingJavelinFiles.add(partiallyQualifiedPath);
      return null;
    }

    boolean useSourcePathFile;
    if (binaryPathFile == null)
    {
      useSourcePathFile = true;
    }
    else if (sourcePathFile == null)
    {
      useSourcePathFile = false;
    }
    else
    {
      // When both a source and a class file exist, the source file wins only if it is strictly
      // newer. With equal timestamps the class file is used.
      long stime = sourcePathFile.getIFile().lastModified();
      long btime = binaryPathFile.getIFile().lastModified();
      useSourcePathFile = stime > btime;
    }

    if (useSourcePathFile)
    {
      synchronized (getLock())
      {
        // there might already be a match...
        ISourceFile sf = getSourceFile(sourcePathFile.getIFile());
        if (sf != null)
        {
          sourcePathFile = (SourceFile)sf;
        }
        else if (sourcePathFile instanceof SourceFile)
        {
          _sourceFiles.put(sourcePathFile.getIFile(), (SourceFile)sourcePathFile);
        }
        return sourcePathFile; // (source path file wins)
      }
    }
    else
    {
      // Only loose class files owned by this CPL are cached. Files returned by a parent CPL stay
      // with that CPL.
      if (binaryPathFile.getCPL() == this && !binaryPathFile.getIFile().isArchive())
      {
        _classFiles.put(binaryPathFile.getIFile(), (JavaClassFile)binaryPathFile);
      }
      return binaryPathFile;
    }
  }

  /**
   * Checks whether the directory exists under the source paths or binary paths.  Only has effect
   * in commandline compile mode.
   */
  public boolean doesDirectoryExist(String[] partialPath)
  {
    // Outside commandline mode this always reports false.
    if (_app.getJavelin().isCommandline())
    {
      StringBuilder buf = new StringBuilder();
      for (int i = 0, len = partialPath.length; i < len; i++)
      {
        buf.append(partialPath[i]);
        if (i != len - 1)
        {
          buf.append('/');
        }
      }
      return doesDirectoryExist(buf.toString());
    }
    else
    {
      return false;
    }
  }

  private boolean doesDirectoryExist(final String partiallyQualifiedPath)
  {
    assert _app.getJavelin().isCommandline() : "doesDirectoryExist() called in IDE-mode";

    // Missing directories are cached permanently, in the same way as _missingJavelinFiles.
    if (_missingDirectories.contains(partiallyQualifiedPath))
    {
      return false;
    }

    String[] partialPathArray = split(partiallyQualifiedPath, '/');
    // An empty path gives zero parts from split and is rejected.
    if (partialPathArray.length < 1)
    {
      throw new IllegalArgumentException("No path entered: " + partiallyQualifiedPath);
    }

    List partialPath = new ArrayList(partialPathArray.length);
    for (int i = 0; i < partialPathArray.length; i++)
    {
      partialPath.add(partialPathArray[i]);
    }

    List binPaths;

    synchronized (getLock())
    {
      for (Iterator iter = _sourcePaths.iterator(); iter.hasNext();)
      {
        IFile srcDir = (IFile)iter.next();

        IFile dir = FS.getIFile(srcDir, partiallyQualifiedPath);
        if (dir != null && dir.existsExact() && dir.isDirectory())
        {
          return true;
        }
      }

      // now look in this CPL's binary path
      binPaths = getInternalBinaryPaths();
    }

    for (Iterator iter = binPaths.iterator(); iter.hasNext();)
    {
      Object obj = iter.next();
      if (obj instanceof CPL)
      {
        CPL cpl = (CPL)obj;
        if (cpl.doesDirectoryExist(partiallyQualifiedPath))
        {
          return true;
        }
      }
      else
      {

        assert (obj instanceof BinaryRoot) : "Found entry in binpaths that was neither a CPL nor a BinaryRoot: "
          + obj.getClass() + ": " + obj;
        if (obj instanceof Jar)
        {
          final Jar jar = (Jar)obj;
          if (jar.doesDirectoryExist(partiallyQualifiedPath))
          {
            return true;
          }
        }
        else
        {
          final BinaryRoot binDir = (BinaryRoot)obj;
          final IFile dir = FS.getIFile(binDir.getIFile(), partiallyQualifiedPath);
          if (dir != null && dir.existsExact() && dir.isDirectory())
          {
            return true;
          }
        }
      }
    }

    _missingDirectories.add(partiallyQualifiedPath);
    return false;
  }

  /**
   * Sets the paths that matched source files could be in when being compiled. The order of this
   * list is NOT significant (as notably differentiated from the binary path), as the order in which
   * source paths are used in a CPL is insignificant.
   */
  public void setSourcePaths(IFile[] paths)
  {
    // The set is built and swapped under this CPL's lock, so the lock order here is CPL lock then
    // _sourcePaths.
    Set<IFile> newSourcePaths = new HashSet<IFile>();
    synchronized (getLock())
    {
      for (int i = 0; i < paths.length; i++)
      {
        newSourcePaths.add(paths[i]);
      }
      updateSourcePaths(newSourcePaths);
    }
  }

  /**
   * Updates the source paths, storing their canonical form.
   */
  private void updateSourcePaths(Set<IFile> newSourcePaths)
  {
    synchronized (_sourcePaths)
    {
      _sourcePaths.clear();
      for (Iterator<IFile> it = newSourcePaths.iterator(); it.hasNext();)
      {
        final IFile ifile = it.next();
        // Canonical forms are stored so that getJavaFile and doesDirectoryExist resolve paths
        // against a single form of each directory.
        _sourcePaths.add(ifile.getCanonicalIFile());
      }
    }
  }

  /**
   *  Returns all the directories that should be considered to form the binary path for
   *  this CPL.  Directories that come first in the list will be searched before those that
   *  follow.
   */
  public List<BinaryRoot> getBinaryDirs()
  {
    List<BinaryRoot> list = new ArrayList<BinaryRoot>();
    final List binPaths = getInternalBinaryPaths();
    for (Iterator iter = binPaths.iterator(); iter.hasNext();)
    {
      final Object entry = iter.next();
      // Parent CPLs are left out. Only this CPL's own roots are returned, in search order.
      if (entry instanceof BinaryRoot)
      {
        list.add((BinaryRoot)entry);
      }
    }
    return list;
  }

  /**
   * Appends the whole classpath in a form suitable for the classpath argument to a java program to
   * the string buffer.
   * 
   *  @param buffer
   *  The stringbuffer to add the classpath to
   *  @exception NullPointerException
   *  if buffer is null
   */
  public void getBinaryPathString(StringBuilder buffer)
  {
    List binPaths = getBinaryPaths();
    int size = binPaths.size();
    for (int i = 0; i < size; i++)
    {
      Object path = binPaths.get(i);
      if (i != 0)
      {
        buffer.append(File.pathSeparatorChar);
      }
      // A parent CPL contributes its own full binary path in place, recursively.
      if (path instanceof CPL)
      {
        ((CPL)path).getBinaryPathString(buffer);
      }
      else
      {
        IFile file = (IFile)path;
        buffer.append(file.getFile().getAbsolutePath());
      }
    }
  }

  public ClassLoader getClassLoader()
  {
    synchronized (_atomicLock)
    {
      return _classLoader;
    }
  }

  public void setClassLoader(ClassLoader classLoader)
  {
    synchronized (_atomicLock)
    {
      _classLoader = classLoader;
    }
  }

  public IClass resolveClass(String[] parts, int resolutionState)
  {
    // unlike getResolvedClass(), this does not track dependencies
    StringBuilder partsSoFar = new StringBuilder(); // cache for unresolved reference lookups
    boolean lastWasPackage = true;
    Object last = _app.getRootPackage();
    for (int i = 0; i < parts.length && last != null; i++)
    {
      if (i != 0)
      {
        if (lastWasPackage)
        {
          partsSoFar.append('/');
        }
        else
        {
          partsSoFar.append('$');
        }
      }
      partsSoFar.append(parts[i]);
      if (lastWasPackage)
      {
        IPackage pkg = (IPackage)last;
        ITypeSet typeSet = pkg.getTypeSet(parts[i]);
        // This does not record dependencies. Callers that need recompilation tracking use
        // getResolvedClass.
        last = typeSet == null ? null : typeSet.getType(this);
        if (last != null)
        {
          lastWasPackage = false;
        }
        else
        {
          // try looking for a javafile if a Java file doesn't yet exist
          IJavelinFile file = null;
          if (_app.getJavelin().isCommandline())
          {
            file = getJavaFile(partsSoFar.toString().split("/"));
          }
          if (file != null)
          {
            lastWasPackage = false;
            StringBuilder nameSB = new StringBuilder();
            for (int j = 0; j <= i; j++)
            {
              if (j != 0)
              {
                nameSB.append('.');
              }
              nameSB.append(parts[j]);
            }
            ITypeInfo unresolvedClass = new UnresolvedClass(_app.toName(nameSB.toString()), file);
            last = unresolvedClass;
          }
        }

        if (last == null)
        {
          // this may be asked for a type that doesn't exist; in commandline mode the
          // package is created so that subsequent calls don't have to resolve again
          IPackage newPackage = pkg.getSubPackage(parts[i]);
          if (newPackage == null)
          {
            if (_app.getJavelin().isCommandline())
            {
              newPackage = ((javelin.java.typesystem.Package)pkg).addPackage(parts[i]);
            }
          }
          last = newPackage;
        }
      }
      else
      {
        assert last instanceof ITypeInfo : "Expected an ITypeInfo. Last is: " + last.getClass();
        // As in getResolvedClass, an enclosing type is taken to phase 3 before its member type is
        // looked up.
        IClass clazz = resolveToPhase((ITypeInfo)last, 3);
        last = clazz.getType(parts[i]);
      }
    }
    if (!lastWasPackage && last != null)
    {
      return resolveToPhase((ITypeInfo)last, resolutionState);
    }
    return null;
  }

  /**
   * Resolves the given <code>ITypeInfo</code> to at least the given phase.
   */
  public IClass resolveToPhase(ITypeInfo type, int desiredResolution)
  {
    // A type already at or above the requested phase is returned unchanged.
    if (type.getResolutionState() >= desiredResolution)
    { // its ok to overkill
      return (IClass)type;
    }
    if (type.isParameterizedClass())
    {
      ParamType pt = (ParamType)type;
      IClass declaredClass = resolveToPhase(pt.getTypeDeclaration(), desiredResolution);
      // A new ParamType is built only when resolution returned a different declaration object.
      // Otherwise the same instance is returned.
      if (declaredClass != pt.getTypeDeclaration())
      {
        return pt.updateDeclaration(declaredClass);
      }
      else
      {
        return pt;
      }
    }
    else
    {
      ITypeInfo typeFromPkgTree = getType(type.getName());
      if (typeFromPkgTree != null && typeFromPkgTree.getResolutionState() >= desiredResolution)
      {
        // type was added to the type tree by getType() in a more resolved state
        return (IClass)typeFromPkgTree;
      }
    }

    if (type.isSource())
    {
      JavaSourceFile sf = (JavaSourceFile)type.getDeclaringFile();
      return sf.incResolve(type, desiredResolution, null);
    }

    JavaClassFile cf = (JavaClassFile)type.getDeclaringFile();
    return cf.resolve(type, desiredResolution);
  }

  public IClass getResolvedClass(final String fullyQualifiedName,
                                 final SourceFile requestingFile,
                                 final Set outdatedDependencies,
                                 final Object trackingObject)
  {
    assert JavelinUtil.assertCallAllowed();
    // Null and "" are rejected. Other names are split on '.', and an empty segment such as the one
    // in "a..b" never creates a package.
    if (fullyQualifiedName == null)
    {
      throw new IllegalArgumentException("cannot resolve null");
    }
    if (fullyQualifiedName.equals(""))
    {
      throw new IllegalArgumentException("cannot resolve the empty string");
    }

    final String[] parts = split(fullyQualifiedName, '.');

    // The lookup path separates package levels with '/' and nested types with '$'. Only the
    // segments up to the first type found are passed to getJavaFile. For "a.b.C", the lookups are
    // "a", then "a/b", then "a/b/C".
    StringBuilder partsSoFar = new StringBuilder(); // cache for unresolved reference lookups
    boolean lastWasPackage = true;
    Object last = _app.getRootPackage();
    for (int i = 0; i < parts.length && last != null; i++)
    {
      if (i != 0)
      {
        if (lastWasPackage)
        {
          partsSoFar.append('/');
        }
        else
        {
          partsSoFar.append('$');
        }
      }
      partsSoFar.append(parts[i]);

      if (lastWasPackage)
      {
        IPackage pkg = (IPackage)last;
        ITypeSet typeSet = pkg.getTypeSet(parts[i]);
        if (typeSet != null)
        {
          ITypeInfo type = typeSet.getType(this);
          if (type != null)
          {
            lastWasPackage = false;
            // A dependency is recorded for every type step, including enclosing types. A change to
            // an outer class therefore also outdates the requesting file.
            last = type;

            // record the dependency on the file that declares the type
            _app.addDependency(requestingFile, type.getDiskFile());
            continue;
          }
        }

        // try looking for a javafile if a Java file doesn't yet exist
        IJavelinFile file = null;
        if (_app.getJavelin().isCommandline())
        {
          file = getJavaFile(partsSoFar.toString().split("/"));
        }
        if (file != null)
        {
          lastWasPackage = false;
          StringBuilder nameSB = new StringBuilder();
          for (int j = 0; j <= i; j++)
          {
            if (j != 0)
            {
              nameSB.append('.');
            }
            nameSB.append(parts[j]);
          }
          ITypeInfo unresolvedClass = new UnresolvedClass(_app.toName(nameSB.toString()), file);
          last = unresolvedClass;
        }
        else
        {
          IPackage newPackage = pkg.getSubPackage(parts[i]);
          if (newPackage == null)
          {
            // in commandline mode create the package, skipping empty name parts
            if (_app.getJavelin().isCommandline() && !parts[i].equals(""))
            {
              newPackage = ((javelin.java.typesystem.Package)pkg).addPackage(parts[i]);
            }
          }
          last = newPackage;
        }
      }
      else
      {
        assert last instanceof ITypeInfo : "Expected an ITypeInfo. Last is: " + last.getClass();

        // add a dependency on the file of the enclosing type
        IJavelinFile javFile = ((ITypeInfo)last).getDiskFile();
        _app.addDependency(requestingFile, javFile);

        // Enclosing types are resolved only to phase 3 before their member type is looked up. Only
        // the final type is taken to phase 8.
        IClass clazz = getClassFromType((ITypeInfo)last, 3,
                                        outdatedDependencies, trackingObject);
        last = clazz.getType(parts[i]);
      }
    }

    if (!lastWasPackage && last != null)
    {
      assert last instanceof ITypeInfo : "Expected an ITypeInfo. Last is: " + last.getClass();
      // Phase 8 is the level at which a source type is obtained by checking its file rather than
      // by incremental resolution (see getClassFromType).
      IClass clazz = getClassFromType((ITypeInfo)last, 8, outdatedDependencies,
                                      trackingObject);
      assert (clazz == null || clazz.getResolutionState() >= 8) : "getClassFromType did not fully resolve: "
        + clazz;
      return clazz;
    }

    // Null is returned when the name ends on a package or when some segment is not found.
    return null;
  }

  public IClass getClassFromType(final ITypeInfo origType,
                                 final int desiredResolution,
                                 final Set outdatedDependencies,
                                 final Object trackingObject)
  {
    if (origType.getResolutionState() >= desiredResolution)
    { // its ok to overkill
      return (IClass)origType;
    }
    if (origType.isTypeVariable())
    {
      // A type variable is looked up again through its declaring class as this CPL sees it. Null
      // is returned if that class, or for a method variable the matching method, is not visible
      // here.
      ITypeVariable typeVar = getTypeVariable((ITypeVariable)origType);
      if (typeVar == null)
      {
        return null;
      }
      assert (typeVar.getResolutionState() >= desiredResolution) : "Type returned from getTypeVariable(): "
        + typeVar.getResolutionState() + " < desiredResolution : " + desiredResolution;
      return typeVar;
    }
    final boolean isParamType = origType.isParameterizedClass();
    final ITypeInfo typeToResolve = isParamType ? ((ParamType)origType).getTypeDeclaration()
      : origType;
    // The package tree can hold a more resolved instance of the same type than the one passed in.
    // That instance is returned instead of resolving again.
    ITypeInfo typeFromPkgTree = getType(typeToResolve.getName());
    ITypeInfo resultType;
    if (typeFromPkgTree != null && typeFromPkgTree.getResolutionState() >= desiredResolution)
    {
      // type was added to the type tree by getType() in a more resolved state
      resultType = typeFromPkgTree;
    }
    else if (typeToResolve.isSource())
    {
      JavaSourceFile sf = (JavaSourceFile)typeToResolve.getDeclaringFile();
      // Below phase 8, incremental resolution is enough. Phase 8 runs a full check of the source
      // file, which may add files to outdatedDependencies.
      if (desiredResolution < 8)
      {
        resultType = sf.incResolve(typeToResolve, desiredResolution, null);
      }
      else
      {
        // full resolution requires checking the source file
        IJavaLocator loc = sf.check(outdatedDependencies, trackingObject);
        resultType = loc.getClass(typeToResolve);
      }
    }
    else
    {
      JavaClassFile cf = (JavaClassFile)typeToResolve.getDeclaringFile();
      resultType = cf.resolve(typeToResolve, desiredResolution);
    }
    // For a parameterized type, only its declaration is resolved. The result is then wrapped back
    // into the original type arguments.
    return isParamType ? ((ParamType)origType).updateDeclaration((IClass)resultType)
      : (IClass)resultType;
  }

  private ITypeVariable getTypeVariable(ITypeVariable tv)
  {
    IDeclaredEntity decl = tv.getGenericDeclaration();
    if (decl == null)
    {
      return null;
    }
    if (decl.isType())
    {
      IClass container = (IClass)decl;
      container = (IClass)getType(container.getName());
      if (container == null)
      {
        return null;
      }
      return container.getTypeParameter(tv.getID());
    }
    else
    {
      IMethod method = (IMethod)decl;
      IClass container = method.getOuterClass();
      container = (IClass)getType(container.getName());
      if (container == null)
      {
        return null;
      }
      List methods = container.getMethods();
      for (int i = 0; i < methods.size(); i++)
      {
        IMethod m = (IMethod)methods.get(i);
        // Method type variables are found by matching the method with equals() among the
        // container's methods and then looking up the variable by local name.
        if (m.equals(method))
        {
          return m.getTypeParameter(tv.getLocalName());
        }
      }
      return null;
    }
  }

  public boolean isTypeVisible(final ITypeInfo type)
  {
    final CPL cpl = (CPL)type.getCPL();
    // A type is visible only if its CPL is this one or is reachable through parent CPLs on the
    // binary path.
    if (contains(cpl))
    {
      return true;
    }
    return false;
  }

  /**
   *  Returns true if the given CPL is this CPL or is reachable, directly or indirectly, through
   *  the CPLs on this CPL's binary path.
   */
  public boolean contains(CPL cpl)
  {
    if (cpl == this)
    {
      return true;
    }

    final List binPaths = getInternalBinaryPaths();
    for (Iterator iter = binPaths.iterator(); iter.hasNext();)
    {
      Object obj = iter.next();
      if (obj == cpl)
      {
        return true;
      }
      else if (obj instanceof CPL)
      {
        CPL otherCPL = (CPL)obj;
        // The search recurses depth first through parent CPLs in binary path order.
        if (otherCPL.contains(cpl))
        {
          return true;
        }
      }
    }
    return false;
  }

  //==============================================================================================
  // This next section contains all the code relating to changing the elements of the CPL that can
  // be changed after it has been initially set up.
  //==============================================================================================

  /**
   *  Adds a collection of source files to the CPL that has already been initialized.  The
   *  entries will all be of type IFile.
   */
  public void addSourceFiles(Set files)
  {
    synchronized (getLock())
    {
      for (Iterator iter = files.iterator(); iter.hasNext();)
      {
        final IFile file = (IFile)iter.next();
        addSourceFile(file);
      }
    }
  }

  /**
   *  Adds a singular file to the CPL's file list, as a source file (Java or not).  null is an
   *  illegal argument.  Returns the created file, or the existing one if already present.
   */
  public ISourceFile addSourceFile(IFile file)
  {
    if (file == null)
    {
      throw new IllegalArgumentException("Attempt to add null file");
    }
    synchronized (getLock())
    {
      // Adding the same IFile twice returns the existing SourceFile rather than creating a second
      // one.
      SourceFile sourceFile = _sourceFiles.get(file);
      if (sourceFile != null)
      {
        return sourceFile;
      }
      sourceFile = (SourceFile)_app.createJavelinFile(this, file);
      // createJavelinFile returns null for files that are not source files. The CPL is left
      // unchanged in that case.
      if (sourceFile == null)
      {
        throw new IllegalArgumentException("The file " + file + " is not a source file");
      }
      _sourceFiles.put(file, sourceFile);
      return sourceFile;
    }
  }

  public IFile getBinaryRootForClassFile(IFile classFile)
  {
    List allBinPaths = getBinaryPaths();
    Set<IFile> binPaths = new HashSet<IFile>();
    for (Iterator iter = allBinPaths.iterator(); iter.hasNext();)
    {
      Object o = iter.next();
      if (o instanceof IFile)
      {
        binPaths.add((IFile)o);
      }
    }

    IFile dir = classFile.getParentIFile();
    while (dir != null)
    {
      if (binPaths.contains(dir))
      {
        return dir;
      }
      dir = dir.getParentIFile();
    }

    return null;
  }

  /**
   *  Adds a collection of class files to the CPL, beneath some root directory. <code>root</code> is
   *  the directory the package paths of the files are relative to, which determines the package
   *  structure of the files added.
   */
  public void addClassFiles(IFile root, Set files)
  {
    addClassFiles(root, files, false, null);
  }

  /**
   *  Adds a single class file beneath the given root, populating the type system in bounce mode
   *  and collecting outdated files.
   */
  public void addClassFile(IFile root, IFile classFile, Set outdatedFiles)
  {
    addClassFiles(root, Collections.singleton(classFile), true, outdatedFiles);
  }

  private void addClassFiles(IFile root, Set files, boolean bounce, Set outdatedFiles)
  {
    // root is the directory where the package root is located
    if (files == null)
    {
      throw new IllegalArgumentException("Attempt to add null file set");
    }
    // The "+ 1" skips the separator after the root. For root "/out" and file
    // "/out/com/foo/Bar.class", filePath is "com/foo/Bar.class".
    final int postRootIndex = root.toString().length() + 1;
    List filenames = new ArrayList(files.size()); // list of filenames, as they would appear in the
    // zipfile
    List dirEntries = new ArrayList(files.size());
    // create the JavaClassFiles, installing them in the map
    for (Iterator iter = files.iterator(); iter.hasNext();)
    {
      final IFile file = (IFile)iter.next();
      // The extension check ignores case. When a file is rejected, the files before it stay in
      // _classFiles and the type system is not populated.
      if (!file.getNameExtension(false).toLowerCase().equals("class"))
      {
        throw new IllegalArgumentException("Attempt to add class file that was not actually a class file: "
          + file.getDisplayPath());
      }
      IJavelinFile entry = _app.createJavelinFile(this, file);
      assert (entry instanceof JavaClassFile) : "Got back an entry from a class file that wasn't a class file: "
        + entry.getClass() + ": " + entry;

      _classFiles.put(file, (JavaClassFile)entry);
      dirEntries.add(entry);

      String filePath = file.toString().substring(postRootIndex);
      // Names are given in the '/' form used for archive entries, so loose class files and Jar
      // entries are handled alike.
      filePath = filePath.replace('\\', '/'); // normalize separators
      filenames.add(filePath);
    }

    // now all the JavaClassFiles that are to be added, have been added
    if (!bounce)
    {
      // Type population runs only after every file in the set is registered. In bounce mode it
      // also collects the files it outdates.
      _app.populateTypeSystem(this, filenames, dirEntries.iterator());
    }
    else
    {
      _app.populateTypeSystemWithBouncyJars(this, filenames, dirEntries.iterator(), outdatedFiles);
    }
  }

  /**
   *  Adds a change listener to the CPL.  The listener's init() returns the set of files it
   *  depends on, which are registered with the application.  The class passed in is the key
   *  under which the listener is stored.
   * 
   * @param listener
   *          the change listener for the CPL
   * @param clazz
   *          the key under which the listener is registered
   */
  public void addChangeListener(IFileListener listener, Class clazz)
  {
    _changeListeners.put(clazz, listener);
    // file dependencies are registered through a wrapper around the listener
    FileListenerWrapper wrapper = new FileListenerWrapper(listener, this);
    // The listener is stored before init() runs. Every file that init() returns is registered with
    // the application through the wrapper.
    Set ifiles = listener.init(this);
    for (Iterator iter = ifiles.iterator(); iter.hasNext();)
    {
      IFile file = (IFile)iter.next();
      _app.addFileDependency(wrapper, file);
    }
  }

  public IFileListener getFileListener(Class clazz)
  {
    return (IFileListener)_changeListeners.get(clazz);
  }

  public void removeChangeListener(Class clazz)
  {
    IFileListener listener = (IFileListener)_changeListeners.get(clazz);
    FileListenerWrapper wrapper = listener == null ? null : new FileListenerWrapper(listener, this);
    _changeListeners.remove(clazz);
    if (wrapper != null)
    {
      _app.removeFileListener(wrapper);
    }
  }

  /**
   *  Changes the source paths and binary paths for the CPL and adds or removes source files and
   *  class files to reflect the change of paths.  Returns the set of files that should be
   *  recompiled as a result of the change.
   *  This method also calls setBinaryPaths.
   */
  public Set changePaths(Set sourcePaths, //Set of IFile's
                         List binaryPaths, //List of IFile's and CPL's
                         Set sourceFiles, //Set of IFile's
                         Set classFiles) //Set of IFile's
  {

    // set the source paths -----------------------------------------
    updateSourcePaths(sourcePaths);

    Set sourceFilesToCompile = new HashSet(); //set of BaseLanguageFile 's
    // set the binary paths -----------------------------------------
    List originalBinPaths;
    List newBinPaths;
    synchronized (_binPaths)
    {
      originalBinPaths = new ArrayList(_binPaths);
      // Snapshots taken just before and after the change, under the same lock, give
      // handleBinPathChange an exact before/after pair.
      setBinaryPaths(binaryPaths, sourceFilesToCompile);
      newBinPaths = new ArrayList(_binPaths);
    }

    Set filesToDelete = new HashSet();
    List newClassFiles = new ArrayList();
    synchronized (getLock())
    {
      // set sourcefiles ----------------------------------------------
      List newSourceFiles = new ArrayList(); //list of IFiles's
      // Set arithmetic: start from every current file and take out each one still wanted. What is
      // left has been removed, and wanted files that were not present are new.
      Set removedSourceFiles = new HashSet(_sourceFiles.keySet()); //set of IFiles's
      for (Iterator iter = sourceFiles.iterator(); iter.hasNext();)
      {
        IFile file = (IFile)iter.next();
        boolean removed = removedSourceFiles.remove(file);
        if (!removed)
        {
          newSourceFiles.add(file);
        }
      }
      // hang on to removed ones for later deletion
      for (Iterator iter = removedSourceFiles.iterator(); iter.hasNext();)
      {
        IFile file = (IFile)iter.next();
        ISourceFile sf = (ISourceFile)_sourceFiles.get(file);
        filesToDelete.add(sf);
      }
      for (int i = 0; i < newSourceFiles.size(); i++)
      {
        IFile file = (IFile)newSourceFiles.get(i);
        SourceFile sf = (SourceFile)_app.createJavelinFile(this, file);
        _sourceFiles.put(file, sf);
        // New source files are returned for compilation along with files outdated by the path
        // change.
        sourceFilesToCompile.add(sf);
      }

      // now do class files - just like above...
      Set removedClassFiles = new HashSet(_classFiles.keySet());
      for (Iterator iter = classFiles.iterator(); iter.hasNext();)
      {
        IFile file = (IFile)iter.next();
        boolean removed = removedClassFiles.remove(file);
        if (!removed)
        {
          newClassFiles.add(file);
        }
      }
      // hang on to removed ones for later deletion
      for (Iterator iter = removedClassFiles.iterator(); iter.hasNext();)
      {
        IFile file = (IFile)iter.next();
        JavaClassFile cf = (JavaClassFile)_classFiles.get(file);
        filesToDelete.add(cf);
      }
    }

    // Deletion happens after the CPL lock is released. Deleting can outdate files and reach other
    // objects, and should not do so while this lock is held.
    for (Iterator iter = filesToDelete.iterator(); iter.hasNext();)
    {
      BaseLanguageFile blf = (BaseLanguageFile)iter.next();
      blf.delete(sourceFilesToCompile);
    }
    // New class files reach the type system as addClassFile adds them.
    for (int i = 0; i < newClassFiles.size(); i++)
    {
      IFile file = (IFile)newClassFiles.get(i);
      IFile root = getBinaryRootForClassFile(file);
      if (root != null)
      {
        addClassFile(root, file, sourceFilesToCompile);
      }
    }

    // The path comparison runs last, on copies, so it sees the final set of files.
    handleBinPathChange(originalBinPaths, newBinPaths, sourceFilesToCompile);
    return sourceFilesToCompile;
  }

  /**
   * Works on copies of the previous and new binary paths, outside of the lock.
   */
  private void handleBinPathChange(List prevBinPath, List newBinPath, Set outdatedFiles)
  {
    // entries no longer in the binary path: delete Jars, outdate CPLs
    for (Iterator iter = prevBinPath.iterator(); iter.hasNext();)
    {
      Object o = iter.next();
      // prevBinPath is a copy made in changePaths, so removing from it here does not touch
      // _binPaths.
      if (!newBinPath.contains(o))
      {
        iter.remove();
        if (o instanceof Jar)
        {
          ((Jar)o).delete(outdatedFiles);
        }
        else if (o instanceof CPL)
        {
          ((CPL)o).outdateEclipsedDependencies(null, outdatedFiles);
        }
      }
    }
    // ignore Jars which were newly added
    for (Iterator newIter = newBinPath.iterator(); newIter.hasNext();)
    {
      Object o = newIter.next();
      // Newly added Jars are skipped because setBinaryPaths already created their types with
      // dependencies and collected the files they outdate.
      if (o instanceof Jar)
      {
        if (!prevBinPath.contains(o))
        {
          newIter.remove();
        }
      }
    }

    // now, check for entries whose position in the list changed, because this
    // CPL may eclipse types from them
    while (newBinPath.size() > 0)
    {
      // Both lists have had their removed and newly added Jar entries dropped, so what remains is
      // compared by position. Take prev [A, B, C] and new [B, A, C]. B is found at index 1, so it
      // is removed from prev and outdated. A and C are then each found at index 0 and left alone.
      // Only B is outdated.
      Object newO = newBinPath.remove(0);
      int index = prevBinPath.indexOf(newO);
      // Index 0 means the entry still comes right after the same predecessors as before. Any type
      // it supplies is still eclipsed by the same entries.
      if (index == 0)
      {
        // position unchanged
        prevBinPath.remove(0);
        continue;
      }
      else if (index > 0)
      {
        prevBinPath.remove(index);
      }
      // This is reached when the entry moved forward (index > 0) or is absent from the old path
      // (-1). A CPL that was newly added to the path lands here.
      if (newO instanceof CPL)
      {
        ((CPL)newO).outdateEclipsedDependencies(null, outdatedFiles);
      }
      else if (newO instanceof Jar)
      {
        ((Jar)newO).outdateEclipsedDependencies(outdatedFiles);
      }
    }
  }

  /**
   *  Recursively outdates any Java files that could be eclipsed by binary paths in this CPL.
   * 
   * @param prevBinPath
   *          null if the binary paths of this CPL are not changing, in which case the current
   *          binary paths are used and this CPL's own files are outdated as well
   */
  private void outdateEclipsedDependencies(List prevBinPath, Set outdatedFiles)
  {
    // This is a re-entry guard. Recursion through parent CPLs can come back to this CPL, and the
    // flag stops that second visit. It is cleared in the finally block, so an exception does not
    // leave the CPL permanently skipped.
    if (_midBounce)
    {
      return;
    }
    _midBounce = true;
    try
    {
      boolean thisCPLChanging = true;
      // With a null argument, the current binary path is walked and this CPL's own source and
      // class files are outdated as well. A non-null argument means this CPL's paths are being
      // changed, so its own files are left out.
      if (prevBinPath == null)
      {
        thisCPLChanging = false;
        prevBinPath = getInternalBinaryPaths();
      }

      for (Iterator iter = prevBinPath.iterator(); iter.hasNext();)
      {
        Object o = iter.next();
        if (o instanceof Jar)
        {
          Jar jar = (Jar)o;
          jar.outdateEclipsedDependencies(outdatedFiles);
        }
        else if (o instanceof CPL)
        {
          CPL cpl = (CPL)o;
          cpl.outdateEclipsedDependencies(null, outdatedFiles);
        }
      }

      if (!thisCPLChanging)
      {
        Set sourceAndClassFiles = getSourceFiles();
        // The copy is taken while holding the synchronized map's lock. Without it, values() could
        // be modified during the addAll iteration.
        synchronized (_classFiles)
        {
          sourceAndClassFiles.addAll(_classFiles.values());
        }
        for (Iterator blfIter = sourceAndClassFiles.iterator(); blfIter.hasNext();)
        {
          BaseLanguageFile blf = (BaseLanguageFile)blfIter.next();
          blf.outdateEclipsedDependencies(outdatedFiles);
        }
      }
    }
    finally
    {
      _midBounce = false;
    }
  }

  /**
   *  Splits the string on the given character, reusing an index array to reduce garbage.
   */
  public synchronized String[] split(String string, char c)
  {
    assert (string != null) : "Do not call split with null please";
    if (string.length() == 0)
    {
      // An empty string gives zero parts rather than one empty part.
      return new String[0];
    }

    // _splitArray[i] holds the index of the i-th separator, or -1 once there are no more. For
    // "a.b.c" split on '.', this gives 1, 3, -1 and a length of 3.
    int length = 1;
    _splitArray[0] = string.indexOf(c);
    int prevIndex;
    // Each pass records the next separator position after the previous one. It stops when no
    // separator remains, or when the last one found is the final character. A trailing separator
    // therefore adds no empty last part: "a.b." gives {"a", "b"}. Inner and leading separators do
    // give empty parts: "a..b" gives {"a", "", "b"} and ".a" gives {"", "a"}.
    while ((prevIndex = _splitArray[length - 1]) != -1 && prevIndex < string.length() - 1)
    {
      _splitArray[length] = string.indexOf(c, prevIndex + 1);
      length++;
      // The array is grown as soon as length reaches its capacity, so the write at
      // _splitArray[length] on the next pass is always in range. Growth doubles the capacity, for
      // example 10 to 20.
      if (length == _splitArray.length)
      {
        int[] newArray = new int[_splitArray.length * 2];
        System.arraycopy(_splitArray, 0, newArray, 0, _splitArray.length);
        _splitArray = newArray;
      }
    }
    String[] result = new String[length];
    for (int i = 0; i < length; i++)
    {
      // Each part runs from one past the previous separator up to the next one. The end is -1 for
      // the last part, which then runs to the end of the string.
      final int start = i == 0 ? 0 : _splitArray[i - 1] + 1;
      int end = _splitArray[i];
      if (end == -1)
      {
        end = string.length();
      }
      result[i] = string.substring(start, end);
    }
    return result;
  }

  /**
   *  This returns an implementation for the given feature, creating and caching it on first use.
   *  This operation is done atomically so that multiple threads cannot get two different
   *  implementations of the feature.
   */
  public Object getFeature(Class clazz)
  {
    synchronized (_features)
    {
      // Lookup and creation happen under one lock, so each feature key gets a single instance per
      // CPL. Null is returned when Javelin names no implementation class.
      Object feature = _features.get(clazz);
      if (feature != null)
      {
        return feature;
      }
      Class implClass = _app.getJavelin().getFeatureClass(clazz);

      if (implClass == null)
      {
        return null;
      }

      Object impl = null;
      try
      {
        impl = implClass.newInstance();
      }
      catch (InstantiationException ie)
      {
        assert false : "Could not construct " + implClass + ": " + ie;
      }
      catch (IllegalAccessException iae)
      {
        assert false : "Could not construct " + implClass + ": " + iae;
      }
      assert impl instanceof ICPLFeature : "Feature " + implClass + " is not an ICPLFeature";

      ICPLFeature featureImpl = (ICPLFeature)impl;
      featureImpl.setCPL(this);
      _features.put(clazz, featureImpl);
      return featureImpl;
    }
  }

  /**
   * Sets a cpl feature. This will override existing features.
   */
  public void setFeature(Class clazz, Object value)
  {
    // Unlike getFeature, this stores the value as given and does not call setCPL.
    _features.put(clazz, value);
  }

  public void close()
  {
    // nothing to close
  }

  public void closeJars()
  {
    List<BinaryRoot> roots = getBinaryDirs();
    for (BinaryRoot root : roots)
    {
      root.close();
    }
  }

  public Collection<ICPLBuilder> getAndResetBuilders()
  {
    Collection<ICPLBuilder> builders;
    synchronized (getLock())
    {
      if (_builders != null)
      {
        builders = _builders.values();
      }
      else
      {
        builders = Collections.emptySet();
      }
      // The returned values belong to the detached map, so registrations made afterwards go into a
      // fresh map and do not show up in this collection.
      _builders = null;
    }
    return builders;
  }

  public void registerBuilder(ICPLBuilder builder)
  {
    synchronized (getLock())
    {
      if (_builders == null)
      {
        _builders = new HashMap<Class, ICPLBuilder>();
      }
      // Builders are keyed by concrete class, so registering a second builder of the same class
      // replaces the first.
      _builders.put(builder.getClass(), builder);
    }
  }

  public SchemaTypeLoader getSchemaTypeLoader()
  {
    if (_schemaTypeLoader == null)
    {
      // Until a loader is set, each call builds a new parent type loader and does not store it.
      SchemaTypeLoader stl = TypeSystemFactory.createParentTypeLoader(this);
      return stl;
    }

    synchronized (getLock())
    {
      return _schemaTypeLoader;
    }
  }

  public void setSchemaTypeLoader(SchemaTypeLoader stl)
  {
    synchronized (getLock())
    {
      _schemaTypeLoader = stl;
    }
  }

  public HashSet<CPL> getChildCPLs()
  {
    synchronized (getLock())
    {
      return new HashSet<CPL>(_childCPLs);
    }
  }

  public Collection<CPL> getParentCPLs()
  {
    synchronized (_binPaths)
    {
      final List<CPL> result = new ArrayList<CPL>(_binPaths.size());
      for (Iterator iter = _binPaths.iterator(); iter.hasNext();)
      {
        final Object obj = iter.next();
        if (obj instanceof CPL)
        {
          result.add((CPL)obj);
        }
      }
      return result;
    }
  }

  @Override
  public String toString()
  {
    return "CPL: " + _name + " in App: " + _app.getName();
  }

  /**
   * Returns a copy of the generated schema binding files, or an empty list if none are set.
   */
  public List<JavaSourceFile> getGeneratedSchemaBindingFiles()
  {
    synchronized (getLock())
    {
      if (_generatedSchemaBindingFiles != null)
      {
        return new ArrayList<JavaSourceFile>(_generatedSchemaBindingFiles);
      }
      else
      {
        return Collections.emptyList();
      }
    }
  }

  /**
   * Use this method to set the generated schema binding files. Each java file must be a
   * JavaSourceFile.
   */
  public void setGeneratedSchemaBindingFiles(List<JavaSourceFile> l)
  {
    synchronized (getLock())
    {
      _generatedSchemaBindingFiles = l;
    }
  }

  /**
   * TypeSet subclass which does no detection of duplicates, SimpleTypeSets with the same source
   * type are always considered to be different
   */
  private static class SimpleTypeSet extends TypeSet
  {
    @Override
    protected boolean isDuplicateSource(ITypeInfo type)
    {
      return false;
    }
  }
}
