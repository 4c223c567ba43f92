package javelin;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ICodegenResult;
import com.bea.compiler.IJavelin;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.formatting.IColumnCounter;
import com.bea.compiler.formatting.ISourceFormatter;
import com.bea.compiler.options.IOptions;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.LocatorBase;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.java.JavaSourceFile;
import javelin.java.typesystem.ITypeInfo;
import javelin.text.ArrayTextBuffer;
import javelin.text.StringTextBuffer;
import javelin.tokens.TokenStream;

import workshop.util.filesystem.FS;

/**
 * Base for source files. Text, token stream and AST are kept only while loaded, guarded by
 * getLock(). _checkLock serializes checking against the dependency work in delete.
 */
public abstract class SourceFile extends BaseLanguageFile implements ISourceFile
{

  /**
   * These are ordered by compile progress and stored in _state as a byte.
   */
  public static int STATE_DELETED = 1;
  public static int STATE_UNCOMPILED = 2;
  public static int STATE_LEXED = 3;
  public static int STATE_PARSED = 4;
  public static int STATE_RESOLVED = 5;
  public static int STATE_CHECKED = 6;
  public static int STATE_CODEGENED = 7;

  protected SourceFile(CPL cpl, IFile ifile, ILanguage language)
  {
    super(cpl, ifile, language);
  }

  public boolean isSource()
  {
    return true;
  }

  public boolean isBinary()
  {
    return false;
  }

  public boolean isArchive()
  {
    return false;
  }

  /**
   * Removes this source file from the CPL, deletes its generated files, drops its
   * dependencies, adds the files depending on it to outdatedSourceFiles and
   * notifies the application.
   */
  public void delete(Set outdatedSourceFiles)
  {

    // Step #1 - set flags
    synchronized(getLock())
    {
      super.delete(outdatedSourceFiles);
      _state = (byte)STATE_DELETED; // set *before* flushing generated files stuff,
      // etc
      _cpl.removeFileWithDiagnostics(this);
      _cpl.removeSourceFile(this);
    }

    // Step #2 - be sure we're not doing any deps scanning
    synchronized(_checkLock)
    {

      // Step #3 - delete the generated file stuff
      List<JavaSourceFile> generatedSourceFiles = null;
      // The list is copied under the lock and the generated files are deleted after it is
      // released, so their delete runs without this file's lock held.
      synchronized(getLock())
      {
        if(_generatedSourceFiles != null)
          generatedSourceFiles = new ArrayList<JavaSourceFile>(_generatedSourceFiles);
      }
      if(generatedSourceFiles != null)
      {
        final int len = generatedSourceFiles.size();
        for(int i = 0; i < len; i++)
        {
          JavaSourceFile jsf = generatedSourceFiles.get(i);
          jsf.delete(outdatedSourceFiles);
        }
      }

      // Step #4 - remove its dependencies. This SourceFile no longer depends on
      // anything.

      Set/*<IJavelinFile>*/ oldDeps = _cpl._app.getForwardDependencies(this);
      Iterator iter = oldDeps.iterator();
      while(iter.hasNext())
      {
        IJavelinFile entry = (IJavelinFile)iter.next();
        _cpl._app.removeDependency(this, entry);
      }

      // Step #5 - determine what files should be recompiled due to this file going
      // away
      Set/*<ISourceFile>*/ outdatedFiles = _cpl._app.getAntiDependencies(this);
      // outdatedSourceFiles is owned by the caller and accumulates. The generated files' delete
      // calls above add to it as well.
      outdatedSourceFiles.addAll(outdatedFiles);
    } // end _checkLock section

    // Step #6 - notify the application
    _cpl._app.fileChanged(this, null);
  }

  public int getState()
  {
    return _state;
  }

  public IJavelin getJavelin()
  {
    return _cpl.getApplication().getJavelin();
  }

  /**
   * @see javelin.BaseLanguageFile#isDeleted()
   */
  public boolean isDeleted()
  {
    return _state == STATE_DELETED;
  }

  public Set getPackageDependencies()
  {
    throw new UnsupportedOperationException();
  }
  
  
  /**
   * Walks the forward and file dependencies transitively and returns all source
   * files reached, excluding this file.
   */
  public Set<ISourceFile> getSourceDependencies()
  {
  // This is a breadth-first walk in which deps is the visited set, so cycles terminate. It starts
  // from this file and removes it at the end.
  Set<ISourceFile> depsToProcess = new HashSet<ISourceFile>();
  depsToProcess.add(this);

  // dependencies of dependencies
  Set<ISourceFile> deps = new HashSet<ISourceFile>();

  // new dependencies found when processing a specific dependency in depsToProcess
  Set<ISourceFile> newlyFoundDeps;
  while(depsToProcess.size() > 0)
  {
    newlyFoundDeps = new HashSet<ISourceFile>();
    Iterator iter = depsToProcess.iterator();
    while(iter.hasNext())
    {
      IJavelinFile entry = (IJavelinFile)iter.next();
      // Non-source files are neither collected nor traversed, so dependencies reached only through
      // a binary file are not followed.
      if(entry.isSource() && !deps.contains(entry))
      {
        deps.add((ISourceFile)entry);
        
        Set newDeps = _cpl._app.getForwardDependencies(entry);
        Iterator newDepIter = newDeps.iterator();
        while(newDepIter.hasNext())
        {
          IJavelinFile newEntry = (IJavelinFile)newDepIter.next();
          if(newEntry.isSource() && !deps.contains(newEntry))
            newlyFoundDeps.add((ISourceFile)newEntry);
        }

        // check file deps
        if (entry instanceof ISourceFile)
        {
	        // Only EXISTENCE file dependencies are followed, and only files that map to a source
	        // file in this CPL.
	        Set<IFile> fileDeps = _cpl._app.getFileDependencies(new FileListenerWrapper(
	        		(ISourceFile)entry, FileListenerWrapper.ListenerType.EXISTENCE));
	        for (IFile file : fileDeps)
	        {
	        	ISourceFile sf = _cpl.getSourceFile(file);
	        	if (sf != null && !deps.contains(sf))
	        		newlyFoundDeps.add(sf);
	        }
        }
        
      }
    } // end inner while
    
    depsToProcess = newlyFoundDeps;
  }
  
  deps.remove(this);
  return deps;
}

  public Reader getReader() throws IOException
  {
    synchronized(getLock())
    {
      // you should never request a reader if you know you are already loaded

      assert !_loaded;
      // Callers must check _loaded first; getText does.
      assert _textBuffer == null;
      
      FS.ReaderOptions options = new FS.ReaderOptions();
      options.oContext = _cpl;
      Reader reader = FS.getReader(_ifile,options);
      assert reader != null : "Attempt to get reader from FS.getReader() returned null. Should have thrown exception";
      return reader;
    }
  }

  /**
   * Get whatever extra information is available from a source file for a
   * particular key. This is a means of extending the behavior of a file
   * without adding an interface.
   */
  public abstract Object getExtraInfo(Set dependencies, Object depInfo, ILanguage language, Object key, Object... productId);

  public abstract ICodegenResult codeGen(IFile outputRoot, Map buildProperties, Set dependencies,
      Object depInfo, boolean printWarnings);

  public ILocator check(IAst ast, Set outdatedDependencies, Object subClassInfo)
  {
    return masterCheck(ast, outdatedDependencies, subClassInfo, null);
  }

  public abstract ILocator getLocator();

  public ICodegenResult codeGen(IFile outputRoot, Map buildProperties, Set dependencies,
      boolean printWarnings)
  {
    return codeGen(outputRoot, buildProperties, dependencies, null, printWarnings);
  }

  public ILocator check(Set outdatedDependencies)
  {
    return check(outdatedDependencies, null);
  }

  public ILocator check(Set outdatedDependencies, Object extras)
  {
    return check(getAst(), outdatedDependencies, extras);
  }

  public boolean hasBeenChecked()
  {
    return _hasBeenChecked;
  }

  /**
   * Gets the source as a text buffer.
   */
  public ITextBuffer getText() throws IOException
  {
    synchronized(getLock())
    {
      // A loaded file returns its shared buffer. Otherwise a fresh buffer is read from disk on
      // every call and not cached, ignoring _inMemoryCruft.
      if(_loaded)
        return _textBuffer;

      Reader reader = null;
      try
      {
        reader = getReader();
        return new ArrayTextBuffer(reader);
      }
      finally
      {
        if(reader != null)
        {
          try { reader.close(); } catch(IOException e) {}
        }
      }
    }
  }
  
  /**
   * Set string buffer content of this file (used instead of reading this file
   * from disk)
   * 
   * @param initialContent
   */
  public void setInMemoryCruft(String initialContent)
  {
    synchronized(getLock())
    {
      _inMemoryCruft = new StringTextBuffer(initialContent);
    }
  }

  /** Gets or creates the token stream for this file. */
  public ITokenStream getTokenStream()
  {
  	ITokenStream result = null;
    synchronized(getLock())
    {
      // Unloaded files are lexed afresh on each call, and the result is not cached.
      if(_loaded)
      {
        assert _tokenStream != null;
        return _tokenStream;
      }

      // if this file has not been loaded, we don't keep a string buffer lying
      // around
      assert _textBuffer == null : "Unloaded file has a text buffer"; // so there must not
      // be one
      
      ITextBuffer buf;
      Reader reader = null;
      try
      {
	      // in-memory content takes precedence over the file on disk
	      if(_inMemoryCruft != null)
	        buf = _inMemoryCruft;
	      else
	      {
	        reader = getReader();
	        buf = new ArrayTextBuffer(reader);
	      }
	      
        result = lex(buf);
      	// lex must return a read-only TokenStream; incLex marks its results read-only to match.
      	assert result instanceof TokenStream && 
      			((TokenStream)result).isReadOnly();
        return result;
      }
      catch(IOException e)
      {
        // An I/O failure yields an empty stream carrying the error instead of throwing, so callers
        // always get a stream.
        TokenStream result_ = new TokenStream(getLanguage(), EMPTY_TEXT_BUFFER);
        result_.recordIOError(e);
        result = result_;
        return result;
      }
      finally
      {
		if(reader != null)
        {
          try
          {
            reader.close();
          }
          catch(IOException ioe)
          {
          }
        }
      }
    }
  }

  /**
   * Gets the contents of the file that this file object represents. This does
   * not manufacture a token stream, so it is ideal for cases where a token
   * stream is not needed.
   */
  protected String getFileContent() throws IOException
  {
    synchronized(getLock())
    {
      // if this file has not been loaded, we don't keep a string buffer lying
      // around

      assert _textBuffer == null : "Unloaded file has a text buffer";
      Reader reader = null;
      try
      {
        // In-memory content takes precedence over the file on disk, as in getTokenStream.
        if(_inMemoryCruft != null)
        {
          return _inMemoryCruft.getText();
        }

        reader = getReader();
        ITextBuffer buf = new ArrayTextBuffer(reader);
        return buf.getText();
      }
      finally
      {
        if(reader != null)
        {
          try
          {
            reader.close();
          }
          catch(IOException ioe)
          {
          }
        }
      }
    }
  }

  protected void flushGeneratedFileToDisk(File dir, ILocator locator)
  {
    String fileName = getIFile().getName() + getIFile().getNameExtension(true);
    try
    {
      File file = new File(dir, fileName);
      // An existing file of the same name in dir is overwritten. An IOException is printed and not
      // propagated.
      FileWriter writer = new FileWriter(file);
      try
      {
        String content = getFileContent();
        writer.write(content);
      }
      finally
      {
        writer.close();
      }
    }
    catch(java.io.IOException e)
    {
      e.printStackTrace();
    }
  }
  
  protected File getSourceOutputDir(Map buildProperties)
  {
    // This comes from the "-s" build property and defaults to ".", which is relative to the
    // working directory.
    String value = (String)buildProperties.get("-s");
    if(value == null)
      value = ".";
    return new File(value);
  }

  /** Lexically analyzes a text buffer */
  protected abstract ITokenStream lex(ITextBuffer buf);

  /**
   * Incrementally lex a source file given the offset of where the text buffer
   * was modified and the attendant size of that modification
   * 
   * @param startingOffset
   *          Where the buffer modification occured, or -1 to replace the whole text.
   * @param deletedSize
   *          How many characters were deleted, or -1 to replace the whole text.
   * @param newText
   *          The inserted text
   */
  public ITokenStream incLex(int startingOffset, int deletedSize, String newText_)
  {
  	// Either both arguments are -1 for a whole-text replacement, or neither is.
  	if ((startingOffset == -1 && deletedSize != -1) 
  			|| (deletedSize == -1 && startingOffset != -1))
  		throw new IllegalArgumentException("-1 ('replacement' request) must be used for both startingOffset AND deletedSize");
  	
    assert _loaded : "Cannot inclex a file on disk. Load it first";
    
    // A null newText counts as zero inserted characters.
    final int insertedSize = newText_ == null? 0 : newText_.length();
    
    synchronized(getLock())
    {
      assert _loaded;
      assert _textBuffer != null;

      // once you change a buffer, you'll need a new AST because we don't do
      // incremental parsing
      _ast = null;
      
      if (startingOffset == -1)
      {
          // replace the whole text
          _textBuffer = new StringTextBuffer(newText_);
          _tokenStream = lex(_textBuffer);
        
      }
      else
      {
	      // Because the file is loaded, this returns the current _tokenStream. It must be captured
	      // before _textBuffer is replaced.
	      ITokenStream oldTokenStream = getTokenStream();  
	      _textBuffer = _textBuffer.createTextBuffer(startingOffset, deletedSize, newText_);      
	      _tokenStream = incLex(oldTokenStream, startingOffset, deletedSize, insertedSize);
      }
      
      _tokenStream.setReadOnly();
             
      return _tokenStream;
    }
  }

  protected abstract ITokenStream incLex(ITokenStream oldTokenStream,
                                         int startingOffset,
                                         int deletedSize,
                                         int insertedSize);

  /*
   * Parses the token steam and builds an AST which is cached herein.
   */
  public IAst getAst()
  {
    return getAst(getTokenStream());
  }

  /**
   * Parses the token steam and builds an AST which is cached herein if the file
   * is loaded.
   */
  public IAst getAst(ITokenStream tokenStream)
  {
    boolean loaded;
    synchronized(getLock())
    {
      // A cached AST is reused only if the caller's stream is still the current one.
      if(_loaded && _ast != null && _tokenStream == tokenStream)
        return _ast;

      loaded = _loaded;
      // Only loaded files can have a valid AST. Note that a file that was loaded
      // at the time of
      // the parse may be unloaded after the parse but before the ast is stored.
      // We'll still do that,
      // and that's ok.
    }
      
    if(!loaded)
    {
      // The file is not loaded, do not save the AST
      assert _ast == null : "AST present on an unloaded file";
      assert _tokenStream == null : "token stream present on an unloaded file";
      
      // The AST of an unloaded file is never cached.
      return parse(tokenStream);
    }
    
    // parse the AST without locking so that we don't stall the project. We
    // will also lock when setting _ast. We also need to validate the
    // ast parsed corresponds to the tokenStream passed in. Otherwise, it
    // will not have the correct locations and therefor be worthless.
    IAst ast = parse(tokenStream);
    assert ast != null : "parse failed to yield an AST, which should never happen";
    
    synchronized(getLock())
    {
      // validate tokenStream/ast correspond
      if(_tokenStream == tokenStream)
      {
        // save the ast
        _ast = ast;
        // Storing the AST's own stream lets a later getAst(getTokenStream()) hit the cache.
        _tokenStream = ast.getTokenStream();
      }
    }
    return ast;
  }

  /** Parses a stream of tokens to create an AST */
  protected abstract IAst parse(ITokenStream tokens);

  /**
   * Loads the contents of the reader into this source file and lexes it. After
   * this call, the text and token stream are kept in memory until unload is
   * called.
   */
  public void load(Reader reader) throws IOException
  {
    synchronized(getLock())
    {
      ITextBuffer buf = new ArrayTextBuffer(reader);
      _loaded = true;
      this._textBuffer = buf;
      this._tokenStream = lex(_textBuffer);
      this._ast = null;
    }
  }

  /**
   * Unloads the buffers associated with the source. That is, text and token
   * stream and ast buffers.
   */
  public void unload()
  {
    synchronized(getLock())
    {
      _loaded = false;
      this._textBuffer = null;
      this._tokenStream = null;
      this._ast = null;
    }
  }

  /**
   * Allows caller to know whether or not this source file has been loaded.
   */
  public boolean isLoaded()
  {
    synchronized(getLock())
    {
      return _loaded;
    }
  }

  /**
   * Reformats only a section of the document specified by the region. Not
   * supported here; returns null.
   */
  public ISourceFormatter reformatDocument(int offset,
                                           int length,
                                           IOptions formatOptions,
                                           IColumnCounter columnCounter)
  {
    return null;
  }

  /**
   * Get the source root for this file. The source root must be a path included
   * in the source path of the CPL to which this file belongs. If multiple
   * roots contain the file, the longest root wins. A null value implies that
   * no source root contains this IFile.
   */
	public IFile getSourceRoot()
	{
		return getSourceRoot(getIFile());
	}

	protected IFile getSourceRoot(IFile ifile)
	{
    String fullPath = ifile.toString();
    IFile bestMatch = null;

    synchronized (_cpl.getLock())
    {
      Iterator iter = _cpl._sourcePaths.iterator();
      nextSourcePath:
      while (iter.hasNext())
      {
        IFile dir = (IFile) iter.next();
        String dirPath = dir.toString();

        // startsWith method returns true if the prefix matches
        // or if the the caller passes in an empty string for
        // the prefix
        if (fullPath.startsWith(dirPath))
        {
          // check to see if dir is really a parent of the ifile
          IFile temp = ifile;
          while (true)
          {
            if (temp.equals(dir))
              break;

            temp = temp.getParentIFile();
            if (temp == null)
            {
              // this source path did not contain this ifile
              // go on to next source path
              continue nextSourcePath;
            }
          }

          // if the current bestMatch is null, then use the
          // current root
          if (bestMatch == null)
          {
            bestMatch = dir;
            continue;
          }

          // bestMatch already contains a directory. the
          // longer directory wins
          String bestMatchPath = bestMatch.toString();
          // On equal length the earlier source path in iteration order stays the best match.
          if (bestMatchPath.length() >= dirPath.length())
            continue; // check the next source path

          // the new match is longer than the previous best match
          bestMatch = dir;
        }
      }
    }

    return bestMatch;
	}

	/**
	 * Resets the types of the generated files so that they can be properly resolved the
	 * next time that type information is needed for the file.
	 */
	public void resetTypes()
	{
		// Deleted files are skipped. This base class resets no types of its own; it only recurses
		// into generated files.
		if (!isDeleted())
		{
			Iterator iter;
			List generatedSourceFiles = null;
			synchronized(getLock())
			{
				if (_generatedSourceFiles != null)
					generatedSourceFiles = new ArrayList(_generatedSourceFiles);
			}
			if (generatedSourceFiles != null)
			{
				iter = generatedSourceFiles.iterator();
				while (iter.hasNext())
				{
					SourceFile sf = (SourceFile)iter.next();
					sf.resetTypes();
				}
			}

		}
	}

  /** Gets the list of types in the file */
  public List<ITypeInfo> getTypes()
  {
    List<ITypeInfo> list = new ArrayList<ITypeInfo>();
    // The file's own types come first, then each generated file's types in list order.
    addTypesToList(list);

    Iterator iter;
    List generatedFiles;

    synchronized(getLock())
    {
      if(_generatedSourceFiles != null)
        generatedFiles = new ArrayList(_generatedSourceFiles);
      else
        generatedFiles = Collections.emptyList();
    }

    iter = generatedFiles.iterator();
    while(iter.hasNext())
    {
      SourceFile sf = (SourceFile)iter.next();
      sf.addTypesToList(list);
    }
    return list;
  }
  
  protected void addTypesToList(List<ITypeInfo> list)
  {
  }

  protected final Map<SourceFile, ICodegenResult> compileGeneratedFiles(IFile outputRoot,
                                                                        Map buildProperties,
                                                                        Set dependencies,
                                                                        Object trackingObject,
                                                                        ILocator authorLocator)
  {
    List<SourceFile> generatedSourceFiles = null;
    synchronized(getLock())
    {
      if(_generatedSourceFiles != null)
        generatedSourceFiles = new ArrayList<SourceFile>(_generatedSourceFiles);
    }

    if(generatedSourceFiles == null)
      return Collections.emptyMap();

    // This is sized so the default 0.75 load factor never rehashes: for 6 files the capacity is
    // 6*4/3+1 = 9.
    Map<SourceFile, ICodegenResult> results = new HashMap<SourceFile, ICodegenResult>(generatedSourceFiles
        .size()
        * 4 / 3 + 1);

    authorLocator.getDiagnosticList(false);

    boolean flushToDisk = shouldFlushToDisk(buildProperties);
    File srcOutputDir = flushToDisk? getSourceOutputDir(buildProperties) : null;

    final int len = generatedSourceFiles.size();
    for(int i = 0; i < len; i++)
    {
      SourceFile sourceFile = generatedSourceFiles.get(i);
      // Generated files are compiled with printWarnings off.
      ICodegenResult result = sourceFile.codeGen(outputRoot, buildProperties, dependencies,
                                                 trackingObject, false);

      if(flushToDisk)
        sourceFile.flushGeneratedFileToDisk(srcOutputDir, result.getLocator());

      results.put(sourceFile, result);
    }
    return results;
  }

  /** Gets whether or not the generated source file should be flushed to disk */
  protected boolean shouldFlushToDisk(Map buildProperties)
  {
    getCPL().getApplication().getJavelin();

    if (buildProperties != null)
      return Boolean.parseBoolean((String)buildProperties.get("-keepGenerated"));

    return false;
  }

  /**
   * Adds a dependency to this source file
   * @param file the IFile to add to the deps
   * @param existenceOnly the type of dep
   * @param fileDeps keep track of the deps
   */
  public final void addDependency(IFile file, boolean existenceOnly, Set<IFile> fileDeps)
  {
    FileListenerWrapper.ListenerType type = 
      existenceOnly ?
          FileListenerWrapper.ListenerType.EXISTENCE : 
          FileListenerWrapper.ListenerType.CONTENT;
    _cpl._app.addFileDependency(new FileListenerWrapper(this, type), file);
    fileDeps.add(file);
  }
  
  /**
   * Gets the last check result of the specified IFile, if available
   * @param file the IFile to get the last check result for
   * @param className the class name to get the check result for
   * @param fileDeps keep track of the deps
   * @return a check result, if available
   */
  public final ICheckResult getLastCheckResult(IFile file, String className, Set<IFile> fileDeps)
  {
    ISourceFile sf = _cpl.getSourceFile(file);
    // A file with no source file in this CPL gets a CONTENT dependency and no check result.
    // Otherwise a CHECK dependency is recorded.
    if (sf == null)
    {
      addDependency(file, false, fileDeps);
      return null;
    }
    
    // add the check dependency
    _cpl._app.addFileDependency(new FileListenerWrapper(this, FileListenerWrapper.ListenerType.CHECK), file);
    fileDeps.add(file);
    return _cpl.getLastCheckResult(file, className);
  }
  
  /**
   * Gets the shared locator returned when checking a deleted file.
   */
  protected DeletedFileLocator getDeletedFileLocator()
  {
  	return DELETED_FILE_LOCATOR;
  }

  /**
   * masterCheck contains everything that is shared by all types of checking. All
   * checking code should go in here, and checking should only be called through
   * the masterCheck method
   * @param ast the parse tree for the file
   * @param outdatedDependencies return the set of outdated files
   * @param extras extra dependency tracking for the file
   * @param subClassExtraInfo any extra information that a subclass might need
   * @return a locator to where the check results should be put into
   */
  protected ILocator masterCheck(IAst ast, Set outdatedDependencies, Object extras, Object subClassExtraInfo)
  {
    // A deleted file is not checked. The shared empty locator is returned, and
    // outdatedDependencies is left untouched.
    if (isDeleted())
    {
    	ILocator locator = getDeletedFileLocator();
    	return locator;
    }

    Set<IFile> fileDeps = new HashSet<IFile>();
    ILocator result = null;
    
    // we need to lock around the check
    synchronized(_checkLock)
    {
      result = _check(ast, outdatedDependencies, extras, fileDeps, subClassExtraInfo);
      
      // remove all the file dependencies that no longer exist
      Set<IFile> allFileDeps = _cpl._app.getFileDependencies(
          new FileListenerWrapper(this, FileListenerWrapper.ListenerType.EXISTENCE));
      
      // for all the file dependencies that have been added, this file still depends on 
      // these, so remove them from the list of all file dependencies
      for (IFile file : fileDeps)
        allFileDeps.remove(file);
      
      // now these are the file dependencies that must be removed, so remove the dependencies
      for (IFile file : allFileDeps)
        _cpl._app.removeFileDependency(
            new FileListenerWrapper(this, FileListenerWrapper.ListenerType.EXISTENCE), 
            file);
      
      // remove deleted files
      Iterator dep = outdatedDependencies.iterator();
      // outdatedDependencies is modified in place, so it must be mutable. Deleted files are
      // dropped from it.
      while (dep.hasNext())
      {
      	Object o = dep.next();
      	if (o instanceof IJavelinFile && ((IJavelinFile)o).isDeleted())
      		dep.remove();
      }
    }
    
    return result;
  }
  
  /**
   * Do the check for a model dependent file
   * @param ast the parse tree for the file
   * @param outdatedDependencies return the set of outdated files
   * @param depInfo extra dependency tracking for the file
   * @param fileDeps collects the file dependencies found during the check
   * @param subClassExtraInfo any extra information that a subclass might need
   * @return a locator to where the check results should be put into
   */
  protected abstract ILocator _check(IAst ast, Set outdatedDependencies, Object depInfo, Set<IFile> fileDeps, Object subClassExtraInfo);

  public void removeOldGeneratedFiles(Set origGeneratedFiles, Set newGeneratedFiles, Set outdatedSourceFiles)
  {
    // origGeneratedFiles is modified by the caller's call: only the files no longer generated
    // remain in it, and they are deleted.
    origGeneratedFiles.removeAll(newGeneratedFiles);
    Iterator iter = origGeneratedFiles.iterator();
    while(iter.hasNext())
    {
      JavaSourceFile jsf = (JavaSourceFile)iter.next();
      jsf.delete(outdatedSourceFiles);
    }

    synchronized(getLock())
    {
      // The new list follows the iteration order of newGeneratedFiles.
      this._generatedSourceFiles = new ArrayList<JavaSourceFile>(newGeneratedFiles);
    }
  }

  /**
   * Gets the file encoding. Not determined here; always returns null.
   */
  public String getEncoding()
  {
    return null;
  }

  /**
   * _loaded, _textBuffer, _tokenStream and _ast are guarded by getLock(). _textBuffer and
   * _tokenStream are non-null only while loaded.
   */
  protected boolean _loaded = false;

  protected byte _state = (byte)STATE_UNCOMPILED;

  protected ITextBuffer _textBuffer; // recreated if the file changes, or is forced
  // to reload

  protected volatile boolean _hasBeenChecked; // set to true after a file has been
  // checked
  
  // the AST for this file
  protected IAst _ast;

  protected final Object _checkLock = new Object();

  protected ITokenStream _tokenStream; // recreated if the file changes, or is
  // forced to reload

  /** For java files: A list of files that are generated for this source file */
  protected List<JavaSourceFile> _generatedSourceFiles;

  /** content held in memory and used instead of the file on disk */
  protected ITextBuffer _inMemoryCruft;

  /**
   * This buffer is shared by every error stream built in getTokenStream.
   */
  private static ITextBuffer EMPTY_TEXT_BUFFER = new StringTextBuffer("");

	private static DeletedFileLocator DELETED_FILE_LOCATOR = new DeletedFileLocator();

  /**
   * Empty locator returned when a deleted file is checked.
   */
  protected static class DeletedFileLocator extends LocatorBase
  {
		/**
		 * Every accessor of this locator returns null.
		 */
		public ILanguage getLanguage() { return null; }
		public IAst getAst() { return null; }
		public CodeHelper createCodeHelper(IHelperEnvironment env) { return null; };
		public ICheckResult getCheckResult() { return null; };
		public DiagnosticList getDiagnosticList(boolean mapped) { return null; };
  }
}
