/*
 * Routes every processing phase of a source file (reading, lexing, incremental lexing, parsing,
 * checking and code generation) through an IAnalyzer that the file's language creates. During
 * parsing the analyzer receives a ProxyParseEnv, which lexes and parses nested regions in other
 * languages and reads included files; it records every token stream builder and nested AST it
 * hands out, so that parse() can make them read-only once the analyzer returns. Checking and code
 * generation use a ProxyEnv, which adds CPL lookups, dependency recording and the creation of
 * generated Java source files. The set of generated files after a check is compared with the set
 * before it. The locator from the last check or codeGen is cached under the file lock only while
 * the file is loaded, and it is cleared by lexing and unloading. CompositeFileBuilder assembles a
 * generated Java file from pieces of text and maps their offsets back to the author file.
 */
package javelin;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ICodegenResult;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.IAnalyzer;
import com.bea.languages.ICompositeFileBuilder;
import com.bea.languages.IIncludeInfo;
import com.bea.languages.ITransducer;
import com.bea.languages.Language;
import com.bea.languages.java.ICPLBuilder;
import com.bea.languages.java.IMirrorLocator;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.java.JavaLanguage;
import javelin.java.JavaLocator;
import javelin.java.JavaSourceFile;
import javelin.java.MappedJavaSourceFile;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.ITypeInfo;
import javelin.mirror.Utilities;
import javelin.mirror.apt.MirrorEnvironment;
import javelin.mirror.apt.MirrorLocator;
import javelin.text.LineInfo;
import javelin.text.StringTextBuffer;
import javelin.text.TransformedBuffer;
import javelin.tokens.TokenStream;
import javelin.tokens.TokenStreamBuilder;

import workshop.util.filesystem.FS;

/**
 * Each ProxySourceFile owns exactly one analyzer, created in the constructor, and relies on the
 * base SourceFile for locking, loading state and the list of generated Java files.
 */
public final class ProxySourceFile extends SourceFile
{
    /**
     * Analyzer created once per file from the language; all lexing, parsing, checking and code
     * generation go through it.
     */
    private final IAnalyzer _analyzer;
    /**
     * Result of the most recent check or codeGen, read and written under getLock(); null means the
     * next codeGen must run check first.
     */
    private ILocator _locator;
    /**
     * Build properties of the codeGen currently or last running; volatile because nested
     * environments and builders read it outside the lock.
     */
    private volatile Map _buildProperties;
    /**
     * Non-null only while codeGen runs; CompositeFileBuilder.close appends each MappedSourceFile
     * it creates to this list, and codeGen resets it to null on both of its exit paths.
     */
    private volatile List<MappedSourceFile> _mappedSourceFiles;

    // output dir for the generated SourceFiles
    private volatile IFile _outputDir;

    /**
     * The analyzer is bound to this CPL and file, so it cannot be reused for another file.
     */
    public ProxySourceFile(IFile file, ICPL cpl, Language lang)
    {
        super((CPL)cpl, file, lang);
        _analyzer = lang.createAnalyzer(cpl, file);
    }

    /**
     * The file is read through its analyzer's reader.
     */
    @Override
    public Reader getReader() throws IOException
    {
        // The analyzer wraps the raw input stream, so it decides how the file's bytes become
        // characters.
        return _analyzer.getReader(FS.getInputStream(getIFile()));
    }

    @Override
    protected ITokenStream lex(ITextBuffer buf)
    {
        // New tokens make any cached check result stale, so the locator is dropped before lexing.
        _locator = null;
        ITokenStream tokenStream = new TokenStream(getLanguage(), buf);
        // The analyzer fills a builder over a fresh stream for the whole buffer; marking the
        // result read-only stops later phases from altering the tokens.
        ITokenStream result = _analyzer.lex(new TokenStreamBuilder(tokenStream), null);
        result.setReadOnly();
        return result;
    }

    @Override
    protected ITokenStream incLex(ITokenStream oldTokenStream,
                                  int startingOffset, int deletedSize, int insertedSize)
    {
        // As in lex, an edit invalidates the cached locator.
        _locator = null;
        IAnalyzer.ITokenStreamBuilder builder;
        // Only a concrete TokenStream can be copied onto the current text buffer with new line
        // info; for any other stream the analyzer receives a null builder.
        if (oldTokenStream instanceof TokenStream) {
            final ITokenStream newTokenStream = new TokenStream(
                (TokenStream)oldTokenStream, _textBuffer, new LineInfo(_textBuffer));
            builder = new TokenStreamBuilder(newTokenStream);
        } else {
            final ITokenStream newTokenStream = null;
            builder = null;
        }

        ITokenStream result =
            _analyzer.incLex(oldTokenStream, builder,
                             startingOffset, deletedSize, insertedSize);
        // A null result means the analyzer could not lex incrementally, so the whole current
        // buffer is lexed again from scratch.
        if (result == null) {
            TokenStream ts = new TokenStream(getLanguage(), _textBuffer);
            result = _analyzer.lex(new TokenStreamBuilder(ts), null);
        }
        return result;
    }

    @Override
    protected IAst parse(ITokenStream tokenStream)
    {
        // Only a language that can act as a top-level language may be parsed as a whole file.
        assert tokenStream.getLanguage() == getLanguage();
        assert getLanguage().getLanguageType().canProcessAsTopLevelLang()
               : "Language " + getLanguage().getName() + " is not a root langauge.";
        // The environment receives the absolute line info of the root stream, which
        // CompositeFileBuilder later uses to bound author-file offsets.
        final ProxyParseEnv env =
            new ProxyParseEnv(tokenStream.getAbsoluteLineInfo());
        
        if (_analyzer.getAnalyzerType() == IAnalyzer.AnalyzerType.PARSE_ONLY) {
            // parse-only analyzers get a fresh token stream over the same text
            tokenStream = new TokenStream(tokenStream.getLanguage(),
                                          tokenStream.getTextBuffer(), 0,
                                          tokenStream.getAbsoluteLineInfo(), 0);
        }
        
        // The analyzer fills this AST in place; the assertion checks that it did not swap the
        // underlying token stream.
        final Ast ast = new Ast(tokenStream, tokenStream.getAbsoluteLineInfo());
        _analyzer.parse(ast, env, null);
        assert ast.getTokenStream() == tokenStream
               : "token stream has been changed by analyzer parser";
        env._tsBuilders.size();

        // Builders the environment handed out (for nested regions and includes) are frozen first,
        // then each nested AST, then the root AST, so nothing produced during the parse stays
        // writable.
        for (int i = 0; i < env._tsBuilders.size(); i++) {
            final IAnalyzer.ITokenStreamBuilder builder =
                env._tsBuilders.get(i);
            builder.getTokenStream().setReadOnly();
        }
        final int nestedCount = env._nestedAsts.size();
        for (int i = 0; i < nestedCount; i++) {
            final Ast nestedAst = env._nestedAsts.get(i);
            nestedAst.setReadOnly();
        }
        ast.setReadOnly();
        // Closing sets _valid to false, so a later call by the analyzer into a method that runs
        // checkValid throws IllegalStateException.
        env.close();
        return ast;
    }

    /**
     * Builds the structure helper for the AST the caller passes in, rather than for this file's
     * current AST.
     */
    public StructureHelper createStructureHelper(IAst ast)
    {
        return _analyzer.createStructureHelper(ast);
    }

    @Override
    public ILocator _check(IAst ast, Set outdatedDependencies,
                          Object trackingObject, Set<IFile> fileDeps, Object subClassExtraInfo)
    {
        // A check-mode environment: generated Java files are checked and registered, dependencies
        // go into fileDeps, and build properties are empty.
        final ProxyEnv env = new ProxyEnv(outdatedDependencies, trackingObject, false, fileDeps,
                                             null, Collections.EMPTY_MAP, ast.getTokenStream().getAbsoluteLineInfo());
        // Captured before the analyzer runs, so it holds the type file dependencies recorded by
        // the previous check.
        final Set origTypeFileDeps = _cpl._app.getForwardDependencies(this);
        final ILocator result = _analyzer.check(ast, env, null);
        // The CPL stores this file's new check result together with the outdated dependency set.
        _cpl.setLastCheckResult(this, null, result.getCheckResult(),
                                outdatedDependencies);

        // The environment is closed before its sets are read; the set getters do not run
        // checkValid, so they still work afterwards.
        env.close();
        
        final Set originalGeneratedFiles = env.getOriginalGeneratedFiles();
        final Set newGeneratedFiles = env.getNewGeneratedFiles();
        // Generated files from before the check and those created or reused during it are passed
        // on together, so files no longer produced can be dropped.
        removeOldGeneratedFiles(originalGeneratedFiles, newGeneratedFiles, outdatedDependencies);

        final Set newTypeFileDeps = env.getTypeFileDeps();

        // update the type file dependencies that changed since the last check
        final Iterator newDepsIter = newTypeFileDeps.iterator();
        while (newDepsIter.hasNext()) {
            final IJavelinFile entry = (IJavelinFile)newDepsIter.next();
            origTypeFileDeps.remove(entry);
        }
        // diff is now the set of file dependencies we need to remove
        final Iterator origDepsIter = origTypeFileDeps.iterator();
        // Example: previous dependencies {A, B, C} and new {B, D} leave {A, C} after the loop
        // above, so only A and C are removed; D is not added here.
        while (origDepsIter.hasNext()) {
            final IJavelinFile entry = (IJavelinFile)origDepsIter.next();
            _cpl._app.removeDependency(this, entry);
        }

        // keep the CPL's list of files with diagnostics up to date
        final DiagnosticList diags = result.getDiagnosticList(true);
        // If hasSeverity reports INFO-level diagnostics, the file is registered with the CPL along
        // with its diagnostics; otherwise any earlier registration is removed.
        if (diags.hasSeverity(true, Diagnostic.Severity.INFO))
            _cpl.addFileWithDiagnostics(this, diags);
        else
            _cpl.removeFileWithDiagnostics(this);

        _hasBeenChecked = true;
        // The locator is cached only if the file is still loaded; unload clears it under the same
        // lock, so a check that finishes after an unload does not leave a stale locator behind.
        synchronized (getLock()) { if (_loaded) _locator = result; }

        return result;
    }

    @Override
    public ILocator getLocator()
    {
        // May return null before the first check or after lex, incLex or unload.
        synchronized (getLock()) { return _locator; }
    }

    /**
     * Proxy files do not support code generation of a generated file through this entry point.
     */
    public ICodegenResult codeGenGeneratedFile(ILocator checkResult, IFile outputDir, Map buildProperties, Set outdatedDeps, Object trackingObject) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ICodegenResult codeGen(IFile outputDir, Map buildProperties,
                                 Set outdatedDeps,
                                 Object trackingObject, boolean reset)
    {
        // These fields stay set for the duration of this call so that ProxyEnv and
        // CompositeFileBuilder can read the output settings and collect mapped files.
        _outputDir = outputDir;
        _buildProperties = buildProperties;
        _mappedSourceFiles = new ArrayList<MappedSourceFile>(4);

        IAst ast = getAst();
        ILocator locator = null;

        // The cached locator is reused if present; otherwise a full check runs, so codeGen always
        // works from check results.
        synchronized (getLock()) {
            if ( null != _locator ) {
                locator = _locator;
            }
        }
        
        if ( null == locator) {
             locator = check(outdatedDeps, trackingObject);
        }

        final DiagnosticList diagList = locator.getDiagnosticList(true);
        // With errors, the analyzer's codeGen is skipped. Each generated file is still checked
        // through masterCheck, and it is optionally written out as source, so its diagnostics and
        // text remain available.
        if (diagList.hasSeverity(true, Diagnostic.Severity.ERROR)) {
            List<SourceFile> generatedSourceFiles = null;
            // The list is copied under the lock so that masterCheck runs without holding it and
            // does not see concurrent changes to the list.
            synchronized(getLock()) {
                if (_generatedSourceFiles != null)
                    generatedSourceFiles = new ArrayList<SourceFile>(_generatedSourceFiles);
            }

            final boolean flushToDisk = shouldFlushToDisk(buildProperties);
            // The source output directory is only resolved when the build properties ask for
            // flushing.
            final File srcOutputDir = flushToDisk?getSourceOutputDir(buildProperties):null;
            
            if (generatedSourceFiles != null) {
                for(final SourceFile genSrcFile : generatedSourceFiles) {
                    final ILocator genFileLocator = genSrcFile.masterCheck(null, outdatedDeps,
                                                                trackingObject, outputDir);
                    if(flushToDisk) {
                        genSrcFile.flushGeneratedFileToDisk(srcOutputDir, genFileLocator); 
                    }
                }
            }
            _mappedSourceFiles = null;
            
            // The error result carries only the check locator, with no per-file results for
            // generated files.
            final CodegenResult result = new CodegenResult(locator);
            return result;
        }

        // A generate-mode environment: Java files the analyzer creates are code-generated at once
        // into outputDir instead of being added to the generated list.
        final ProxyEnv env = new ProxyEnv(outdatedDeps, trackingObject, true, null, outputDir, buildProperties, null);
        
        // The analyzer's codeGen returns the locator that replaces the check locator from here on.
        locator = _analyzer.codeGen(ast, locator, env);
        
        env.close();
        // Per-file results for the generated files are attached to the overall result, and the
        // next step inspects them for errors.
        final Map<SourceFile,ICodegenResult> genResult = compileGeneratedFiles(outputDir, buildProperties, 
                                                                         outdatedDeps, trackingObject, locator);
        final CodegenResult result = new CodegenResult(locator);
        result.setGenFilesResult(genResult);
        
        // The SMAP step runs only when no generated file reported an error.
        if(!hasErrorInGeneratedFiles(genResult.values())) {
            generateSMAPFile();
        }
        synchronized (getLock()) { if (_loaded) _locator = locator; }

        _mappedSourceFiles = null;
        return result;
    }

    private void generateSMAPFile() {
        // No-Op
    }
    
    
    /**
     * Returns true at the first result whose diagnostics include an ERROR; a null or empty
     * collection counts as having no errors.
     */
    private boolean hasErrorInGeneratedFiles(Collection<ICodegenResult> genFileResults) {
        if(genFileResults == null || genFileResults.isEmpty()) {
            return false;
        }
        
        for (final ICodegenResult codeGenResult:genFileResults) {
            final DiagnosticList diagList = codeGenResult.getDiagnosticList(true);
            if(diagList.hasSeverity(true, Diagnostic.Severity.ERROR))
                return true;
        }
        return false;
    }

    @Override
    public void delete(Set outdatedSourceFiles)
    {
        // The analyzer is told first; the base deletion then runs under the file lock.
        _analyzer.fileToBeDeleted();

        synchronized (getLock()) {
	        super.delete(outdatedSourceFiles);
        }
    }

    /**
     * Uses getAst(), so the helper reflects this file's current AST.
     */
    public StructureHelper createStructureHelper()
    {
        return _analyzer.createStructureHelper(getAst());
    }

    @Override
    public void unload() {
        // Unloading and clearing the locator share one lock block, so check and codeGen, which
        // test _loaded under the same lock, cannot recache a locator between the two steps.
        synchronized (getLock()) {
            super.unload();
	        _locator = null;
        }
    }

    public boolean isBuildCurrent(IFile outputRoot)
    {
        // A file that was never checked, or that has no generated files, is reported as not
        // current; otherwise only the first generated file decides.
        if (!hasBeenChecked()) return false;

        JavaSourceFile generatedFile = null;
        synchronized (getLock()) { 
            if (_generatedSourceFiles != null && _generatedSourceFiles.size() > 0)
                generatedFile = _generatedSourceFiles.get(0);
        }
        
        if (generatedFile == null) {
            return false;
        }
        return generatedFile.isBuildCurrent(outputRoot);
    }

    @Override
    public Object getExtraInfo(Set outdatedDependencies, Object trackingObject,
                               ILanguage lang, Object key, Object ... params)
    {
        // A short-lived check-mode environment with empty build properties and no dependency set
        // serves a single query; it is closed before returning.
        final ProxyEnv env = new ProxyEnv(outdatedDependencies, trackingObject, false, null,
                                             null, Collections.EMPTY_MAP, null);
        final Object result = _analyzer.getExtraInfo(env, key, params);
        env.close();
        return result;
    }

    // -- ILanguageEnvironment ------------------------------------------------

    private class ProxyParseEnv extends EnvironmentBuilder
        implements IAnalyzer.ILanguageParseEnvironment
    {
        /**
         * Cleared by close; checkValid throws IllegalStateException once it is false.
         */
        protected boolean _valid = true;
        /**
         * Every builder created through this environment, so parse() can make each of their
         * streams read-only.
         */
        final List<IAnalyzer.ITokenStreamBuilder> _tsBuilders;
        final List<Ast> _nestedAsts; // all ASTs created by the environment
        /**
         * Include records created by readIncludedFile, kept for as long as the environment lives.
         */
        final List<IncludeInfo> _includes;

        /**
         * Absolute line info of the root stream; ProxyEnv instances built for codeGen or
         * getExtraInfo pass null, and ProxyEnv.close clears it.
         */
        ILineInfo _lineInfo;
        /**
         * Fallback build properties, used by getBuildProperties when the outer file's codeGen
         * properties are null.
         */
        Map _buildProp;

        private ProxyParseEnv(ILineInfo lineInfo)
        {
            super(ProxySourceFile.this.getCPL());
            _lineInfo = lineInfo;
            _tsBuilders = new ArrayList<IAnalyzer.ITokenStreamBuilder>(4);
            _nestedAsts = new ArrayList<Ast>(4);
            _includes = new ArrayList<IncludeInfo>(4);
        }
        
        public IFile getIFile()
        {
            return ProxySourceFile.this.getIFile();
        }

        /**
         * Invalidates the environment and forgets its builders; parse() calls this only after
         * freezing the streams those builders hold.
         */
        public void close()
        {
            _valid = false;
            _tsBuilders.clear();
            _tsBuilders.clear();
        }

        protected void checkValid()
        {
            if (!_valid)
                throw new IllegalStateException("Attempt to use " +
                    "ILanguageEnvironment outside scope");
        }
                                        
        /**
         * Searches from the newest entry, so the most recently registered builder for the stream
         * is returned; otherwise a new builder is created and registered, so repeated calls for
         * one stream share a builder.
         */
        public IAnalyzer.ITokenStreamBuilder getTokenStreamBuilder(ITokenStream ts)
        {
            for (int i = _tsBuilders.size() - 1; i >= 0; i--) {
                final IAnalyzer.ITokenStreamBuilder builder = _tsBuilders.get(i);
                if (builder.getTokenStream() == ts) {
                    return builder;
                }
            }
            final TokenStreamBuilder builder = new TokenStreamBuilder(ts);
            _tsBuilders.add(builder);
            return builder;
        }

        private void addTokenStreamBuilder(IAnalyzer.ITokenStreamBuilder tsBuilder)
        // an analyzer can call this method to notify our machinery that it
        // created a different token stream builder
        {
            assert tsBuilder != null;
            _tsBuilders.add(tsBuilder);
        }

        public IAnalyzer.ILanguageParseEnvironment.NestedRegion
            setNestedRegion(ILanguage lang,
                            IToken outerToken,
                            ITokenStream ts, int relStartingOffset, int size,
                            ITransducer[] transducers,
                            IAnalyzer.IOuterLangParseArgument outerLangArg)
        {
            // Example: an outer token at offset 100 with relStartingOffset 5 and size 20 gives
            // absStartingOffset 105, and the transformed buffer covers absolute offsets 105 to 125
            // of the outer text, passed through the transducers.
            assert size >= 0 : "size == " + size;
            final int absStartingOffset = outerToken.getStartingOffset() + relStartingOffset;
            final TransformedBuffer buffer =
                TransformedBuffer.createTransformedBuffer(ts.getTextBuffer(),
							  relStartingOffset,
                                                          absStartingOffset,
                                                          absStartingOffset + size,
                                                          transducers);

            // The nested stream starts at the relative offset but shares the outer absolute line
            // info, so its line numbers refer to the outer file.
            ITokenStream nestedTokenStream =
                new TokenStream(lang, buffer, relStartingOffset,
                                ts.getAbsoluteLineInfo(), absStartingOffset);

            // lex the nested region with the nested language's own analyzer
            final IAnalyzer.ITokenStreamBuilder tsBuilder = getTokenStreamBuilder(nestedTokenStream);
            // A fresh analyzer for the nested language lexes and later parses the region; the
            // outer analyzer is not reused.
            IAnalyzer analyzer = ((Language)lang).createAnalyzer(getCPL(), getIFile());
            final ITokenStream retTokenStream = analyzer.lex(tsBuilder, outerLangArg);
            // When the nested analyzer returns a different stream, that stream also gets a
            // registered builder, so parse() freezes it too.
            if (retTokenStream != nestedTokenStream) {
                // analyzer replaced the token stream
                assert retTokenStream.getStartingOffset() == nestedTokenStream.getStartingOffset()
                       : "Invalid token stream returned. " +
                         "\nOriginal starting offset = " +
                         nestedTokenStream.getStartingOffset() +
                         " New starting offset = " + retTokenStream.getStartingOffset();
                getTokenStreamBuilder(retTokenStream);
                nestedTokenStream = retTokenStream;
            }
            final Ast nestedAst = new Ast(nestedTokenStream, nestedTokenStream.getAbsoluteLineInfo());

            // keep a reference to the nested AST so it can be made read-only
            // after parsing
            _nestedAsts.add(nestedAst);

            // The nested parse receives this same environment, so regions can nest further and
            // their builders and ASTs are collected in the same lists.
            analyzer.parse(nestedAst, this, outerLangArg);
            assert nestedAst.getTokenStream() == nestedTokenStream
                   : "token stream modified by nested language analyzer parser. Language: " + lang.getName();

            // -- Update containing token stream with new nested stream --
            ts.replace(outerToken, outerToken.getSize(), outerToken.getType(),
                       outerToken.getLexeme(), nestedTokenStream);

            // the above ITokenStream.replace() call has messed up outerToken, so "refresh" it
            outerToken = ts.getTokenAtOffset(outerToken.getStartingOffset(), false);

            // -----------------------------------------------------------
		    
            return new IAnalyzer.ILanguageParseEnvironment.NestedRegion(outerToken,
                             nestedAst);
        }

        @Override
        public IClass getResolvedType(ITypeInfo type, int desiredphase) {
            // Parse environments cannot resolve types; ProxyEnv overrides this with a CPL lookup.
            throw new IllegalStateException("this method should never be invoked on a ProxyParseEnv environment");
        }

        /**
         * Precedence: the outer file's codeGen build properties, then this environment's own, then
         * an empty map; the result is always unmodifiable.
         */
        public Map getBuildProperties()
        {
            checkValid();
            Map props = ProxySourceFile.this._buildProperties;
            if (props == null)
                props = _buildProp;
            return java.util.Collections.unmodifiableMap(props != null ? props : Collections.EMPTY_MAP);
        } 
       
        public IIncludeInfo readIncludedFile(IFile ifile, String relPath,
                                             Reader reader,
                                             ILanguage language,
                                             int diagStart, int diagEnd,
                                             String diagMsgID,
                                             IIncludeInfo parentInclude)
        {
            // A null file yields no include; an IOException while reading the text also yields
            // null instead of propagating.
            if (ifile==null)
                return null;

            ITextBuffer buffer;

            // the ifile could be a real file, so let's try to get it from the CPL
            final ISourceFile sourceFile = getCPL().getSourceFile(ifile);

            // If the CPL knows the file, its text buffer is used and the reader is ignored;
            // otherwise the reader's contents become a new string buffer.
            try {
                if (sourceFile!=null)
                    buffer = sourceFile.getText();
                else
                    buffer = new StringTextBuffer(reader);
            } catch (IOException e) {
                return null;
            }
            IIncludeInfo include = createIncludeInfo(ifile, relPath,
                                                     language, buffer,
                                                     diagStart, diagEnd,
                                                     diagMsgID,
                                                     parentInclude);
            return include;
        }

        private IncludeInfo createIncludeInfo(IFile ifile, String relPath,
                                              ILanguage language,
                                              ITextBuffer buffer,
                                              int diagStart, int diagEnd,
                                              String diagMsgID,
                                              IIncludeInfo parentInclude)
        {
            // The include's text gets its own token stream, which is not lexed here; its builder
            // is registered so that parse() makes it read-only, and the include is recorded in
            // _includes.
            final TokenStream tokenStream = createTokenStream(buffer, language);
            final IncludeInfo include = new IncludeInfo(ifile, relPath,
                                                        tokenStream,
                                                        diagStart, diagEnd,
                                                        diagMsgID,
                                                        parentInclude);
            _includes.add(include);
            return include;
        }

        private TokenStream createTokenStream(ITextBuffer buffer,
                                              ILanguage language)
        {
            final TokenStream tokenStream = new TokenStream(language, buffer);
            _tsBuilders.add(new TokenStreamBuilder(tokenStream));
            return tokenStream;
        }
    }

    /**
     * Records an included file: its path, its token stream, the start and end offsets supplied by
     * the including code for diagnostics, a diagnostic message id and the enclosing include, if
     * any.
     */
    static public class IncludeInfo implements IIncludeInfo
    {
        private final IFile _ifile;
        private final String _relPath;
        private final ITokenStream _tokenStream;
        private final int _start;
        private final int _end;
        private final String _diagMsgID;
        private final IIncludeInfo _parent;

        private IncludeInfo(IFile ifile, String relPath,
                            ITokenStream tokenStream,
                            int start, int end, String diagMsgID,
                            IIncludeInfo parent)
        {
            // A relative path is required; the file itself may be any IFile.
            assert relPath != null;
            _ifile = ifile;
            _relPath = relPath;
            _tokenStream = tokenStream;
            _start = start;
            _end = end;
	    _diagMsgID = diagMsgID;
            _parent = parent;
        }

	public String getDiagnosticMsgID() { return _diagMsgID; }

        /**
         * Line info comes from the include's own token stream rather than from the including file.
         */
        public ILineInfo getLineInfo() {
            return _tokenStream.getAbsoluteLineInfo();
        }
        public IFile getFile() { return _ifile; }
        public String getRelativePath() { return _relPath; }
        public int getIncludeEndingOffset() { return _end; }
        public int getIncludeStartingOffset() { return _start; }
        public ITokenStream getTokenStream() { return _tokenStream; }
        @Override
        public String toString() { return _ifile.getDisplayPath(); }
        public IIncludeInfo getParentInclude() { return _parent; }

        /**
         * Equality compares only the identity of the IFile, so includes of the same file object
         * are equal whatever their paths or offsets, including lightweight copies.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof IIncludeInfo) {
                return ((IIncludeInfo)other).getFile() == _ifile;
            }
            return false;
        }
        
        /**
         * Lightweight inputs are returned unchanged; otherwise the cache, keyed by the full
         * include, yields one shared lightweight copy per include. Any input that is not
         * lightweight is cast to IncludeInfo.
         */
        public static IIncludeInfo getLightWeightVersion (IIncludeInfo info, HashMap cache) {
            if (info instanceof LightWeightIncludeInfo) { return info; }
            
            IIncludeInfo cachedVersion = (IIncludeInfo)cache.get(info);
            if (cachedVersion != null) return cachedVersion;
            
            IIncludeInfo lightWeightInfo = new LightWeightIncludeInfo((IncludeInfo)info, cache);
            // Caching happens after construction, which has already converted the parent chain
            // through the same cache, so parents are cached before their children.
            cache.put(info, lightWeightInfo);
            return lightWeightInfo;
        }
    }
    
    // Memory conservation: Do we really need to save the line info and the
    // parent include info?
    private static final class LightWeightIncludeInfo implements IIncludeInfo
    {
        /**
         * Keeps the include's metadata and line info but no token stream, so a copy does not keep
         * the tokens of the included text reachable.
         */
        private final IFile _ifile;
        private final String _relPath;
        private final ILineInfo _includeLineInfo;
        private final int _start;
        private final int _end;
        private final String _diagMsgID;
        private final IIncludeInfo _parent;

        /**
         * Line info and the parent include are converted through the same cache, so a chain of
         * includes shares converted parents and line info.
         */
        private LightWeightIncludeInfo (IncludeInfo includeInfo, HashMap cache)
        {
            assert includeInfo != null;
            _ifile = includeInfo._ifile;
            _relPath = includeInfo._relPath;
            _includeLineInfo = LineInfo.getLightWeightVersion(
                includeInfo.getTokenStream().getAbsoluteLineInfo(), cache);
            _start = includeInfo._start;
            _end = includeInfo._end;
            _diagMsgID = includeInfo._diagMsgID;
            _parent = includeInfo._parent==null?null:
                                IncludeInfo.getLightWeightVersion(includeInfo._parent, cache);
        }

        public String getDiagnosticMsgID() { return _diagMsgID; }

        public ILineInfo getLineInfo() { return _includeLineInfo; }
        public IFile getFile() { return _ifile; }
        public String getRelativePath() { return _relPath; }
        public int getIncludeEndingOffset() { return _end; }
        public int getIncludeStartingOffset() { return _start; }
        /**
         * Anything that needs the include's tokens, such as
         * CompositeFileBuilder.appendRegion(IIncludeInfo), must be given the full IncludeInfo
         * instead.
         */
        public ITokenStream getTokenStream() {
            throw new UnsupportedOperationException();
        }
        @Override
        public String toString() { return _ifile.getDisplayPath(); }
        public IIncludeInfo getParentInclude() { return _parent; }    
    }

    private class ProxyEnv extends ProxyParseEnv
        implements IAnalyzer.ILanguageEnvironment
    {
        /**
         * Passed to every CPL lookup and to the check or codeGen of generated files, so those
         * calls share the outer operation's outdated set.
         */
        private final Set _outdatedSourceFiles;
        private Object _trackingObject = null;
        /**
         * Declaring files of the classes resolved through getTypeDeclaration; _check compares them
         * with the previous forward dependencies.
         */
        private Set _typeFileDeps = new HashSet();
        /**
         * Selects generate mode (true) or check mode (false) in _createJavaSourceFile and gates
         * registerForCPLBuild.
         */
        private final boolean _codeGen;
        /**
         * Receives dependencies from addDependency and getLastCheckResult; null in the codeGen
         * environment.
         */
        private final Set<IFile> _fileDeps;
        private final IFile _outputDir;

        // This Set contains the SourceFiles that had been generated
        // before this environment was created
        private final Set _originalGeneratedFiles = new HashSet();;

        // This Set contains all the SourceFiles that were generated
        // or reused while this environment was in use
        private final Set _newGeneratedFiles = new HashSet();
        /**
         * Expired when this environment closes.
         */
        private final MirrorEnvironment _mirrorEnv;
        
        public ProxyEnv(final Set outdatedSourceFiles,
                        final Object trackingObject, boolean codeGen,
                        final Set<IFile> fileDeps,
                        final IFile outputDir,
                        Map buildProp,
                        ILineInfo lineInfo)
        {
            super(lineInfo);
            _outdatedSourceFiles = outdatedSourceFiles;
            _trackingObject = trackingObject;
            _codeGen = codeGen;
            _fileDeps = fileDeps;
            _buildProp = buildProp;
            // The snapshot is taken under the file lock, so it matches the generated list at
            // construction time.
            synchronized (getLock()) {
                if (_generatedSourceFiles != null)
                    _originalGeneratedFiles.addAll(_generatedSourceFiles);
            }
            _mirrorEnv = new MirrorEnvironment(this);
            _outputDir = outputDir;
        }

        /**
         * Reuses a generated file from the snapshot with an equal IFile, giving it new content or
         * a new token stream, or else creates a plain or mapped Java source file. It then returns
         * either the locator from checking that file or the locator from code-generating it into
         * _outputDir.
         */
        private JavaLocator _createJavaSourceFile(String initialContent,
                                                  ITokenStream tokenStream,
                                                  IFile ifile, boolean disableProperPackageDependencies,
                                                  List<MappedJavaSourceFile.MappedRange> ranges,
                                                  String stratum, String encoding)
        {
            checkValid();
            boolean fileExisted = false;
            JavaSourceFile jsf = null;
            final Iterator iter = _originalGeneratedFiles.iterator();

            while (iter.hasNext()) {
                final JavaSourceFile sf = (JavaSourceFile)iter.next();
                if (sf.getIFile().equals(ifile)) {
                    jsf = sf;
                    fileExisted = true;
                    break;
                }
            }
            if (fileExisted) {
                // Mapped ranges can only be applied to a file that was created as a
                // MappedJavaSourceFile.
                assert ranges == null || jsf instanceof MappedJavaSourceFile;
                if (initialContent != null) {
                    if (ranges == null) {
                        jsf.setInMemoryCruft(initialContent);
                    } else {
                        MappedJavaSourceFile mappedFile =
                            (MappedJavaSourceFile)jsf;
                        mappedFile.setInMemoryCruft(initialContent, ranges, _lineInfo);
                    }
                } else {
                    // Null content reaches this point only from the token-stream overload, whose
                    // stream is installed with doTheAlexHack instead of text.
                    jsf.doTheAlexHack(tokenStream);
                }
                _newGeneratedFiles.add(jsf);
            } else {
                if (ranges == null) {
                    jsf = new JavaSourceFile(_cpl, ifile,
                                             initialContent, ProxySourceFile.this,
                                             disableProperPackageDependencies,
                                             null);
                } else {
                    jsf = new MappedJavaSourceFile(_cpl, ifile,
                                                   initialContent,
                                                   ProxySourceFile.this,
                                                   disableProperPackageDependencies,
                                                   stratum, ranges,
                                                   _lineInfo, encoding);
                }
                if (tokenStream != null) {
                    // reset the source file to use the exact tokenStream
                    jsf.doTheAlexHack(tokenStream);
                }
                // Only check mode adds new files to the owner's generated list and to the
                // new-files set; generate mode leaves both unchanged.
                if (!_codeGen) {
                    synchronized (getLock()) {
                        if ( _generatedSourceFiles == null ) {
                            _generatedSourceFiles = new ArrayList<JavaSourceFile>( 4 );                           
                        }
                        _generatedSourceFiles.add(jsf);
                    }
                    _newGeneratedFiles.add(jsf);
                }
            }
            final JavaLocator locator;
            // Generate mode code-generates with the outer file's build properties; a file that did
            // not exist before is deleted again once its locator is obtained.
            if (_codeGen) {
                locator = (JavaLocator)
                    jsf.codeGen(_outputDir, _buildProperties, _outdatedSourceFiles, _trackingObject, false).getLocator();
                if (!fileExisted)
                    jsf.delete(_outdatedSourceFiles);
            } else {
                locator = (JavaLocator)
                    jsf.check(_outdatedSourceFiles, _trackingObject);
            }
            return locator;
        }

        public IMirrorLocator createJavaSourceFile(String initialContent, IFile ifile, boolean disableProperPackageDependencies) {
            // Null becomes empty text, so this overload never takes the token-stream branch in
            // _createJavaSourceFile.
            if (initialContent == null) {
                initialContent = "";
            }
            final JavaLocator locator =
                _createJavaSourceFile(initialContent, null, ifile, disableProperPackageDependencies, null, null, null);
            return new MirrorLocator(locator, _mirrorEnv);
        }

        public IMirrorLocator createJavaSourceFile(String initialContent,
                                                 String relPathName,
                                                 boolean disableProperPackageDependencies)
        {
            // The directory comes from the "-s" entry of the outer file's build properties, which
            // only codeGen sets. Example: "-s" = "gen" and relPathName "a/B.java" give "gen" +
            // File.separator + "a/B.java"; with no entry, "." is used.
            String outputDir = null;
            if (_buildProperties != null) {
                outputDir = (String)_buildProperties.get("-s");
            }

            if (outputDir == null) {
                outputDir = ".";
            }
            final String filePath = outputDir + File.separator + relPathName;

            final IFile file = FS.getIFile("file", filePath);
            return createJavaSourceFile(initialContent, file, disableProperPackageDependencies);
        }

        public void createSourceFile(ILanguage language, String relPathName, String content)
            throws IllegalArgumentException
        {
            // Only Java files can be created, through createJavaSourceFile or
            // getSourceFileBuilder.
            throw new UnsupportedOperationException();
        }

        public IFile getOutputDir()
        {
            return _outputDir;
        }

        /**
         * Rejects non-Java languages and null or empty paths, resolves the path like
         * createJavaSourceFile, and returns a builder whose mapped file uses the stratum "JSP".
         */
        public ICompositeFileBuilder getSourceFileBuilder(ILanguage language, String relPathName) {
            if ( !(language instanceof JavaLanguage) ) {
                throw new IllegalArgumentException("only support java source file.");
            }

            if ( null == relPathName || relPathName.length() == 0 ) {
                throw new IllegalArgumentException("relPathName cannot be null or empty");
            }

            String outputDir = null;
            if (_buildProperties != null) {
                outputDir = (String)_buildProperties.get("-s");
            }

            if (outputDir == null) {
                outputDir = ".";
            }
            final String filePath = outputDir + File.separator + relPathName;

            final IFile ifile = FS.getIFile("file", filePath);
            return new CompositeFileBuilder(ifile, "JSP");
        }

        public Set getOriginalGeneratedFiles()
        {
            return _originalGeneratedFiles;
        }

        public Set getNewGeneratedFiles()
        {
            return _newGeneratedFiles;
        }

        @Override
        public ICPL getCPL()
        {
            // Unlike the parse environment's version, this one fails once the environment is
            // closed.
            checkValid();
            return _cpl;
        }

        public ClassLoader getClassLoader()
        {
            checkValid();
            return _cpl.getClassLoader();
        }
        
        /**
         * Dependencies go into this environment's _fileDeps, which is the set _check received; the
         * codeGen environment passes null.
         */
        public void addDependency(IFile file, boolean existenceOnly) {
            checkValid();
            ProxySourceFile.this.addDependency(file, existenceOnly, _fileDeps);
        }
        
        public ICheckResult getLastCheckResult( IFile file, String className )
        {
            checkValid();
            return ProxySourceFile.this.getLastCheckResult( file, className, _fileDeps );
        }

        public ILocator createJavaSourceFile( ITokenStream tokenStream, IFile file, boolean disableProperPackageDependencies )
        {
            // The stream must span its whole buffer: a 90-character stream over a 100-character
            // buffer is rejected. Its language must also be Java-based.
            if ( tokenStream.getSize() != tokenStream.getTextBuffer().getSize() )
            {
                throw new IllegalArgumentException( "token stream size (" + tokenStream.getSize() + ") does not equal text size (" + tokenStream.getTextBuffer().getSize() + ")" );
            }
            if ( !tokenStream.getLanguage().isJavaBased() )
            {
                throw new IllegalArgumentException( "token stream language (" + tokenStream.getLanguage().getName() + ") is not Java-based" );
            }
            return _createJavaSourceFile( null, tokenStream, file, disableProperPackageDependencies, null, null, null );
        }

        @Override
        public IClass getResolvedType(ITypeInfo type, int desiredphase) {
            checkValid();
            return _cpl.getClassFromType(type, desiredphase, _outdatedSourceFiles, _trackingObject);
        }

        /**
         * Records the declaring file of any resolved class, even one that is not a reference type;
         * only reference types are returned as mirror declarations, and anything else gives null.
         */
        public TypeDeclaration getTypeDeclaration(String fullyQualifiedName) {
            checkValid();
            final IClass clazz =
                _cpl.getResolvedClass(fullyQualifiedName, ProxySourceFile.this,
                    _outdatedSourceFiles, _trackingObject);
            if (clazz != null) {
                _typeFileDeps.add(clazz.getDeclaringFile());
                if (clazz.isReferenceType()) {
                    return Utilities.createReferenceType((IClass)clazz, _mirrorEnv);
                }
            }
            return null;
        }

        Set getTypeFileDeps() {
            return _typeFileDeps;
        }

        public void registerForCPLBuild(ICPLBuilder builder) {
            checkValid();
            // Builders can only be registered with the CPL from the codeGen environment.
            if (!_codeGen) {
                throw new IllegalStateException( "Cannot register an ICPLBuilder except in the generate phase" );
            }
            _cpl.registerBuilder( builder ); 
        }
        
        @Override
        public void close() {
            // Expires the mirror environment, drops the tracking object and line info, and
            // invalidates the environment; unlike the parse environment's close, it leaves
            // _tsBuilders in place.
            _mirrorEnv.expire();
            _trackingObject = null;
            _valid = false;
            _lineInfo = null;
        }

        /**
         * Builds a Java file's text in _buffer and records, for each mapped piece, a MappedRange
         * that links its offsets in the generated text to offsets in the author file; close turns
         * both into a mapped Java source file.
         */
        private final class CompositeFileBuilder implements ICompositeFileBuilder
        {
            final List<MappedJavaSourceFile.MappedRange> _ranges = new ArrayList<MappedJavaSourceFile.MappedRange>(4);
            final StringBuilder _buffer = new StringBuilder(2056);
            private final IFile _ifile;
            private final String _stratum;
            
            private String _encoding = null;
            
            private CompositeFileBuilder(final IFile ifile, final String stratum) {
                _ifile = ifile;
                _stratum = stratum;
            }

            // Appends the whole token stream of the include.
            public void appendRegion(final IIncludeInfo include) {
                // Needs the include's token stream, so a lightweight include would throw here.
                appendRegion(include.getTokenStream(), include);
            }

            /**
             * Appends the whole text of the stream's buffer, mapped to the stream's extent (start
             * to start plus size), with linedup set so that surrounding line breaks and tabs are
             * trimmed from the range.
             */
            public void appendRegion(final ITokenStream tokenStream, final IIncludeInfo include) {
                final int srcStart = tokenStream.getStartingOffset();
                final int srcEnd = srcStart + tokenStream.getSize();
                final String text = tokenStream.getTextBuffer().getText();
                
                append(text, srcStart, srcEnd, include, true);
            }

            /**
             * Text without whitespace trimming; passing -1 for both offsets appends text that has
             * no mapping.
             */
            public void appendString(final String text,
                                     int srcStartingOffset, int srcEndingOffset,
                                     IIncludeInfo include)
            {
                append(text, srcStartingOffset, srcEndingOffset, include, false);
            }

            private void append(final String text,
                                int srcStartingOffset, int srcEndingOffset,
                                IIncludeInfo include, boolean linedup) {
                // The text is always appended first, so even the unmapped and rejected cases grow
                // the buffer.
                int fileStart = _buffer.length();
                _buffer.append(text);
                int fileEnd = _buffer.length();

                // Both offsets at -1 means the text is not mapped to the author file.
                if (srcStartingOffset == -1 && srcEndingOffset == -1) {
                    return;
                }

                if (srcEndingOffset == -1 || srcStartingOffset == -1) {
                    throw new IllegalArgumentException("invalid start and end offset ("+srcStartingOffset + ", " + srcEndingOffset + ")");
                }

                if (linedup) {
                    // Example: text "\n\tfoo\n" (length 6) gives start 2 and end 4, so the
                    // correction is {2, 4-6+1 = -1}. Both file and source ranges move their start
                    // forward by 2 and their end back by 1, covering only "foo".
                    final int [] correctedRange = correctRange(fileStart, text);
                    if (correctedRange != null) {
                        fileStart += correctedRange[0];
                        fileEnd += correctedRange[1];
                        srcStartingOffset += correctedRange[0];
                        srcEndingOffset += correctedRange[1];
                    }
                }

                final MappedJavaSourceFile.MappedRange range = new MappedJavaSourceFile.MappedRange(srcStartingOffset, srcEndingOffset,
                                                                        fileStart, fileEnd, include, linedup);

                // The mapped range must start within the root author file's text, from 0 to the
                // size of the buffer behind _lineInfo.
                if (range.getAuthorFileStartingOffset() < 0 || range.getAuthorFileStartingOffset() > _lineInfo.getTextBuffer().getSize()) {
                    throw new IllegalArgumentException("offset " + range.getAuthorFileStartingOffset() +
                                                       " out of legal range [" +
                                                       0 + ", " + _lineInfo.getTextBuffer().getSize() + "]");
                }
                _ranges.add(range);
            }

            // The range could contain white space (new line, carriage return, tab) on
            // either side. Those should be removed. Assumes that fileEnd == fileStart + text.length()
            private int [] correctRange(int absStartingOffset, final String text) {
                int start=-1, i=0;

                for (final int size = text.length(); i < size; ++i) {
                    final char c = text.charAt(i);
                    switch (c) {
                    case '\r':
                    case '\n':
                    case '\t':
                        continue;
                    default:
                        start = i;
                        break;
                    }
                    break;
                }

                int end=-1, endIndex = text.length()-1;
                for (; endIndex >= 0; --endIndex) {
                    final char c = text.charAt(endIndex);
                    switch (c) {
                    case '\r':
                    case '\n':
                    case '\t':
                        continue;
                    default:
                        end = endIndex;
                        break;
                    }
                    break;
                }
                if (start==-1 && end==-1) { return null; }
                final int textLength = text.length();
                if (start == -1) { start = 0; }
                if (end == -1) { end = textLength-1; };
                // The first element is a forward shift for the start; the second is zero or
                // negative and shifts the end back past trailing characters.
                return new int[] {start, end-textLength+1};
            }

            public void setEncoding(String charset) {
                // Passed through to the mapped Java source file when close creates it.
                _encoding = charset;
            }
            
            public IMappedSourceFile close()
            {
                // Creating the file with disableProperPackageDependencies set to true either
                // checks it or code-generates it, depending on the environment's mode.
                final JavaLocator locator =
                    _createJavaSourceFile(_buffer.toString(), null, _ifile,
                                          true, _ranges, _stratum,
                    _encoding);

                final Collection<? extends IClass> types = locator.getNamedTypes();
                final Iterator<? extends IClass> itr = types.iterator();
                // Only the first named type is used; a file without types looks up its last check
                // result with a null class name.
                IClass type = itr.hasNext() ? itr.next() : null;

                String name = type == null ? null : type.getName().toString();
                ICheckResult result = ProxyEnv.this.getLastCheckResult(locator.getSourceFile().getIFile(), name);
                
                final MappedSourceFile mSrcFile = new MappedSourceFile((MappedJavaSourceFile)locator.getSourceFile(), result, 
                                                               new MirrorLocator(locator, _mirrorEnv)); 
                // The volatile field is read once, so the null test and the add apply to the same
                // list; the list lock guards concurrent closes.
                final List<MappedSourceFile> mappedSourceFiles = _mappedSourceFiles;
                if (mappedSourceFiles != null) {
                    synchronized (mappedSourceFiles) { mappedSourceFiles.add(mSrcFile); }
                }                
                return mSrcFile;
            }
        }

        
    }
}
