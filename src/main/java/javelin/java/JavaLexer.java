package javelin.java;

import static com.bea.languages.java.IJavaTokens.*;

import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javelin.Javelin;
import javelin.java.javadoc.JavaDocLexer;
import javelin.text.StringTextBuffer;
import javelin.tokens.TokenStream;

/**
 * Lexes Java source into a read-only token stream. Token types are those of IJavaTokens. Every
 * character belongs to a token: whitespace runs and comments are tokens too, and no end-of-file
 * token is stored. A javadoc comment's nested stream of javadoc tokens is made when first asked
 * for.
 * <p>
 * Unicode escapes are translated first; lexemes hold the translated text, while token sizes and
 * offsets are those of the source text. Lexical errors are reported on the stream's diagnostic
 * list: an illegal character or a malformed number becomes a token of type ERROR, an unterminated
 * comment or literal keeps its type.
 */
public final class JavaLexer
{
  /**
   * Source text of the keyword, operator and separator types, and a description of the others.
   */
  private static final String[] NAMES = new String[ELIPSIS + 1];
  private static final Map<String, Integer> KEYWORDS = new HashMap<String, Integer>();

  private static void name(int type, String name)
  {
    NAMES[type] = name;
  }

  private static void keyword(int type, String name)
  {
    NAMES[type] = name;
    KEYWORDS.put(name, type);
  }

  static
  {
    name(EOF, "<end of file>");
    name(ERROR, "invalid token");
    keyword(BOOLEAN, "boolean");
    keyword(BYTE, "byte");
    keyword(SHORT, "short");
    keyword(INT, "int");
    keyword(LONG, "long");
    keyword(CHAR, "char");
    keyword(FLOAT, "float");
    keyword(DOUBLE, "double");
    name(LBRACK, "[");
    name(RBRACK, "]");
    name(IDENTIFIER, "identifier");
    name(DOT, ".");
    name(SEMICOLON, ";");
    name(MULT, "*");
    name(COMMA, ",");
    name(LBRACE, "{");
    name(RBRACE, "}");
    name(EQ, "=");
    name(LPAREN, "(");
    name(RPAREN, ")");
    name(COLON, ":");
    keyword(PACKAGE, "package");
    keyword(IMPORT, "import");
    keyword(PUBLIC, "public");
    keyword(PROTECTED, "protected");
    keyword(PRIVATE, "private");
    keyword(STATIC, "static");
    keyword(ABSTRACT, "abstract");
    keyword(FINAL, "final");
    keyword(NATIVE, "native");
    keyword(SYNCHRONIZED, "synchronized");
    keyword(TRANSIENT, "transient");
    keyword(VOLATILE, "volatile");
    keyword(CLASS, "class");
    keyword(EXTENDS, "extends");
    keyword(IMPLEMENTS, "implements");
    keyword(VOID, "void");
    keyword(THROWS, "throws");
    keyword(THIS, "this");
    keyword(SUPER, "super");
    keyword(INTERFACE, "interface");
    keyword(IF, "if");
    keyword(ELSE, "else");
    keyword(SWITCH, "switch");
    keyword(CASE, "case");
    keyword(DEFAULT, "default");
    keyword(DO, "do");
    keyword(WHILE, "while");
    keyword(FOR, "for");
    keyword(BREAK, "break");
    keyword(CONTINUE, "continue");
    keyword(RETURN, "return");
    keyword(THROW, "throw");
    keyword(TRY, "try");
    keyword(CATCH, "catch");
    keyword(FINALLY, "finally");
    keyword(NEW, "new");
    name(PLUSPLUS, "++");
    name(MINUSMINUS, "--");
    name(PLUS, "+");
    name(MINUS, "-");
    name(COMP, "~");
    name(NOT, "!");
    name(DIV, "/");
    name(MOD, "%");
    name(LSHIFT, "<<");
    name(RSHIFT, ">>");
    name(URSHIFT, ">>>");
    name(LT, "<");
    name(GT, ">");
    name(LTEQ, "<=");
    name(GTEQ, ">=");
    keyword(INSTANCEOF, "instanceof");
    name(EQEQ, "==");
    name(NOTEQ, "!=");
    name(AND, "&");
    name(XOR, "^");
    name(OR, "|");
    name(ANDAND, "&&");
    name(OROR, "||");
    name(QUESTION, "?");
    name(MULTEQ, "*=");
    name(DIVEQ, "/=");
    name(MODEQ, "%=");
    name(PLUSEQ, "+=");
    name(MINUSEQ, "-=");
    name(LSHIFTEQ, "<<=");
    name(RSHIFTEQ, ">>=");
    name(URSHIFTEQ, ">>>=");
    name(ANDEQ, "&=");
    name(XOREQ, "^=");
    name(OREQ, "|=");
    name(INTEGER_LITERAL, "integer literal");
    name(FLOATING_POINT_LITERAL, "floating-point literal");
    name(BOOLEAN_LITERAL, "boolean literal");
    KEYWORDS.put("true", BOOLEAN_LITERAL);
    KEYWORDS.put("false", BOOLEAN_LITERAL);
    name(CHARACTER_LITERAL, "character literal");
    name(STRING_LITERAL, "string literal");
    name(NULL_LITERAL, "null");
    KEYWORDS.put("null", NULL_LITERAL);
    keyword(STRICTFP, "strictfp");
    keyword(CONST, "const");
    keyword(GOTO, "goto");
    name(JAVADOC_COMMENT, "javadoc comment");
    keyword(ASSERT, "assert");
    name(WHITESPACE, "whitespace");
    name(COMMENT_SHORT, "comment");
    name(COMMENT_LONG, "comment");
    name(AT, "@");
    keyword(ENUM, "enum");
    name(ELIPSIS, "...");
  }

  /**
   * A Java token stream: the nested stream of a javadoc comment is lexed on first request and
   * kept, also once the stream is read-only.
   */
  private static final class JavaTokenStream extends TokenStream
  {
    private final Map<IToken, ITokenStream> _javadocs = new IdentityHashMap<IToken, ITokenStream>();

    JavaTokenStream(ILanguage language, ITextBuffer textBuffer)
    {
      super(language, textBuffer);
    }

    JavaTokenStream(ILanguage language, ITextBuffer textBuffer, int relStartingOffset,
                    ILineInfo absLineInfo, int absStartingOffset)
    {
      super(language, textBuffer, relStartingOffset, absLineInfo, absStartingOffset);
    }

    /**
     * For a javadoc comment, the tokens of its text between "/**" and "*&#47;", at absolute
     * offsets.
     */
    @Override
    public synchronized ITokenStream getNestedLanguageTokens(IToken token)
    {
      ITokenStream nested = super.getNestedLanguageTokens(token);
      if (nested != null || token.getType() != JAVADOC_COMMENT)
        return nested;

      nested = _javadocs.get(token);
      if (nested == null)
      {
        String text = getText(token);
        // an unterminated comment has no closing "*/"; "/***/" is the shortest closed one
        int end = text.length() >= 5 && text.endsWith("*/") ? text.length() - 2 : text.length();
        nested = new JavaDocLexer(getLanguage().getJavelin(), text.substring(3, end),
                                  getAbsoluteLineInfo(), token.getStartingOffset() + 3).lex();
        _javadocs.put(token, nested);
      }
      return nested;
    }
  }

  private final TokenStream _tokens;
  private final ITextBuffer _buffer;

  /** The text after unicode escape translation. */
  private char[] _text;
  private int _len;
  /** Source position of each translated character (and of the end); null when nothing was translated. */
  private int[] _source;

  /** Scan position and start of the current token, in _text. */
  private int _i, _start;
  /** Lexeme of the current token when it is not simply its text. */
  private String _lexeme;

  /**
   * Lexes text as a Java file of its own.
   */
  public JavaLexer(Javelin javelin, String text)
  {
    this(new StringTextBuffer(text), javelin.getLanguage("java"), false);
  }

  /**
   * Lexes text found relativeOffset characters into an enclosing token, at absoluteOffset of a
   * document whose line info is offsets.
   */
  public JavaLexer(Javelin javelin, String text, ILineInfo offsets, int relativeOffset,
                   int absoluteOffset)
  {
    _buffer = new StringTextBuffer(text);
    _tokens = new JavaTokenStream(javelin.getLanguage("java"), _buffer, relativeOffset, offsets,
                                  absoluteOffset);
  }

  /**
   * Lexes the text of a file. Whether the file is loaded makes no difference to the tokens.
   */
  public JavaLexer(ITextBuffer buffer, ILanguage language, boolean loaded)
  {
    _buffer = buffer;
    _tokens = new JavaTokenStream(language, buffer);
  }

  /**
   * Lexes the text of a file after an edit; see incLex.
   */
  public JavaLexer(ITextBuffer buffer, ITokenStream oldTokens, ILanguage language, boolean loaded)
  {
    this(buffer, language, loaded);
  }

  /**
   * The buffer holds the edited text; it is lexed whole, since nothing keeps the old tokens.
   */
  public ITokenStream incLex(int startingOffset, int deletedSize, int insertedSize)
  {
    return lex();
  }

  /**
   * Lexes the whole text and returns the read-only token stream.
   */
  public ITokenStream lex()
  {
    if (_text == null)
      translateUnicodeEscapes();

    while (_i < _len)
    {
      _start = _i;
      _lexeme = null;
      int type = nextToken();
      String lexeme = _lexeme != null ? _lexeme : new String(_text, _start, _i - _start);
      _tokens.append(source(_i) - source(_start), type, lexeme);
    }
    _tokens.setReadOnly();
    return _tokens;
  }

  /**
   * The source text of a keyword, operator or separator type, a description of the other types
   * (such as "identifier"), null for a number that is no token type.
   */
  public static String toName(int type)
  {
    return type >= 0 && type < NAMES.length ? NAMES[type] : null;
  }

  /**
   * True for a reserved word; the literals true, false and null are not keywords.
   */
  public static boolean isKeyword(IToken token)
  {
    int type = token.getType();
    return type >= BOOLEAN && type <= DOUBLE || type >= PACKAGE && type <= NEW ||
      type == INSTANCEOF || type >= STRICTFP && type <= GOTO || type == ASSERT || type == ENUM;
  }

  //--------------------- scanning

  private int source(int pos)
  {
    return _source == null ? pos : _source[pos];
  }

  /**
   * Reports an error on the translated text from start to end.
   */
  private void error(int start, int end, String id, Object... args)
  {
    int offset = _tokens.getStartingOffset();
    _tokens.getDiagnosticList().add(offset + source(start), offset + source(end), id, args);
  }

  /**
   * Replaces each \\uXXXX escape (a backslash preceded by an even number of backslashes, one or
   * more u's, four hex digits) by its character. A malformed escape is reported and left as it is.
   */
  private void translateUnicodeEscapes()
  {
    int n = _buffer.getSize();
    char[] raw = new char[n];
    _buffer.getText(raw);
    _text = raw;
    _len = n;

    char[] text = null;
    int[] source = null;
    int o = 0;
    int backslashes = 0;
    for (int i = 0; i < n; i++)
    {
      char c = raw[i];
      if (c == '\\' && backslashes % 2 == 0 && i + 1 < n && raw[i + 1] == 'u')
      {
        int k = i + 1;
        while (k < n && raw[k] == 'u')
          k++;
        int value = 0;
        int digits = 0;
        while (digits < 4 && k + digits < n && Character.digit(raw[k + digits], 16) >= 0)
          value = value * 16 + Character.digit(raw[k + digits++], 16);
        if (digits < 4)
        {
          error(i, k + digits, "java.lexer.invalid-unicode-escape");
          // only this backslash is taken as it is; its u's are plain letters
          backslashes = 0;
        }
        else
        {
          if (text == null)
          {
            text = new char[n];
            source = new int[n + 1];
            System.arraycopy(raw, 0, text, 0, i);
            for (int j = 0; j < i; j++)
              source[j] = j;
            o = i;
          }
          text[o] = (char) value;
          source[o++] = i;
          i = k + 3;
          // a translated backslash starts no escape
          backslashes = 0;
          continue;
        }
      }
      else
        backslashes = c == '\\' ? backslashes + 1 : 0;

      if (text != null)
      {
        text[o] = c;
        source[o++] = i;
      }
    }

    if (text != null)
    {
      source[o] = n;
      _text = text;
      _source = source;
      _len = o;
    }
  }

  private char at(int pos)
  {
    return pos < _len ? _text[pos] : 0;
  }

  private int fixed(int size, int type)
  {
    _i += size;
    _lexeme = NAMES[type];
    return type;
  }

  /**
   * Scans the token at _i and returns its type.
   */
  private int nextToken()
  {
    char c = _text[_i];
    switch (c)
    {
      case ' ': case '\t': case '\f': case '\n': case '\r':
        while (_i < _len && isWhitespace(_text[_i]))
          _i++;
        return WHITESPACE;

      case '/':
        if (at(_i + 1) == '/')
        {
          while (_i < _len && _text[_i] != '\n' && _text[_i] != '\r')
            _i++;
          return COMMENT_SHORT;
        }
        if (at(_i + 1) == '*')
          return scanComment();
        return at(_i + 1) == '=' ? fixed(2, DIVEQ) : fixed(1, DIV);

      case '\'':
        return scanCharacter();

      case '"':
        return scanString();

      case '.':
        if (Character.isDigit(at(_i + 1)))
          return scanNumber();
        if (at(_i + 1) == '.' && at(_i + 2) == '.')
          return fixed(3, ELIPSIS);
        return fixed(1, DOT);

      case '0': case '1': case '2': case '3': case '4':
      case '5': case '6': case '7': case '8': case '9':
        return scanNumber();

      case '(': return fixed(1, LPAREN);
      case ')': return fixed(1, RPAREN);
      case '{': return fixed(1, LBRACE);
      case '}': return fixed(1, RBRACE);
      case '[': return fixed(1, LBRACK);
      case ']': return fixed(1, RBRACK);
      case ';': return fixed(1, SEMICOLON);
      case ',': return fixed(1, COMMA);
      case '@': return fixed(1, AT);
      case '?': return fixed(1, QUESTION);
      case ':': return fixed(1, COLON);
      case '~': return fixed(1, COMP);

      case '=':
        return at(_i + 1) == '=' ? fixed(2, EQEQ) : fixed(1, EQ);
      case '!':
        return at(_i + 1) == '=' ? fixed(2, NOTEQ) : fixed(1, NOT);
      case '*':
        return at(_i + 1) == '=' ? fixed(2, MULTEQ) : fixed(1, MULT);
      case '%':
        return at(_i + 1) == '=' ? fixed(2, MODEQ) : fixed(1, MOD);
      case '^':
        return at(_i + 1) == '=' ? fixed(2, XOREQ) : fixed(1, XOR);
      case '+':
        return at(_i + 1) == '+' ? fixed(2, PLUSPLUS)
          : at(_i + 1) == '=' ? fixed(2, PLUSEQ) : fixed(1, PLUS);
      case '-':
        return at(_i + 1) == '-' ? fixed(2, MINUSMINUS)
          : at(_i + 1) == '=' ? fixed(2, MINUSEQ) : fixed(1, MINUS);
      case '&':
        return at(_i + 1) == '&' ? fixed(2, ANDAND)
          : at(_i + 1) == '=' ? fixed(2, ANDEQ) : fixed(1, AND);
      case '|':
        return at(_i + 1) == '|' ? fixed(2, OROR)
          : at(_i + 1) == '=' ? fixed(2, OREQ) : fixed(1, OR);
      case '<':
        if (at(_i + 1) == '<')
          return at(_i + 2) == '=' ? fixed(3, LSHIFTEQ) : fixed(2, LSHIFT);
        return at(_i + 1) == '=' ? fixed(2, LTEQ) : fixed(1, LT);
      case '>':
        // ">>" and ">>>" are single tokens; the parser splits them where generics close
        if (at(_i + 1) == '>')
        {
          if (at(_i + 2) == '>')
            return at(_i + 3) == '=' ? fixed(4, URSHIFTEQ) : fixed(3, URSHIFT);
          return at(_i + 2) == '=' ? fixed(3, RSHIFTEQ) : fixed(2, RSHIFT);
        }
        return at(_i + 1) == '=' ? fixed(2, GTEQ) : fixed(1, GT);

      default:
        break;
    }

    int cp = Character.codePointAt(_text, _i, _len);
    if (Character.isJavaIdentifierStart(cp))
    {
      _i += Character.charCount(cp);
      while (_i < _len)
      {
        cp = Character.codePointAt(_text, _i, _len);
        if (!Character.isJavaIdentifierPart(cp))
          break;
        _i += Character.charCount(cp);
      }
      _lexeme = new String(_text, _start, _i - _start);
      Integer keyword = KEYWORDS.get(_lexeme);
      return keyword != null ? keyword.intValue() : IDENTIFIER;
    }

    // a trailing Control-Z is whitespace
    if (c == (char) 26 && _i == _len - 1)
    {
      _i++;
      return WHITESPACE;
    }

    _i += Character.charCount(cp);
    // a backslash followed by 'u' is a malformed unicode escape, reported already
    if (c != '\\' || at(_i) != 'u')
      error(_start, _i, "java.lexer.illegal-character", new String(_text, _start, _i - _start));
    return ERROR;
  }

  private boolean isWhitespace(char c)
  {
    return c == ' ' || c == '\t' || c == '\f' || c == '\n' || c == '\r' ||
      c == (char) 26 && _i == _len - 1;
  }

  /**
   * "/*" at _i: a comment up to and with "*&#47;", or to the end of the text when unterminated.
   * "/**" starts a javadoc comment, except in "/**&#47;".
   */
  private int scanComment()
  {
    int type = at(_i + 2) == '*' && at(_i + 3) != '/' ? JAVADOC_COMMENT : COMMENT_LONG;
    for (int j = _i + 2; j + 1 < _len; j++)
    {
      if (_text[j] == '*' && _text[j + 1] == '/')
      {
        _i = j + 2;
        return type;
      }
    }
    error(_start, _start + 2, "java.lexer.unterminated-comment");
    _i = _len;
    return type;
  }

  private static boolean isLineEnd(char c)
  {
    return c == '\n' || c == '\r';
  }

  /**
   * A string literal with its quotes; an unterminated one stops before the end of the line.
   */
  private int scanString()
  {
    _i++;
    while (_i < _len && !isLineEnd(_text[_i]))
    {
      char c = _text[_i++];
      if (c == '"')
        return STRING_LITERAL;
      if (c == '\\' && _i < _len && !isLineEnd(_text[_i]))
        _i++;
    }
    error(_start, _i, "java.lexer.unterminated-string");
    return STRING_LITERAL;
  }

  /**
   * A character literal with its quotes. Its text must be one character or one escape sequence;
   * the escapes themselves are checked when the literal's value is taken.
   */
  private int scanCharacter()
  {
    _i++;
    int contentStart = _i;
    while (_i < _len && !isLineEnd(_text[_i]) && _text[_i] != '\'')
    {
      if (_text[_i] == '\\' && _i + 1 < _len && !isLineEnd(_text[_i + 1]))
        _i++;
      _i++;
    }
    int contentEnd = _i;
    if (at(_i) != '\'')
    {
      error(_start, _i, "java.lexer.unterminated-character");
      return CHARACTER_LITERAL;
    }
    _i++;

    if (contentEnd == contentStart)
    {
      error(_start, _i, "java.lexer.empty-character");
      return CHARACTER_LITERAL;
    }
    int end = contentStart + 1;
    if (_text[contentStart] == '\\')
    {
      end++;
      char first = at(contentStart + 1);
      if (first >= '0' && first <= '7')
      {
        // octal escape: up to three digits when the first is 0-3, else up to two
        int max = first <= '3' ? 3 : 2;
        for (int n = 1; n < max && at(end) >= '0' && at(end) <= '7' && end < contentEnd; n++)
          end++;
      }
    }
    if (end != contentEnd)
      error(_start, _i, "java.lexer.unterminated-character");
    return CHARACTER_LITERAL;
  }

  private int skipDigits(int radix)
  {
    int count = 0;
    while (_i < _len && Character.digit(_text[_i], radix) >= 0 && _text[_i] < 128)
    {
      _i++;
      count++;
    }
    return count;
  }

  private void skipExponentDigits(boolean[] malformed)
  {
    _i++;
    if (at(_i) == '+' || at(_i) == '-')
      _i++;
    if (skipDigits(10) == 0)
      malformed[0] = true;
  }

  /**
   * An integer or floating-point literal, with its prefix and suffix. A malformed one (no hex
   * digits, no exponent digits, a hex fraction without exponent, a non-octal digit after a
   * leading 0) is reported and becomes an ERROR token.
   */
  private int scanNumber()
  {
    boolean[] malformed = { false };
    boolean isFloat = false;
    char c = at(_i + 1);
    if (_text[_i] == '0' && (c == 'x' || c == 'X'))
    {
      _i += 2;
      int digits = skipDigits(16);
      if (at(_i) == '.')
      {
        _i++;
        digits += skipDigits(16);
        isFloat = true;
      }
      if (at(_i) == 'p' || at(_i) == 'P')
      {
        isFloat = true;
        skipExponentDigits(malformed);
      }
      else if (isFloat)
        malformed[0] = true;
      if (digits == 0)
        malformed[0] = true;
    }
    else
    {
      int digits = skipDigits(10);
      if (at(_i) == '.')
      {
        _i++;
        skipDigits(10);
        isFloat = true;
      }
      if (at(_i) == 'e' || at(_i) == 'E')
      {
        isFloat = true;
        skipExponentDigits(malformed);
      }
      c = at(_i);
      if (c == 'f' || c == 'F' || c == 'd' || c == 'D')
        isFloat = true;
      else if (!isFloat && _text[_start] == '0')
      {
        for (int j = _start + 1; j < _start + digits; j++)
          if (_text[j] > '7')
            malformed[0] = true;
      }
    }

    c = at(_i);
    if (isFloat && (c == 'f' || c == 'F' || c == 'd' || c == 'D') ||
        !isFloat && (c == 'l' || c == 'L'))
      _i++;

    if (malformed[0])
    {
      error(_start, _i, "java.lexer.malformed-number");
      return ERROR;
    }
    return isFloat ? FLOATING_POINT_LITERAL : INTEGER_LITERAL;
  }
}
