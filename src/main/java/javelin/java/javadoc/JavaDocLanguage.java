/*
 * Registers Javadoc as a language that exists only nested inside another language's files, and
 * supplies the framework with its token classes, diagnostics bundle and completion trigger. Token
 * type numbers are mapped to class names through a fixed lookup table. Parsing of comment text
 * goes to a new JavaDocParser on every call. File creation and analyzer creation, which standalone
 * languages need, throw IllegalStateException.
 */
package javelin.java.javadoc;

import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.languages.IAnalyzer;
import com.bea.languages.Language;
import com.bea.wlw.filesystem.IFile;

import javelin.Javelin;
import javelin.java.javadoc.ast.JavaDocParser;

/**
 * Used inside .java files to delineate Java doc comments.
 * It exists only nested in another language, never standalone.
 */
public final class JavaDocLanguage extends Language {
  public static final String WHITESPACE_TOKEN_CLASS = "javadoc.whitespace";
  public static final String TEXT_TOKEN_CLASS = "javadoc.text";
  public static final String FS_TEXT_TOKEN_CLASS = "javadoc.firstSentenceText";
  public static final String NAME_TOKEN_CLASS = "javadoc.name";
  public static final String PREDEFINED_TAG_TOKEN_CLASS = "javadoc.predefinedTag";
  public static final String PREDEFINED_INLINE_TAG_TOKEN_CLASS = "javadoc.predefinedInlineTag";
  public static final String USER_TAG_TOKEN_CLASS = "javadoc.userDefinedTag";
  public static final String LINK_TARGET_TOKEN_CLASS = "javadoc.linkTarget";
  /**
   * Full set of distinct class names reported to the framework; every entry of the lookup table
   * below is drawn from this set.
   */
  private static final String[] tokenClasses = { 
      WHITESPACE_TOKEN_CLASS, TEXT_TOKEN_CLASS, FS_TEXT_TOKEN_CLASS, NAME_TOKEN_CLASS,
      PREDEFINED_TAG_TOKEN_CLASS, PREDEFINED_INLINE_TAG_TOKEN_CLASS, USER_TAG_TOKEN_CLASS,
      LINK_TARGET_TOKEN_CLASS
  };

  // indexed by token type
  private static final String[] tokenTypeToTokenClass = {
    PREDEFINED_TAG_TOKEN_CLASS,
    PREDEFINED_TAG_TOKEN_CLASS,
    PREDEFINED_TAG_TOKEN_CLASS,
    PREDEFINED_TAG_TOKEN_CLASS,
    PREDEFINED_TAG_TOKEN_CLASS,
    PREDEFINED_TAG_TOKEN_CLASS,
    PREDEFINED_TAG_TOKEN_CLASS,
    PREDEFINED_TAG_TOKEN_CLASS,
    PREDEFINED_TAG_TOKEN_CLASS,
    PREDEFINED_TAG_TOKEN_CLASS,
    PREDEFINED_TAG_TOKEN_CLASS,
    PREDEFINED_TAG_TOKEN_CLASS,
    USER_TAG_TOKEN_CLASS,
    PREDEFINED_TAG_TOKEN_CLASS,
    WHITESPACE_TOKEN_CLASS,
    TEXT_TOKEN_CLASS,
    FS_TEXT_TOKEN_CLASS,
    NAME_TOKEN_CLASS,
    PREDEFINED_INLINE_TAG_TOKEN_CLASS,
    PREDEFINED_INLINE_TAG_TOKEN_CLASS,
    PREDEFINED_INLINE_TAG_TOKEN_CLASS,
    PREDEFINED_INLINE_TAG_TOKEN_CLASS,
    PREDEFINED_INLINE_TAG_TOKEN_CLASS,
    TEXT_TOKEN_CLASS,
    TEXT_TOKEN_CLASS,

    LINK_TARGET_TOKEN_CLASS,
    PREDEFINED_INLINE_TAG_TOKEN_CLASS,
    PREDEFINED_INLINE_TAG_TOKEN_CLASS,
  };
  
  private int fileNameCounter;

  public JavaDocLanguage(Javelin vista) {
    super("javadoc", vista);
  }

  public ILanguage.LanguageType getLanguageType() {
    // Nested-only status matches createFile refusing to build a standalone file.
    return ILanguage.LanguageType.NESTED_ONLY;
  }

  public boolean isJavaBased() {
    return false;
  }

  public IJavelinFile createFile(IFile file, ICPL cpl) {
    // Always throws, because a Javadoc document appears only inside a host file.
    throw new IllegalStateException(
        "javadoc documents cannot exist standalone"
    );
  }

  public String getTokenClass(int tokenType) {
    // The type number is a position in the 28-entry table, so type 12 gives the user-defined tag
    // class and type 25 the link-target class. Types below 0 or above 27 throw
    // ArrayIndexOutOfBoundsException.
    return tokenTypeToTokenClass[tokenType];
  }

  public String[] getTokenClasses() {
    return tokenClasses;
  }

  public static IAst parseJavaDocComment(String commentText, boolean wrappedInJavaCommentChars) {
    // A new parser is built for every call, so no parser instance is shared between comments; the
    // flag is passed straight to parse.
    JavaDocParser jdp = new JavaDocParser();
    return jdp.parse(commentText, wrappedInJavaCommentChars);
  }

  protected String getDiagnosticResourceBaseName() {
    // Base name of the resource bundle that holds this language's diagnostic message texts.
    return "com.bea.languages.java.javadoc.DiagnosticMessages";
  }

  public boolean isPossibleCompletionChar(char c) {
    // Only '@', which begins a block tag, is offered as a completion trigger.
    return c == '@';
  }

  public IAnalyzer createAnalyzer(ICPL cpl, IFile currentCompileSource) {
    // Always throws; no analyzer is ever built for Javadoc content.
    throw new IllegalStateException("this method implementation should never be invoked for JavaDoc");
  }
}
