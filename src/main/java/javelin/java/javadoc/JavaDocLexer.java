package javelin.java.javadoc;

import com.bea.compiler.IJavelin;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.ITokenStream;

import javelin.Javelin;
import javelin.text.LineInfo;
import javelin.text.StringTextBuffer;
import javelin.tokens.TokenStream;

/**
   Performs javadoc lexical analysis from a String.

   Recognizes the standard block tags as well as the inline tags
   {@code @docRoot}, {@code @inheritDoc}, {@code @link}, {@code @linkplain},
   {@code @value}, {@code @literal} and {@code @code}.

   The javadoc comment text without the enclosing comment delimiters
   should be passed to the lexer.
*/
public final class JavaDocLexer
{
  public static final int TOKEN_EOF                = -1;
  public static final int TOKEN_AUTHOR_TAG         = 0;
  public static final int TOKEN_DEPRECATED_TAG     = 1;
  public static final int TOKEN_EXCEPTION_TAG      = 2;
  public static final int TOKEN_PARAM_TAG          = 3;
  public static final int TOKEN_RETURN_TAG         = 4;
  public static final int TOKEN_SEE_TAG            = 5;
  public static final int TOKEN_SERIAL_TAG         = 6;
  public static final int TOKEN_SERIAL_DATA_TAG    = 7;
  public static final int TOKEN_SERIAL_FIELD_TAG   = 8;
  public static final int TOKEN_SINCE_TAG          = 9;
  public static final int TOKEN_THROWS_TAG         = 10;
  public static final int TOKEN_VERSION_TAG        = 11;

  /** Unrecognized tags. */
  public static final int TOKEN_USER_TAG           = 12;

  /**
   * Returned for an '@' not followed by an identifier character; its lexeme is the single '@'.
   */
  public static final int TOKEN_EMPTY_TAG          = 13;
  public static final int TOKEN_WHITESPACE         = 14;

  /**
   * Text scanned while the first sentence is still open; text inside an inline tag's description
   * is always TOKEN_TEXT.
   */
  public static final int TOKEN_TEXT               = 15;
  public static final int TOKEN_FS_TEXT            = 16;
  public static final int TOKEN_NAME               = 17;

  public static final int TOKEN_DOC_ROOT_TAG       = 18;
  public static final int TOKEN_INHERIT_DOC_TAG    = 19;
  public static final int TOKEN_LINK_TAG           = 20;
  public static final int TOKEN_LINK_PLAIN_TAG     = 21;
  public static final int TOKEN_VALUE_TAG          = 22;
  public static final int TOKEN_LBRACE             = 23;
  public static final int TOKEN_RBRACE             = 24;
  public static final int TOKEN_TARGET             = 25;
  public static final int TOKEN_LITERAL_TAG        = 26;
  public static final int TOKEN_CODE_TAG           = 27;

  private static final boolean S_trace = false;

  /**
   * True from construction until the first sentence ends; nothing sets it back to true.
   */
  private boolean _firstSentence;

  /**
     Returns a printable name for a javadoc token type.
  */
  public static String getName(int symbolNum)
  {
    switch (symbolNum)
    {
      case TOKEN_EOF:               return "EOF";
      case TOKEN_AUTHOR_TAG:        return "AUTHOR_TAG";
      case TOKEN_DEPRECATED_TAG:    return "DEPRECATED_TAG";
      case TOKEN_EXCEPTION_TAG:     return "EXCEPTION_TAG";
      case TOKEN_PARAM_TAG:         return "PARAM_TAG";
      case TOKEN_RETURN_TAG:        return "RETURN_TAG";
      case TOKEN_SEE_TAG:           return "SEE_TAG";
      case TOKEN_SERIAL_TAG:        return "SERIAL_TAG";
      case TOKEN_SERIAL_DATA_TAG:   return "SERIAL_DATA_TAG";
      case TOKEN_SERIAL_FIELD_TAG:  return "SERIAL_FIELD_TAG";
      case TOKEN_SINCE_TAG:         return "SINCE_TAG";
      case TOKEN_THROWS_TAG:        return "THROWS_TAG";
      case TOKEN_VERSION_TAG:       return "VERSION_TAG";
      case TOKEN_USER_TAG:          return "USER_TAG";
      case TOKEN_EMPTY_TAG:         return "EMPTY_TAG";
      case TOKEN_WHITESPACE:        return "WHITESPACE";
      case TOKEN_TEXT:              return "TEXT";
      case TOKEN_FS_TEXT:           return "FS_TEXT";
      case TOKEN_NAME:              return "NAME";

      case TOKEN_DOC_ROOT_TAG:      return "DOC_ROOT_TAG";
      case TOKEN_INHERIT_DOC_TAG:   return "INHERIT_DOC_TAG";
      case TOKEN_LINK_TAG:          return "LINK_TAG";
      case TOKEN_LINK_PLAIN_TAG:    return "LINK_PLAIN_TAG";
      case TOKEN_VALUE_TAG:         return "VALUE_TAG";
      case TOKEN_LBRACE:            return "LBRACE";
      case TOKEN_RBRACE:            return "RBRACE";
      case TOKEN_TARGET:            return "TARGET";
      case TOKEN_LITERAL_TAG:       return "LITERAL";
      case TOKEN_CODE_TAG:          return "CODE";

      default: return "<UNKNOWN JAVADOC SYMBOL NUMBER>";
    }
  }

  public static boolean isInlineTagToken(int tokenType)
  {
    switch (tokenType)
    {
      case TOKEN_DOC_ROOT_TAG:
      case TOKEN_INHERIT_DOC_TAG:
      case TOKEN_LINK_TAG:
      case TOKEN_LINK_PLAIN_TAG:
      case TOKEN_VALUE_TAG:
      case TOKEN_LITERAL_TAG:
      case TOKEN_CODE_TAG:
        return true;

      default:
        return false;
    }
  }


  public static boolean isTagToken(int tokenType)
  {
    switch (tokenType)
    {
      case TOKEN_AUTHOR_TAG:
      case TOKEN_DEPRECATED_TAG:
      case TOKEN_EXCEPTION_TAG:
      case TOKEN_PARAM_TAG:
      case TOKEN_RETURN_TAG:
      case TOKEN_SEE_TAG:
      case TOKEN_SERIAL_TAG:
      case TOKEN_SERIAL_DATA_TAG:
      case TOKEN_SERIAL_FIELD_TAG:
      case TOKEN_SINCE_TAG:
      case TOKEN_THROWS_TAG:
      case TOKEN_VERSION_TAG:
      case TOKEN_USER_TAG:
      case TOKEN_EMPTY_TAG:
        return true;

      case TOKEN_DOC_ROOT_TAG:
      case TOKEN_INHERIT_DOC_TAG:
      case TOKEN_LINK_TAG:
      case TOKEN_LINK_PLAIN_TAG:
      case TOKEN_VALUE_TAG:
      case TOKEN_LITERAL_TAG:
      case TOKEN_CODE_TAG:
        return true;

      default:
        return false;
    }
  }



/**
 * Scanner modes. Each IGNORE_* mode emits the skipped line breaks, blanks and '*'s as one
 * whitespace token, then hands over to the mode in its name.
 */
private enum State
{
  DONE, TEXT, NORM_ID, IGNORE_THEN_TEXT, IGNORE_THEN_LINK_DESC,
  INLINE_ID, INLINE_OPEN, INLINE_DESC, INLINE_CLOSE, // Inline/link/value
  LITERAL_TEXT,
  TAG_NAME, TAG_CLASS_NAME, TAG_TARGET              // @param name; @throws class name; @link target
}

private IJavelin _javelin;
private char[]   _text;
/**
 * _i is the scan position and _start the start of the token being built; every token spans _start
 * to _i.
 */
private int      _len, _i, _start;
/** Braces opened and not yet closed inside an inline tag's description. */
private int      _braceDepth;
private State    _mode;
private TokenStream _tokens;
private static final char[] NO_CHARS = new char[0];


public JavaDocLexer(IJavelin javelin, String text, ILineInfo lineInfo, int nestedOffset)
{
  this(javelin, new StringTextBuffer(text), lineInfo, nestedOffset);
}

public JavaDocLexer(IJavelin javelin, ITextBuffer buffer, ILineInfo lineInfo, int nestedOffset)
{
  _javelin  = javelin;
  _tokens = new TokenStream(javelin.getLanguage("javadoc"), buffer,
    3, lineInfo == null ? new LineInfo(buffer) : lineInfo, nestedOffset);

  _firstSentence = true;
  // Starting here makes leading blanks, line breaks and '*'s come out as whitespace before any
  // text.
  _mode = State.IGNORE_THEN_TEXT;

  _len = buffer.getSize();
  // The whole buffer is copied once; all scanning reads this array.
  _text = new char[_len];
  buffer.getText(_text);
}


/** package scope */
JavaDocLexer(Javelin javelin, String text)
{
  this(javelin, new StringTextBuffer(text), null, 0);
}

public static boolean hasDeprecatedTag(Javelin javelin, String text)
{
  return new JavaDocLexer(javelin, text).deprecatedTagScan();
}

private boolean deprecatedTagScan()
{
  int type = _nextToken();
  while (type != TOKEN_EOF)
  {
    if (type == TOKEN_DEPRECATED_TAG)
    {
      return true;
    }
    type = _nextToken();
  }

  return false;
}

public TokenStream getTokenStream()
{
  return _tokens;
}

/**
   Lexes the entire source into the token stream and returns it.
*/
public ITokenStream lex()
{
  int type;
  String lexeme;

  do
  {
    type = _nextToken();
    if (type != TOKEN_EOF)
    {
      // Whitespace tokens keep their length but no lexeme, so the offsets of later tokens stay
      // correct.
      if (type == TOKEN_WHITESPACE)
        lexeme = null;
      else
        lexeme = new String(_text, _start,  getSize());

      _tokens.addLast(_tokens.createToken(getSize(), type, lexeme));
    }
  }
  while (type != TOKEN_EOF);
  // After EOF the mode is DONE, so calling lex() again adds no tokens.
  return _tokens;
}


private int _nextToken()
{
  if (_mode == State.DONE)
    return TOKEN_EOF;

  // States that consume nothing loop again via continue or break, so _start still marks the token
  // start.
  _start = _i;
  while (true)
  {
    // A trailing Control-Z is treated as whitespace
    if (_i == _len-1 && _text[_i] == (char)26)
    {
      // Consumed as its own one-character whitespace token, before the end-of-input test below.
      _i++;
      return TOKEN_WHITESPACE;
    }
    
    if (_i >= _len)
    {
      // Releasing the text and zeroing the positions leaves getText() empty; DONE makes every
      // later call return EOF at once.
      _mode  = State.DONE;
      _text  = NO_CHARS;
      _start = _i = 0;
      return TOKEN_EOF;
    }

    switch (_mode)
    {
      case TEXT:
        boolean transition = readText();
        // The type is fixed before _firstSentence is cleared, so the text that ends the first
        // sentence is still TOKEN_FS_TEXT.
        int tokenType = _firstSentence ? TOKEN_FS_TEXT : TOKEN_TEXT;
        if (transition)
          _firstSentence = false;

        if (_i < _len && _text[_i] == '@')
        {
          _mode = State.NORM_ID; // Advance to named tag scan
        }

        // Nothing was read, e.g. the scan stopped right at '@' or '{': loop again in the new mode.
        if (getSize() > 0)
          return tokenType;
        break;

      case NORM_ID:
      case INLINE_ID:
        // Both '@' paths are handled alike, so a tag name gives the same token type with or
        // without a preceding '{'. The mode defaults to TEXT, or after '{' to the description that
        // '}' closes; tags with a name or target override it below.
        _i++; // Advance past '@'
        _mode = _mode == State.INLINE_ID ? State.INLINE_DESC : State.TEXT;
        readID(false);
        // The size includes the '@': "@param" is 6, a lone '@' is 1.
        if (getSize() > 1) // Don't return tags for @ char
        {
          String id = getText();
          // Dispatch on the first letter to limit string compares; names match case-sensitively
          // and any other name is a user tag.
          switch (id.charAt(1)) // Check initial letter
          {
            case 'e':
              if (id.equals("@exception"))
              {
                _mode = State.TAG_CLASS_NAME;
                return TOKEN_EXCEPTION_TAG;
              }
              else
                return TOKEN_USER_TAG;

            case 'p':
              if (id.equals("@param"))
              {
                _mode = State.TAG_NAME;
                return TOKEN_PARAM_TAG;
              }
              else
                return TOKEN_USER_TAG;

            case 'r':
              if (id.equals("@return"))
                return TOKEN_RETURN_TAG;
              else
                return TOKEN_USER_TAG;

            case 'd':
              if (id.equals("@deprecated"))
                return TOKEN_DEPRECATED_TAG;
              else if (id.equals("@docRoot"))
              {
                // Tags without a target go straight to reading their description.
                _mode = State.INLINE_DESC;
                return TOKEN_DOC_ROOT_TAG;
              }
              else
                return TOKEN_USER_TAG;

            case 'a':
              if (id.equals("@author"))
                return TOKEN_AUTHOR_TAG;
              else
                return TOKEN_USER_TAG;

            case 'l':
              if (id.equals("@link"))
              {
                _mode = State.TAG_TARGET;
                return TOKEN_LINK_TAG;
              }
              else if (id.equals("@linkplain"))
              {
                _mode = State.TAG_TARGET;
                return TOKEN_LINK_PLAIN_TAG;
              }
              else if (id.equals("@literal"))
              {
                _mode = State.INLINE_DESC;
                return TOKEN_LITERAL_TAG;
              }
              else
                return TOKEN_USER_TAG;

            case 'i':
              if (id.equals("@inheritDoc"))
              {
                _mode = State.INLINE_DESC;
                return TOKEN_INHERIT_DOC_TAG;
              }
              else
                return TOKEN_USER_TAG;

            case 't':
              if (id.equals("@throws"))
              {
                _mode = State.TAG_CLASS_NAME;
                return TOKEN_THROWS_TAG;
              }
              else
                return TOKEN_USER_TAG;

            case 's':
              if (id.equals("@see"))
                return TOKEN_SEE_TAG;
              else if (id.equals("@since"))
                return TOKEN_SINCE_TAG;
              else if (id.equals("@serial"))
                return TOKEN_SERIAL_TAG;
              else if (id.equals("@serialData"))
                return TOKEN_SERIAL_DATA_TAG;
              else if (id.equals("@serialField"))
                return TOKEN_SERIAL_FIELD_TAG;
              else
                return TOKEN_USER_TAG;

            case 'v':
              if (id.equals("@version"))
                return TOKEN_VERSION_TAG;
              else if (id.equals("@value"))
              {
                _mode = State.TAG_TARGET;
                return TOKEN_VALUE_TAG;
              }
              else
                return TOKEN_USER_TAG;


            case 'c':
              if (id.equals("@code"))
              {
                _mode = State.INLINE_DESC;
                return TOKEN_CODE_TAG;
              }
              else
                return TOKEN_USER_TAG;

            default:
              return TOKEN_USER_TAG;
          }
        }
        return TOKEN_EMPTY_TAG;

      // Entered twice for a tag name: first to return the leading whitespace (mode unchanged),
      // which may cross onto the next '*' line, then to read the name. Without a name the mode
      // falls back to TEXT and nothing is returned.
      case TAG_NAME:
      case TAG_CLASS_NAME:
        readWS(false);
        if (getSize() > 0) return TOKEN_WHITESPACE;
        if (_i < _len && _text[_i] == '<') _i++; // "@param <T>" names a type parameter
        readID(false);
        // The class name of @throws and @exception may be qualified
        while (_mode == State.TAG_CLASS_NAME && _i + 1 < _len && _text[_i] == '.' &&
               Character.isJavaIdentifierStart(_text[_i + 1]))
        {
          _i++;
          readID(false);
        }
        if (_i < _len && _text[_i] == '>' && _text[_start] == '<') _i++;
        _mode = State.TEXT;
        if (getSize() > 0) return TOKEN_NAME;
        continue;

      case TAG_TARGET: // @link and friends
        readWS(false);
        if (getSize() > 0) return TOKEN_WHITESPACE;
        readID(true);
        // The target runs through the closing ')' of a parameter list: "Foo#bar(int)"
        if (_i < _len && _text[_i] == '(')
        {
          while (_i < _len && _text[_i] != ')' && _text[_i] != '}')
            _i++;
          if (_i < _len && _text[_i] == ')')
            _i++;
        }
        _mode = State.INLINE_DESC;
        if (getSize() > 0) return TOKEN_TARGET;
        continue;

      // Entered from readText when a line break inside an inline description is followed by a '*'
      // line.
      case IGNORE_THEN_LINK_DESC: // Skip line breaks, blanks and leading '*'s
        readWS(false);
        _mode = State.INLINE_DESC;
        if (getSize() > 0) return TOKEN_WHITESPACE;
        continue;

      case IGNORE_THEN_TEXT: // Skip line breaks, blanks and leading '*'s
        readWS(false);
        _mode = State.TEXT;
        if (getSize() > 0) return TOKEN_WHITESPACE;
        continue;

      case INLINE_DESC: // Read link text
        readText();
        // Sentence punctuation inside an inline description is consumed as text and never ends the
        // first sentence.
        if (getSize() > 0) return TOKEN_TEXT;
        continue;

      // readText set this mode with _i on '{'; the '@' after it is read by INLINE_ID.
      case INLINE_OPEN:
        _i++;
        _mode = State.INLINE_ID; // Enter inline ID scan mode
        return TOKEN_LBRACE;

      // readText set this mode with _i on '}'.
      case INLINE_CLOSE:
        _i++;
        _mode = State.TEXT;
        return TOKEN_RBRACE;

      default:
        // DONE returns before the loop and every other state is handled above.
        assert (false);
    }
  }
}


public int getSize()
{
  return _i - _start;
}


public String getText()
{
  return new String(_text, _start, getSize());
}


/**
   Skips line breaks, blanks and javadoc '*'s.

   @return in scan-only mode, true if the end of input or a '*'
           follows the first run of line breaks and blanks
*/
private boolean readWS(boolean scanOnly)
{
  // Each pass takes line breaks, then blanks, then '*'s, so "\n   * \n *" is skipped whole; stops
  // after a pass that consumes nothing.
  while (true)
  {
    int start = _i;

    // Read eol
    while (_i < _len && (_text[_i] == '\r' || _text[_i] == '\n'))
      _i++;
      
    // Read ws
    while (_i < _len && (_text[_i] == ' ' || _text[_i] == '\t'))
      _i++;

    // Read javadoc '*'s
    int oldi = _i;
    while (_i < _len && _text[_i] == '*')
      _i++;

    if (scanOnly)
    {
      // In scan-only mode only the first pass counts; the caller restores _i.
      return _i == _len || _i - oldi > 0; // EOF or at least one star
    }

    if (_i <= start)
      break;
  }
  return false;
}

    

private void readID(boolean allowPound)
{
  // '#' and the '.' of a qualified name are accepted only for link targets.
  if (_i < _len && (Character.isJavaIdentifierStart(_text[_i]) ||
                    allowPound && _text[_i] == '#'))
    _i++;

  while (_i < _len && (Character.isJavaIdentifierPart(_text[_i]) ||
                       allowPound && (_text[_i] == '#' || _text[_i] == '.')))
    _i++;}

/**
 * True if only blanks and '*'s stand between the scan position and the start of its line.
 */
private boolean atLineStart()
{
  int j = _i;
  while (j > 0 && (_text[j-1] == ' ' || _text[j-1] == '\t' || _text[j-1] == '*'))
    j--;
  return j == 0 || _text[j-1] == '\r' || _text[j-1] == '\n';
}

  /**
     Scans javadoc text, stopping at a line break followed by a '*' line,
     the start of a tag or inline tag, or the end of an inline tag.

     Returns <tt>true</tt> if the first sentence has ended.
  */
  private boolean readText()
  {
    while(true)
    {
      // Stop characters: line breaks, '@' at the start of a line, sentence punctuation while in
      // the first sentence, '}' in an inline description and '{'.
      while (_i < _len && _text[_i] != '\r' && _text[_i] != '\n' &&
             (_text[_i] != '@' || !atLineStart()) &&
             (!_firstSentence || (_text[_i] != '.' && _text[_i] != '?' && _text[_i] != '!')) &&
             !(_mode == State.INLINE_DESC && _text[_i] == '}') &&
             _text[_i] != '{') // Open inline tag
        _i++;

      // At end of input the rest is one token and the first sentence stays open.
      if (_i == _len)
        return false;

      // Handle line breaks
      if (_text[_i] == '\r' || _text[_i] == '\n')
      {
        // Always go past a single newline
        _i++;
        // CRLF counts as one line break.
        if (_text[_i-1] == '\r' && _i < _len && _text[_i] == '\n')
          _i++;

        // Transition to "ignore WS" mode if the next line starts with '*' or input ends
        int oldi = _i;
        // Look-ahead only: _i is reset to just after the line break, so the break stays in this
        // text token and the following blanks and '*'s become a separate whitespace token. A next
        // line not starting with '*' is read as continued text.
        try
        {
          if (readWS(true))
          {
            // After the skipped prefix, return to plain text or to the inline description,
            // whichever was being read.
            if (_mode == State.TEXT)
              _mode = State.IGNORE_THEN_TEXT;
            else
              _mode = State.IGNORE_THEN_LINK_DESC;

            return false;
          }
        }
        finally
        {
          _i = oldi;
        }
      }
      // End of inline description (for @link, @value, etc)
      else if (_mode == State.INLINE_DESC)
      {
        // Only a '}' that closes no '{' of the description closes it; other stop characters such
        // as '@' are kept as text, so "{@code a{b}c}" holds "a{b}c".
        if (_text[_i] == '}')
        {
          if (_braceDepth == 0)
          {
            _mode = State.INLINE_CLOSE;
            return false;
          }
          _braceDepth--;
        }
        else if (_text[_i] == '{')
          _braceDepth++;
        _i++;
      }
      else
      {
        assert (_mode == State.TEXT) : "unexpected mode " + _mode + " during readText() call";
        if (_text[_i] == '{') // Begin inline tag
        {
          // '{' opens an inline tag only when followed by '@' or when it is the last character.
          if (_i == _len-1 || _text[_i+1] == '@')
          {
            _mode = State.INLINE_OPEN;
            return false;
          }
          _i++;
          continue;
        }
        // '@' at the start of a line returns true; once the first sentence is over this has no
        // further effect.
        if (_text[_i] == '@') // Begin standard tag and end first sentence
           return true;

        if (_firstSentence)
        {
          // Whitespace after the sentence end is then skipped as its own token.
          _mode = State.IGNORE_THEN_TEXT;
          // A period followed by a lower-case word does not end the first sentence
          _i++;
          // Punctuation as the very last character does not close the sentence; the same holds for
          // a final ". ".
          if (_i == _len) return false;
          if (_text[_i] == ' ' || _text[_i] == '\t')
          {
            if (_i+1 == _len) return false;
            // A space plus a lower-case letter keeps the sentence open: "a. b" continues, while
            // "a. B" ends with the token "a." and leaves the space for a whitespace token.
            if (Character.isLetter(_text[_i+1]) && !Character.isUpperCase(_text[_i+1]))
            {
              _i++;
              _mode = State.TEXT;
              continue;
            }
            return true;
          }
          // Punctuation that no white space follows, as in "java.lang", does not end the sentence.
          if (_text[_i] != '\r' && _text[_i] != '\n')
          {
            _mode = State.TEXT;
            continue;
          }
          // A line break right after the punctuation is taken into this token before the sentence
          // ends.
          if (_text[_i] == '\r') _i++;
          if (_i < _len && _text[_i] == '\n') _i++;
          return true;
        }
      }
    }
  }

  public IJavelin getJavelin()
  {
    return _javelin;
  }
}
