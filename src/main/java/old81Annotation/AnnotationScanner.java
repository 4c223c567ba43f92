package old81Annotation;

import java.io.IOException;
import java.io.Reader;

/**
 * Lexer for the body of an annotation comment (the text between the opening and
 * closing delimiters), feeding AnnotationParser.
 *
 * It has three states, one per token family of Symbol:
 * <ul>
 * <li>plain, the text before the first tag: WORD;</li>
 * <li>simple, after a tag without a colon such as <code>@param</code>: SWORD, its text;</li>
 * <li>qualified, after a tag with a colon such as <code>@jws:operation</code>: the
 *     attributes <code>name="value"</code>, <code>name='value'</code>, <code>name=value</code>
 *     as QWORD ASSIGN STRING/QWORD, and <code>name::</code> ... <code>::</code> as QWORD
 *     MULTILINE (the delimiter may be lengthened with dashes, <code>::-</code>, and is closed
 *     by the same string; in a run of colons, by its last two).
 *     In a quoted value a backslash escapes the quote or a backslash (both kept in the value).</li>
 * </ul>
 * A tag (STAG or QTAG, lexeme with its '@') is recognised only as the first word of a line;
 * it sets the state for the lines that follow, up to the next tag.
 *
 * Line ends go to the parser as QNEWLINE in the qualified state and as NEWLINE otherwise
 * (the Token keeps the type of its state: NEWLINE or SNEWLINE). Blanks (*WHITESPACE) and
 * the leading blanks and stars of a line (*LINE_START) are tokens for getFirst/getLast only.
 *
 * Symbol values are the lexemes, except for MULTILINE, whose value is the text between the
 * delimiters without the line break after the opener, the blank lines and line break before a
 * closer on a line of its own, and the leading blanks and star of each line inside.
 *
 * An unterminated quoted string (it ends at the line end) or multi-line value (it ends at
 * the end of the input) sets hasError().
 */
public class AnnotationScanner implements Scanner {

  private static final int PLAIN = 0;
  private static final int SIMPLE = 1;
  private static final int QUALIFIED = 2;

  private static final int[] NEWLINE_TYPE = { Symbol.NEWLINE, Symbol.SNEWLINE, Symbol.QNEWLINE };
  private static final int[] WHITESPACE_TYPE =
    { Symbol.WHITESPACE, Symbol.SWHITESPACE, Symbol.QWHITESPACE };
  private static final int[] LINE_START_TYPE =
    { Symbol.LINE_START, Symbol.SLINE_START, Symbol.QLINE_START };
  private static final int[] WORD_TYPE = { Symbol.WORD, Symbol.SWORD, Symbol.QWORD };

  private final Reader reader;
  private String text;
  private int pos;
  private int state = PLAIN;
  private boolean atLineStart = true;
  private boolean tagAllowed;
  private boolean error;
  private Token first;
  private Token last;

  public AnnotationScanner(Reader reader) {
    this.reader = reader;
  }

  /** Returns the first token scanned, or null if none. */
  public Token getFirst() {
    return first;
  }

  /** Returns the last token scanned, or null if none. */
  public Token getLast() {
    return last;
  }

  /** Whether an unterminated string or multi-line value was met. */
  public boolean hasError() {
    return error;
  }

  public Symbol next_token() throws java.lang.Exception {
    if (text == null)
      text = readAll(reader);
    int len = text.length();
    while (pos < len) {
      int start = pos;
      char c = text.charAt(pos);
      if (c == '\n' || c == '\r') {
        pos++;
        if (c == '\r' && pos < len && text.charAt(pos) == '\n')
          pos++;
        atLineStart = true;
        return symbol(state == QUALIFIED ? Symbol.QNEWLINE : Symbol.NEWLINE,
          NEWLINE_TYPE[state], start);
      }
      if (atLineStart) {
        atLineStart = false;
        tagAllowed = true;
        skipBlanks();
        while (pos < len && text.charAt(pos) == '*')
          pos++;
        if (pos > start) {
          track(LINE_START_TYPE[state], start);
          continue;
        }
      }
      if (isBlank(c)) {
        skipBlanks();
        track(WHITESPACE_TYPE[state], start);
        continue;
      }
      boolean tag = tagAllowed;
      tagAllowed = false;
      if (tag && c == '@' && pos + 1 < len && isNameChar(text.charAt(pos + 1))) {
        pos++;
        while (pos < len && isNameChar(text.charAt(pos)))
          pos++;
        state = text.substring(start, pos).indexOf(':') >= 0 ? QUALIFIED : SIMPLE;
        int type = state == QUALIFIED ? Symbol.QTAG : Symbol.STAG;
        return symbol(type, type, start);
      }
      if (state == QUALIFIED) {
        if (text.startsWith("::", pos))
          return multiLine(start);
        if (c == '=') {
          pos++;
          return symbol(Symbol.ASSIGN, Symbol.ASSIGN, start);
        }
        if (c == '"' || c == '\'') {
          pos++;
          while (pos < len && text.charAt(pos) != c && text.charAt(pos) != '\n'
                 && text.charAt(pos) != '\r')
            pos += text.startsWith("\\" + c, pos) || text.startsWith("\\\\", pos) ? 2 : 1;
          if (pos < len && text.charAt(pos) == c)
            pos++;
          else
            error = true;
          return symbol(Symbol.STRING, Symbol.STRING, start);
        }
        while (pos < len && !Character.isWhitespace(text.charAt(pos))
               && "=\"'".indexOf(text.charAt(pos)) < 0 && !text.startsWith("::", pos))
          pos++;
      } else {
        while (pos < len && !Character.isWhitespace(text.charAt(pos)))
          pos++;
      }
      int type = WORD_TYPE[state];
      return symbol(type, type, start);
    }
    return new Symbol(Symbol.EOF);
  }

  /** Scans a multi-line value, from its opening delimiter at pos to its closer. */
  private Symbol multiLine(int start) {
    int d = pos + 2;
    while (d < text.length() && text.charAt(d) == '-')
      d++;
    String delimiter = text.substring(pos, d);
    int close = text.indexOf(delimiter, d);
    while (close >= 0 && text.startsWith(delimiter, close + 1))
      close++;
    String raw;
    if (close < 0) {
      error = true;
      raw = text.substring(d);
      pos = text.length();
    } else {
      raw = text.substring(d, close);
      pos = close + delimiter.length();
    }
    Token t = track(Symbol.MULTILINE, start);
    return new Symbol(Symbol.MULTILINE, multiLineValue(raw), t, t);
  }

  private static String multiLineValue(String raw) {
    String[] lines = raw.split("\r\n|\r|\n", -1);
    int from = 0;
    int to = lines.length;
    for (int i = 1; i < to; i++)
      lines[i] = stripLineStart(lines[i]);
    if (to - from > 1 && lines[from].trim().length() == 0)
      from++;
    while (to - from > 1 && lines[to - 1].trim().length() == 0)
      to--;
    StringBuffer sb = new StringBuffer();
    for (int i = from; i < to; i++) {
      if (i > from)
        sb.append('\n');
      sb.append(lines[i]);
    }
    return sb.toString();
  }

  /** Removes leading blanks, stars and one blank after them, if the line has a star. */
  private static String stripLineStart(String line) {
    int i = 0;
    while (i < line.length() && isBlank(line.charAt(i)))
      i++;
    if (i == line.length() || line.charAt(i) != '*')
      return line;
    while (i < line.length() && line.charAt(i) == '*')
      i++;
    if (i < line.length() && line.charAt(i) == ' ')
      i++;
    return line.substring(i);
  }

  private Symbol symbol(int id, int type, int start) {
    Token t = track(type, start);
    return new Symbol(id, t.getText(), t, t);
  }

  /** Makes the token from start to pos and records it as the last (and maybe first) one. */
  private Token track(int type, int start) {
    Token t = new Token(type, text.substring(start, pos), start, pos);
    if (first == null)
      first = t;
    last = t;
    return t;
  }

  private void skipBlanks() {
    while (pos < text.length() && isBlank(text.charAt(pos)))
      pos++;
  }

  private static boolean isBlank(char c) {
    return c != '\n' && c != '\r' && Character.isWhitespace(c);
  }

  private static boolean isNameChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c == '-'
      || c == ':';
  }

  private static String readAll(Reader reader) throws IOException {
    StringBuffer sb = new StringBuffer();
    char[] buffer = new char[1024];
    int n;
    while ((n = reader.read(buffer)) > 0)
      sb.append(buffer, 0, n);
    return sb.toString();
  }
}
