/*
 * Describes the Java language to the compiler framework: it maps lexer token types to highlighting
 * classes, picks a class-file or source-file model by file extension, and hands parse and tokenize
 * requests to JavaParser and JavaLexer. It also holds command-line option flags and, in the nested
 * AptInfo record, collects diagnostic data about annotation processing: which factories matched
 * which annotation types, which source files were compiled in each round, and which declarations
 * came out. Each option setter creates AptInfo on first use and allocates the collection its
 * recorder writes to, so the setter must run before the recorder, and recorders return early when
 * their flag is off. setInitSourceFiles must also run before the round, declaration and type
 * recorders, because they read the initial source set it stores. Collections filled during
 * compilation are synchronized or guarded by synchronized blocks, and getters return unmodifiable
 * views, or empty sets when the option was never enabled.
 */
package javelin.java;

import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.languages.IAnalyzer;
import com.bea.languages.Language;
import com.bea.languages.java.IJavaLanguage;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.apt.AnnotationProcessorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.CPL;
import javelin.Javelin;
import javelin.java.ast.JavaParser;
import javelin.java.typesystem.IClass;
import javelin.text.TransformedBuffer;
import javelin.tokens.TokenStreamBuilder;

import workshop.util.ArraySet;

/**
 * The option flags and APT records are instance state, so everything collected belongs to this
 * language object and persists until a setter replaces the relevant collection.
 */
public final class JavaLanguage extends Language implements IJavaLanguage
{
  /**
   * Passed to the superclass constructor so both kinds of file are claimed by this language;
   * createFile then separates them by extension.
   */
  public static final String[] EXTENSIONS = { "java", "class" };
  /**
   * Subset of EXTENSIONS naming compiled files rather than sources.
   */
  public static final String[] BINARY_EXTENSIONS = { "class" };

  /**
   * Highlighting class names; getTokenClasses lists each once, and tokenNames repeats them per
   * token type.
   */
  private static final String WHITESPACE = "java.whitespace";
  private static final String KEYWORD = "java.keyword";
  private static final String IDENTIFIER = "java.identifier";
  private static final String OPERATOR = "java.operator";
  private static final String COMMENT = "java.comment";
  private static final String STRINGLIT = "java.string-literal";
  private static final String NUMBER = "java.number";
  private static final String ERROR = "java.error";

  /**
   * Indexed directly by token type in getTokenClass, so each position must match the lexer's
   * numbering: type 12 yields IDENTIFIER and type 98 yields STRINGLIT. Index 0 holds null, and a
   * type below 0 or above 110 throws ArrayIndexOutOfBoundsException.
   */
  private static String []tokenNames = {
      null, //  0
      ERROR, //  1
      KEYWORD, //  2
      KEYWORD, //  3
      KEYWORD, //  4
      KEYWORD, //  5
      KEYWORD, //  6
      KEYWORD, //  7
      KEYWORD, //  8
      KEYWORD, //  9
      OPERATOR, //  10
      OPERATOR, //  11
      IDENTIFIER, //  12
      OPERATOR, //  13
      OPERATOR, //  14
      OPERATOR, //  15
      OPERATOR, //  16
      OPERATOR, //  17
      OPERATOR, //  18
      OPERATOR, //  19
      OPERATOR, //  20
      OPERATOR, //  21
      OPERATOR, //  22
      KEYWORD, //  23
      KEYWORD, //  24
      KEYWORD, //  25
      KEYWORD, //  26
      KEYWORD, //  27
      KEYWORD, //  28
      KEYWORD, //  29
      KEYWORD, //  30
      KEYWORD, //  31
      KEYWORD, //  32
      KEYWORD, //  33
      KEYWORD, //  34
      KEYWORD, //  35
      KEYWORD, //  36
      KEYWORD, //  37
      KEYWORD, //  38
      KEYWORD, //  39
      KEYWORD, //  40
      KEYWORD, //  41
      KEYWORD, //  42
      KEYWORD, //  43
      KEYWORD, //  44
      KEYWORD, //  45
      KEYWORD, //  46
      KEYWORD, //  47
      KEYWORD, //  48
      KEYWORD, //  49
      KEYWORD, //  50
      KEYWORD, //  51
      KEYWORD, //  52
      KEYWORD, //  53
      KEYWORD, //  54
      KEYWORD, //  55
      KEYWORD, //  56
      KEYWORD, //  57
      KEYWORD, //  58
      OPERATOR, //  59
      OPERATOR, //  60
      OPERATOR, //  61
      OPERATOR, //  62
      OPERATOR, //  63
      OPERATOR, //  64
      OPERATOR, //  65
      OPERATOR, //  66
      OPERATOR, //  67
      OPERATOR, //  68
      OPERATOR, //  69
      OPERATOR, //  70
      OPERATOR, //  71
      OPERATOR, //  72
      OPERATOR, //  73
      KEYWORD, //  74
      OPERATOR, //  75
      OPERATOR, //  76
      OPERATOR, //  77
      OPERATOR, //  78
      OPERATOR, //  79
      OPERATOR, //  80
      OPERATOR, //  81
      OPERATOR, //  82
      OPERATOR, //  83
      OPERATOR, //  84
      OPERATOR, //  85
      OPERATOR, //  86
      OPERATOR, //  87
      OPERATOR, //  88
      OPERATOR, //  89
      OPERATOR, //  90
      OPERATOR, //  91
      OPERATOR, //  92
      OPERATOR, //  93
      NUMBER, //  94
      NUMBER, //  95
      KEYWORD, //  96
      NUMBER, //  97
      STRINGLIT, //  98
      KEYWORD, //  99
      KEYWORD, //  100
      KEYWORD, //  101
      KEYWORD, //  102
      COMMENT, //  103
      KEYWORD, //  104
      WHITESPACE, //  105
      COMMENT, // 106
      COMMENT, // 107
      KEYWORD, // 108
      KEYWORD, // 109
      OPERATOR // 110
  };

  private boolean _jspBackCompat;

  /**
   * Defaults to 3 and is only stored and returned here, with no interpretation in this class.
   */
  private int _emitDebug = 3;
  private boolean _followManifest;
  private boolean _checkJavaDoc;

  private boolean _listAnnotationTypes;
  private boolean _listDeclarations;
  private boolean _printAptRounds;
  private boolean _printFactoryInfo;

  private boolean _printTypes;

  // APT warning when no apt factory is found for an annotation type
  private boolean _emitAPTWarning = false;
  /**
   * Set by either addFactoryInfo overload, even when factory printing is off, and combined with
   * _foundAnnotation in noFactoryMatchFound.
   */
  private boolean _matchAnnotationWithFactory = false;
  private boolean _foundAnnotation = false;
  /**
   * Allocated only when setEmitAPTWarning(true) runs; while null, getAnnoTypeWithNoProcessor
   * returns an empty set.
   */
  private Set<String> _annoTypeWithNoProcessor = null;

  // record all data for APT debugging
  private static final class AptInfo {
    /**
     * Each value is either a single String annotation type or a Set of them, depending on how many
     * were recorded for that factory; see the addFactoryInfo overloads.
     */
    private Map<AnnotationProcessorFactory, Object>  _factoryInfo = null;
    private Set<String>                 _annoTypes = null;
    // sources directly compiled as input to the compiler via commandline
    // or ide
    private Set<ISourceFile>            _initSrcFiles = null;
    // each element in _aptRndCompiledSrcFiles is a set of source files that
    // are processed in a single apt round.
    private List<Set<ISourceFile>>      _aptRndCompiledSrcFiles = null;
    // declarations of the source files compiled in this compilation
    private Set<String>                 _specified;
    /**
     * Display names of every named type found in the initially given files, whereas _specified
     * holds only their top types.
     */
    private Set<String>                 _included;
  }

  /**
   * Null until the first setter that needs it; recorders dereference it without a null check and
   * so depend on that setter having run.
   */
  private AptInfo _aptInfo = null;


  /**
   * Reports that Java is handled in both of the framework's language modes.
   */
  public ILanguage.LanguageType getLanguageType() {
      return ILanguage.LanguageType.BOTH;
  }

  /**
   * Registers under the name "java" with both extensions.
   */
  public JavaLanguage(IJavelin javelin) {
    super("java", EXTENSIONS, javelin);
  }

  @Override
  public IJavelinFile createFile(IFile sourceFile, ICPL cpl) {
      // Only an exact "class" extension gives a class-file model; every other extension, including
      // "java", is treated as source, and cpl must be the concrete CPL or the cast throws
      // ClassCastException.
      if (sourceFile.getNameExtension(false).equals("class")) {
          return new JavaClassFile((CPL)cpl, sourceFile);
      } else {
          return new JavaSourceFile((CPL) cpl, sourceFile);
      }
  }


  @Override
  public String[] getTokenClasses() {
    // A new array on each call, so callers cannot alter shared state; the order here is
    // independent of the token type numbers.
    return new String[] {
      WHITESPACE,
      KEYWORD,
      IDENTIFIER,
      OPERATOR,
      COMMENT,
      STRINGLIT,
      NUMBER,
      ERROR
    };
  }

  @Override
  public String getTokenClass(int tokenType) {
    // Example: tokenType 103 yields COMMENT, the same type getNestedLanguage hands to the javadoc
    // language.
    return tokenNames[tokenType];
  }

  @Override
  public ILanguage getNestedLanguage(IToken token) {
    // block comments have nested language parsing
    if (token.getType() == 103) {
      // Looked up by name from the Javelin registry on each call; any other token type returns
      // null, meaning no nested language.
      return getJavelin().getLanguage("javadoc");
    }
    return null;
  }

  public boolean getJSPBackCompat() {
    return _jspBackCompat;
  }

  public void setJSPBackCompat(boolean value) {
    _jspBackCompat = value;
  }

  /**
   * Returns the emitDebug.
   */
  public int getEmitDebug() {
    return _emitDebug;
  }

  /**
   * Returns the followManifest.
   */
 public boolean getFollowManifest() {
    return _followManifest;
  }

  public boolean getCheckJavaDoc() {
    return _checkJavaDoc;
  }

  /**
   * Sets the emitDebug.
   * @param emitDebug The emitDebug to set
   */
 public void setEmitDebug(int emitDebug) {
    _emitDebug = emitDebug;
  }

  /**
   * Sets the followManifest.
   * @param followManifest The followManifest to set
   */
 public void setFollowManifest(boolean followManifest) {
    this._followManifest = followManifest;
  }

  public void setCheckJavaDoc(boolean checkJavaDoc) {
    _checkJavaDoc = checkJavaDoc;
  }

  /**
   * Synchronized because recording may run on several threads; nothing in this class clears the
   * flag once set.
   */
  public synchronized void setFoundAnnotation() {
    _foundAnnotation = true;
  }

  public synchronized boolean noFactoryMatchFound() {
    // True only when an annotation was seen but neither addFactoryInfo overload has ever run.
    if (_foundAnnotation && !_matchAnnotationWithFactory) {
      return true;
    }
    return false;
  }


  public void setEmitAPTWarning(boolean b) {
    _emitAPTWarning = b;
    // Enabling allocates a fresh set, discarding earlier entries; disabling keeps the old set, so
    // getAnnoTypeWithNoProcessor still returns its contents.
    if (b) {
      _annoTypeWithNoProcessor =
        Collections.synchronizedSet(new HashSet<String>());
    }
  }

  public boolean getEmitAPTWarning() {
    return _emitAPTWarning;
  }


  public boolean getListAnnotationTypes()
  {
    return _listAnnotationTypes;
  }

  public void setListAnnotationTypes(boolean value)
  {
    _listAnnotationTypes = value;

    // Enabling replaces any earlier annotation-type set with an empty one.
    if (_listAnnotationTypes) {
      if (_aptInfo == null) {
        _aptInfo = new AptInfo();
      }
      _aptInfo._annoTypes =
        Collections.synchronizedSet(new HashSet<String>());
    }
  }


  public boolean getListDeclarations()
  {
    return _listDeclarations;
  }

  public void setListDeclarations(boolean value)
  {
    _listDeclarations = value;

    if (_listDeclarations) {
      if (_aptInfo == null) {
        _aptInfo = new AptInfo();
      }
      // Both declaration sets are reset together so specified and included stay from the same
      // compilation.
      _aptInfo._specified = Collections.synchronizedSet(new HashSet<String>());
      _aptInfo._included = Collections.synchronizedSet(new HashSet<String>());
    }
  }

  public void setInitSourceFiles(Set<ISourceFile> sources) {
    if (_aptInfo == null) {
      _aptInfo = new AptInfo();
    }
    // Kept as a read-only view of the caller's set, so later changes the caller makes to it are
    // still seen here.
    _aptInfo._initSrcFiles = Collections.unmodifiableSet(sources);

    // The round list is created only if setPrintAptRounds(true) already ran; each call starts a
    // new empty list, dropping earlier rounds.
    if (_printAptRounds) {
      _aptInfo._aptRndCompiledSrcFiles = new ArrayList<Set<ISourceFile>>();
    }
  }

  /**
   * Records the apt round in which the given source file is compiled.
   */
  public void recordStartOfCompilation(JavaSourceFile javaSrcFile)
  {
    if (!getPrintAptRounds()) {
      return;
    }

    // check to see if this source file is a generated file
    ISourceFile origFile = javaSrcFile;
    // The round number is the length of the creator chain: a user file is round 0, a file
    // generated from it is round 1, and a file generated from that is round 2.
    int aptRound = 0;
    while (origFile.isGenerated()) {
      origFile = origFile.getCreator();
      aptRound++;
    }
    // Files whose root creator belongs to another language are not recorded.
    if (!(origFile.getLanguage() instanceof JavaLanguage)) {
      return;
    }

    assert getJavelin().isCommandline():
      "Only supported in commandline mode.";

    // Only files descending from the initial sources are recorded, since the check uses the root
    // creator, not the file itself.
    if (!_aptInfo._initSrcFiles.contains(origFile)) {
      // do not record files not included in the compilation.
      return;
    }

    // Locks the round list itself, the same monitor used by processedInPreviousRounds and the
    // round getters; the nested lock is reentrant.
    synchronized(_aptInfo._aptRndCompiledSrcFiles) {
      // A file already present in any round is never added a second time.
      if (processedInPreviousRounds(javaSrcFile)) {
        return;
      }

      Set<ISourceFile> value;
      // The list index equals the round number, so a new round is appended when the list size
      // equals aptRound; with size 1 and a round-1 file, a set is added at index 1. The code
      // assumes rounds arrive in order, so aptRound is never more than the current size.
      if (_aptInfo._aptRndCompiledSrcFiles.isEmpty() ||
        (_aptInfo._aptRndCompiledSrcFiles.size() == aptRound)) {
        // 1st time
        value = new ArraySet<ISourceFile>(4);
        // Only reachable when the list was empty, where it requires aptRound to be 0.
        assert _aptInfo._aptRndCompiledSrcFiles.size() == aptRound :
          "error 1: expected value = " +
          _aptInfo._aptRndCompiledSrcFiles.size() + "actual value = " +
          aptRound;
        _aptInfo._aptRndCompiledSrcFiles.add(value);
      }
      else {
        value = _aptInfo._aptRndCompiledSrcFiles.get(aptRound);
      }

      // The generated file itself is stored, not its root creator.
      value.add(javaSrcFile);
    }
  }

  /**
   * Record the declarations for the source file in specified and included.
   */
  public void recordCompiledResult(IJavaLocator javaLocator,
    JavaSourceFile javaSrcFile)
  {
    if (!getListDeclarations()) {
      return;
    }

    Collection<? extends IClass> clazzes = javaLocator.getNamedTypes();
    // Generated files are not in the initial set, so only declarations from initially given files
    // are recorded.
    boolean isSpecified = _aptInfo._initSrcFiles.contains(javaSrcFile);

    if (isSpecified) {
      // record the display name of each named type, and the display name
      // of the top type once per file.

      for (IClass clazz : clazzes) {
        // Every named type goes into _included, but the flag is cleared after the first pass, so
        // _specified receives only the first type's top type.
        _aptInfo._included.add(clazz.getDisplayName());
        if (isSpecified) {
          // there should only be one top type defined in a .java file
          _aptInfo._specified.add(clazz.getTopType().getDisplayName());
          isSpecified = false;
        }
      }
    }
  }

  private boolean processedInPreviousRounds(ISourceFile srcFile)
  {
    // Scans every recorded round, including the one currently being filled.
    synchronized(_aptInfo._aptRndCompiledSrcFiles) {
      for (Set<ISourceFile> previousRoundSrcFiles :
        _aptInfo._aptRndCompiledSrcFiles) {
        if (previousRoundSrcFiles.contains(srcFile)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns the included declarations, meaning any declared type within
   * the set of java files compiled.
   *
   * @return a list of declared types
   */
  public Set<String> getIncludedDeclarations()
  {
    // Empty when listing declarations was never enabled.
    if (_aptInfo == null || _aptInfo._included == null) {
      return Collections.emptySet();
    }

    return Collections.unmodifiableSet(_aptInfo._included);
  }

  /**
   * Returns the top type declarations written in the source files
   * that are initially specified to the compiler.
   *
   * @return the specified declarations
   */
  public Set<String> getSpecifiedDeclarations()
  {
    if (_aptInfo == null || _aptInfo._specified == null) {
      return Collections.emptySet();
    }

    return Collections.unmodifiableSet(_aptInfo._specified);
  }


  public boolean getPrintAptRounds() {
    return _printAptRounds;
  }

  public void setPrintAptRounds(boolean value) {
    _printAptRounds = value;
  }

  /**
   * Returns the total number of rounds in the APT processing.
   *
   * @return the total number of rounds.
   */
  public int getNumAptRounds() {
    // Returns -1 when rounds are not recorded, distinct from 0 recorded rounds.
    if (_aptInfo == null || !getPrintAptRounds()) {
      return -1;
    }
    synchronized(_aptInfo._aptRndCompiledSrcFiles) {
      return _aptInfo._aptRndCompiledSrcFiles.size();
    }
  }

  /**
   * Returns the source files processed in the given roundNum of the APT
   * processing in the latest compilation.
   *
   * @return an unmodifiable set of source files processed in the given
   *    roundNum.  null if the apt rounds are not recorded.
   *
   * @throws IllegalArgumentException if roundNum exceeds the number of rounds.
   */
  public Set<ISourceFile> getSourceFileProcessedAt(int roundNum) {

    if (!getPrintAptRounds()) {
      return null;
    }

    synchronized(_aptInfo._aptRndCompiledSrcFiles) {
      // Reenters the monitor already held, so the count cannot change between check and lookup.
      int numRounds = getNumAptRounds();
      if (roundNum > numRounds) {
        throw new IllegalArgumentException("The are only a total of  " +
            numRounds + " rounds of apt processing. " +
            "Requested round = " + roundNum + ".");
      }

      // roundNum is 1-based: with 3 rounds, roundNum 1 returns index 0 (the user files), 3 returns
      // index 2, and 4 throws.
      Set<ISourceFile> value =
        _aptInfo._aptRndCompiledSrcFiles.get(roundNum-1);

      assert value != null && !value.isEmpty();

      return Collections.unmodifiableSet(value);
    }
  }

  public boolean getPrintFactoryInfo() {
    return _printFactoryInfo;
  }

  public void setPrintFactoryInfo(boolean value) {
    _printFactoryInfo = value;

    // Enabling replaces the factory map with an empty synchronized one.
    if (value) {
      if (_aptInfo == null) {
        _aptInfo = new AptInfo();
      }
      _aptInfo._factoryInfo =
        Collections.synchronizedMap(
          new HashMap<AnnotationProcessorFactory, Object>());
    }
  }

  public void addFactoryInfo(AnnotationProcessorFactory factory,
    Set<String> annoTypes)
  {
    // Marked before the print check so noFactoryMatchFound sees every match, even when nothing is
    // printed.
    _matchAnnotationWithFactory = true;
    if (!getPrintFactoryInfo()) {
      return;
    }

    assert getJavelin().isCommandline(): "Only supported in commandline mode";

    // A first call stores a copy of annoTypes; a stored Set is extended in place; a stored String
    // is merged with annoTypes into a new set that replaces it.
    Object value = _aptInfo._factoryInfo.get(factory);

    if (value == null) {
      // 1st time
      _aptInfo._factoryInfo.put(factory, new ArraySet<String>(annoTypes));
    }
    else if (value instanceof Set) {
      // add to the existing set
      ((Set) value).addAll(annoTypes);
    }
    else {
      // this must be String
      Set<Object> v = new ArraySet<Object>(4);
      // add the String to the set
      v.add(value);
      // add the annotation types to the set
      v.addAll(annoTypes);
      // put the new value
      _aptInfo._factoryInfo.put(factory, v);
    }
  }

  public void addFactoryInfo(AnnotationProcessorFactory factory,
    String annoType)
  {
    // Same matching flag as the set overload, so either form counts as a match.
    _matchAnnotationWithFactory = true;
    if (!getPrintFactoryInfo()) {
      return;
    }

    assert getJavelin().isCommandline(): "Only supported in commandline mode";
    // Example: "A" then "B" for one factory stores "A", then replaces it with the set {A, B}; a
    // third "C" is added to that set in place.
    Object value = _aptInfo._factoryInfo.get(factory);

    if (value == null) {
      // 1st time
      _aptInfo._factoryInfo.put(factory, annoType);
    }
    else if (value instanceof Set) {
      // add to the existing set
      ((Set) value).add(annoType);
    }
    else {
      // this must be String
      Set<Object> v  = new ArraySet<Object>(4);
      // add the first String
      v.add(value);
      // add the new annotation type
      v.add(annoType);
      // Store the set
      _aptInfo._factoryInfo.put(factory, v);
    }
  }

  public Map<AnnotationProcessorFactory, Object> getFactoryInfo() {
    // Empty when factory info printing was never enabled.
    if (_aptInfo == null || _aptInfo._factoryInfo == null) {
      return Collections.emptyMap();
    }

    return Collections.unmodifiableMap(_aptInfo._factoryInfo);
  }

  public void addAnnoTypeWithoutProcessor(Set<String> annoTypes) {
    // The target set exists only when the warning is enabled, so the flag check also guards
    // against its being null.
    if (!getEmitAPTWarning()) {
      return;
    }

    assert getJavelin().isCommandline(): "Only supported in commandline mode";
    _annoTypeWithNoProcessor.addAll(annoTypes);
  }

  public void addAnnotationTypes(Set<String> annoTypes) {
    // Guarded by its flag for the same reason: _annoTypes is allocated only by
    // setListAnnotationTypes(true).
    if (!getListAnnotationTypes()) {
      return;
    }

    assert getJavelin().isCommandline(): "Only supported in commandline mode";

    _aptInfo._annoTypes.addAll(annoTypes);
  }

  public Set<String> getAnnoTypeWithNoProcessor() {
    if (_annoTypeWithNoProcessor == null) {
      return Collections.emptySet();
    }

    // A read-only view, so callers see types added later but cannot add any.
    return Collections.unmodifiableSet(_annoTypeWithNoProcessor);
  }

  public Set<String> getAnnotationTypes() {
    if (_aptInfo == null || _aptInfo._annoTypes == null) {
      return Collections.emptySet();
    }

    // Also a live read-only view over the synchronized set.
    return Collections.unmodifiableSet(_aptInfo._annoTypes);
  }

  // Print java AST for debugging purpose.

  public boolean getPrintTypes() {
    return _printTypes;
  }

  public void setPrintTypes(boolean value) {
    _printTypes = value;
  }

  public void printTypes(IJavaLocator javaLocator, ISourceFile srcFile)
  {
    // Prints only for initially given source files; generated files are skipped.
    if (getPrintTypes() && _aptInfo._initSrcFiles.contains(srcFile)) {
      // Any RuntimeException from formatting or printing is swallowed, so compilation continues
      // without the dump.
      try {
        JavaAstPrinter printer = new JavaAstPrinter(true);
        printer.formatNode(javaLocator.getAst().getRoot());
        System.err.println(printer.getOutput());
      }
      catch (RuntimeException ex) {
        // ignore
      }
    }
  }

  @Override
  public boolean isJavaBased()
  {
    // Marks Java as a JVM-based language for the framework.
    return true;
  }

  public IAst parse(String text)
  {
    // Text overloads build the parser with the Javelin instance, which must be the concrete
    // Javelin for the cast; token-stream overloads need only the tokens.
    return new JavaParser((Javelin)getJavelin(), text).parse();
  }

  public IAst parse(ITokenStream tokens)
  {
    return new JavaParser(tokens).parse();
  }

  public IAst parseType(String declaration)
  {
    return new JavaParser((Javelin)getJavelin(), declaration).parseType();
  }

  public IAst parseType(ITokenStream declaration)
  {
    return new JavaParser(declaration).parseType();
  }

  public IAst parseMethod(String declarations)
  {
    return new JavaParser((Javelin)getJavelin(), declarations).parseMethod();
  }

  public IAst parseMethod(ITokenStream declaration)
  {
    return new JavaParser(declaration).parseMethod();
  }

  public IAst parseExpression(String expression)
  {
    return new JavaParser((Javelin)getJavelin(), expression).parseExpression();
  }

  public IAst parseExpression(ITokenStream expression)
  {
    return new JavaParser(expression).parseExpression();
  }

  public IAst parseStatement(String declarations)
  {
    return new JavaParser((Javelin)getJavelin(), declarations).parseStatement();
  }

  public IAst parseStatement(ITokenStream declaration)
  {
    return new JavaParser(declaration).parseStatement();
  }

  public IAst parseStatements(String declarations)
  {
    return
      new JavaParser((Javelin)getJavelin(), declarations).parseStatements();
  }

  public IAst parseStatements(ITokenStream declaration)
  {
    return new JavaParser(declaration).parseStatements();
  }

  public ITokenStream tokenize(String text)
  {
    // Lexes the whole string in one pass with the Javelin instance, which must be the concrete
    // Javelin for the cast.
    return new JavaLexer((Javelin)getJavelin(), text).lex();
  }

  public ITokenStream tokenize(IAnalyzer.ITokenStreamBuilder tsBuilder)
  {
    // Relexes the full text of the builder's current buffer rather than updating the old stream.
    ITokenStream ts_old = tsBuilder.getTokenStream();
    ITextBuffer textBuf = ts_old.getTextBuffer();
    ITokenStream retTokenStream =new JavaLexer((Javelin)getJavelin(),
            textBuf.getText()).lex();

    // For a TransformedBuffer, the fresh stream is passed to
    // TokenStreamBuilder.getSourceTokenStream with the old stream's absolute line info, the
    // buffer's start inset and the old starting offset; plain buffers return the lexer output
    // unchanged.
    if (textBuf instanceof TransformedBuffer) {
      TransformedBuffer tb = (TransformedBuffer) textBuf;
      retTokenStream = TokenStreamBuilder.getSourceTokenStream(tb,
              ts_old.getAbsoluteLineInfo(),
              retTokenStream,
              tb.getStartInset(),
              ts_old.getStartingOffset());
    }
    return retTokenStream;
  }

  public ITokenStream tokenize(String text, ILineInfo offsets, int relativeOffset, int absoluteOffset)
  {
    // Lets the caller supply line info and both offsets, so token positions come out relative to a
    // larger document.
    return new JavaLexer((Javelin)getJavelin(), text, offsets, relativeOffset, absoluteOffset).lex();
  }

  @Override
  public boolean isPossibleCompletionChar(char c)
  {
    // Only a dot prompts code completion.
    return(c == '.');
  }

  @Override
  public IAnalyzer createAnalyzer(ICPL cpl, IFile source) {
      // Always throws; Java files are not analyzed through this path.
      throw new IllegalStateException("this method implementation should never be invoked for Java");
  }

  @Override
  public JavaFormattingOptions getFormattingOptions() {
      // Builds a new options object on each call from the diagnostic resources.
      return new JavaFormattingOptions(getDiagnosticResources());
  }

  @Override
  public String[] getOutputFile(String name)
  {
      // Everything after the last dot is replaced, so "pkg/Foo.java" gives "pkg/Foo.class"; a name
      // without a dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
      int idx = name.lastIndexOf('.');
      return new String[] { name.substring(0, idx) + ".class" };
  }
}
