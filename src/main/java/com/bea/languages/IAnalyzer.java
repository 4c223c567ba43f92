package com.bea.languages;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.java.ICPLBuilder;
import com.bea.languages.java.IMirrorLocator;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

/**
 * Provides support for the lexing and parsing of files belonging to a given language, to be
 * implemented by all language-specific plugins.
 */
public interface IAnalyzer
{
  /**
   * toString gives fixed lower-case keys. LEX_PARSE_SEPARATE maps to "lex_parse_separately", so
   * these strings can't be derived from name().
   */
  enum AnalyzerType
  {
    LEX_ONLY
    {
      @Override
      public String toString() { return "lex_only"; }
    },
    PARSE_ONLY
    {
      @Override
      public String toString() { return "parse_only"; }
    },
    LEX_PARSE_SEPARATE
    {
      @Override
      public String toString() { return "lex_parse_separately"; }
    },
  }
  
  /**
   * Base context shared by parsing and checking: the CPL and the file under analysis.
   */
  interface ILanguageBaseEnvironment 
  {
    ICPL getCPL();
    
    IFile getIFile();
  }
  
  /**
   * Adds type lookup by fully qualified name.
   */
  interface IExtraInfoLanguageEnvironment extends ILanguageBaseEnvironment
  {
    TypeDeclaration getTypeDeclaration(String fullTypeName);
  }
  
  /**
   * Full environment for check and code generation: output directory, generated sources,
   * dependencies, class loader and CPL build registration.
   */
  interface ILanguageEnvironment extends IExtraInfoLanguageEnvironment
  {
    IFile getOutputDir();
    
    /**
     * Creates a Java source file of the given text at relPathName under the build's "-s" folder
     * (the current folder without one).
     */
    IMirrorLocator createJavaSourceFile(String initialContent, String relPathName,
                                        boolean disableProperPackageDependencies);
    
    /**
     * Creates the Java source file ifile with the given text (empty for null).
     */
    IMirrorLocator createJavaSourceFile(String initialContent, IFile ifile,
                                        boolean disableProperPackageDependencies);
    
    /**
     * Creates a Java source file from the given token stream.
     */
    ILocator createJavaSourceFile(ITokenStream tokenStream, IFile file, boolean disableProperPackageDependencies);
    
    /**
     * IllegalArgumentException is declared on the signature, so callers should expect it for a bad
     * name or language.
     */
    void createSourceFile(ILanguage lang, String fName, String contents) throws IllegalArgumentException;

    ICompositeFileBuilder getSourceFileBuilder(ILanguage lang, String fName) throws IllegalArgumentException;
 
    /*
     * Register a file as a dependency.
     */
    void addDependency(IFile fName, boolean flag);
    
    /*
     * Class loader to use during compilation.
     */
    ClassLoader getClassLoader();
    
    
    void registerForCPLBuild(ICPLBuilder cpl);
      
    /**
     * Get the ICheckResult for a nested region file.
     * @param nestedFile the real IFile where the nested region input was read from.
     * @param nestedPortion a description of where the nested region data is located
     * (relative) within the real nestedFile.
     */
    ICheckResult getLastCheckResult(IFile nestedFile, String nestedPortion);
  }
  
  interface ITokenStreamBuilder
  {
    /**
     * Appends a token of the given language token type and size (in characters); it starts where
     * the stream now ends.
     */
    IToken addNextToken(int type, int size);
    
    /**
     * Get the IIncLexAlgorithm that should be used by default.
     */
    IIncLexAlgorithm getDefaultIncLexer();
    
    void addDiagnostic(String id, IToken tk, Object[] params, Diagnostic.Severity severity);
    
    ITokenStream getTokenStream();
  }
  
  /**
   * Fixes up and shifts the tokens in a stream after a file modification has occurred.
   */
  interface IIncLexAlgorithm
  {
    /**
     * The edit is given as offset and lengths. Replacing 3 characters at offset 10 with 5 gives
     * (10, 3, 5), so later tokens shift by +2.
     */
    ITokenStream incLex(ITokenStream oldTokenStream, ITokenStream newTokenStream,
      int changeOffset, int oldLength, int newLength);
  }

  /**
   * Gives a nested language access to the AST of the enclosing language.
   */
  interface IOuterLangParseArgument
  {
    IAst getAst();
  }
  
  /**
   * Gives a nested language access to the check state of the enclosing language.
   */
  interface IOuterLangCheckArgument
  {
    ILocator getLocator();
    
    /**
     * Steps outward one nesting level, so a chain of nested languages can be walked.
     */
    IOuterLangCheckArgument getOuterCheckArgument();
  }
  
  interface ILanguageParseEnvironment extends ILanguageBaseEnvironment
  {
    /**
     * A shared zero-length array for regions that need no transform; being empty, it cannot be
     * changed.
     */
    ITransducer[] NO_TRANSFORM = new ITransducer[] {};

    /**
     * The token and AST of a nested language region, exposed as public final fields.
     */
    class NestedRegion 
    {
      public NestedRegion(IToken token, IAst ast) { _token = token; _ast = ast; }

      public final IToken _token;
      public final IAst _ast;
    }
    
    /**
     * The offsets are half-open: a 4-character region at 20 is start 20 inclusive, end 24
     * exclusive.
     */
    NestedRegion setNestedRegion(ILanguage language, IToken tk, ITokenStream tokenStream,
        int inclusiveStartOffset, int exclusiveEndOffset, ITransducer[] byMap, IOuterLangParseArgument outerLangParseArgument);

    Map getBuildProperties();
    
    /**
     * Create an include region from a file.
     */
    IIncludeInfo readIncludedFile(IFile containerFile, String relaPath, Reader reader,
      ILanguage language, int containerStartOffset, int containerEndOffset, String diagnosticMsgId, IIncludeInfo parent);
    
    ITokenStreamBuilder getTokenStreamBuilder(ITokenStream oldTokenStream);
  }

  /**
   * Indicates what operations the analyzer supports.
   */
  AnalyzerType getAnalyzerType();
  
  /**
   * Returns a reader over the given input stream.
   */
  Reader getReader(InputStream is) throws IOException;
  
  /**
   * Lexes the entire file, appending tokens to tkBuilderA.
   */
  ITokenStream lex(ITokenStreamBuilder tkBuilderA, IOuterLangParseArgument outerLangParseArg);
  
  /**
   * Incrementally lexes the source text after an edit.
   * @param oldTkStream the existing token stream
   * @param tkBuilderA the builder into which the new ITokenStream should be built
   * @param startSubst where in the oldTkStream the edit starts
   */
  ITokenStream incLex(ITokenStream oldTkStream, ITokenStreamBuilder tkBuilderA, int startSubst, 
                      int lengthOfChangedRegion, int originalLengthOfChangedRegion);

  /**
   * Create an AST for the file; oldAstIn is the previous AST, if any.
   */
  IAst parse(IAst oldAstIn, ILanguageParseEnvironment lpe, IOuterLangParseArgument outerArgumentA);
  
  /**
   * Semantic check of a parsed AST; outerCheckArg reaches the enclosing language's check state for
   * nested regions.
   */
  ILocator check(IAst ast, ILanguageEnvironment env, IOuterLangCheckArgument outerCheckArg);
  
  /**
   * Code generation for the file.
   */
  ILocator codeGen(IAst ast, ILocator sourceLocator, ILanguageEnvironment lpe);
  
  /**
   * Returns language-specific extra information, or null if none is available.
   */
  Object getExtraInfo(IExtraInfoLanguageEnvironment env, Object offsetO, Object[] otherArgs);
  
  public StructureHelper createStructureHelper(IAst ast);
  
  // Called when a file is to be deleted
  public void fileToBeDeleted();
}
