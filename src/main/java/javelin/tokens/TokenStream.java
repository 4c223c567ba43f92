package javelin.tokens;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javelin.text.LineInfo;

/**
 * The tokens of one language region, back to back: each token starts where the one before it
 * ends, the first at getStartingOffset(). Token offsets are absolute; the text buffer is relative
 * (its position 0 is getStartingOffset()). Tokens are made once and stored, so iterators and
 * getTokenAtOffset hand out the same objects.
 * <p>
 * The append/replace/insertBefore methods take (size, type, lexeme), whatever the interface names
 * its parameters. Read-only blocks appending, inserting and deleting; replace still works, because
 * a nested region is marked in an outer stream that is already frozen.
 */
public class TokenStream implements ITokenStream
{
  /**
   * A token of a TokenStream. A token carrying a nested token stream marks a nested language
   * region.
   */
  public static final class Token implements IToken
  {
    private final int _type;
    private final int _size;
    private int _start;
    private final String _lexeme;
    private final ITokenStream _nested;

    Token(int start, int size, int type, String lexeme, ITokenStream nested)
    {
      _start = start;
      _size = size;
      _type = type;
      _lexeme = lexeme;
      _nested = nested;
    }

    public int getType()
    {
      return _type;
    }

    public int getStartingOffset()
    {
      return _start;
    }

    public int getEndingOffset()
    {
      return _start + _size;
    }

    public int getSize()
    {
      return _size;
    }

    public String getLexeme()
    {
      return _lexeme;
    }

    public boolean isNestedLanguageMarker()
    {
      return _nested != null;
    }
  }

  /**
   * Walks the tokens forward from an index; it does not descend into nested streams, so the depth
   * is always 0.
   */
  private final class TokenIterator implements ITokenStream.Iterator
  {
    private int _index;

    TokenIterator(int index)
    {
      _index = index;
    }

    public boolean hasNext()
    {
      return _index < _tokens.size();
    }

    public Object next()
    {
      if (_index >= _tokens.size())
        throw new NoSuchElementException();
      return _tokens.get(_index++);
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    public ILanguage getLanguageAtDepth(int depth)
    {
      return depth == 0 ? _language : null;
    }

    public int getCurrentDepth()
    {
      return 0;
    }

    public ILanguage getCurrentLanguage()
    {
      return _language;
    }
  }

  private final ILanguage _language;
  private final ITextBuffer _textBuffer;
  /** Offset of the text inside its enclosing token (3 for a javadoc comment's "/**"). */
  private final int _relStartingOffset;
  private final ILineInfo _absLineInfo;
  private ILineInfo _relLineInfo;
  private final int _startingOffset;
  private final DiagnosticList _diagnostics;
  private final ArrayList<Token> _tokens = new ArrayList<Token>();
  private int _size;
  private boolean _readOnly;

  /**
   * A stream starting at offset 0; both line infos are made from the buffer.
   */
  public TokenStream(ILanguage language, ITextBuffer textBuffer)
  {
    this(language, textBuffer, 0, new LineInfo(textBuffer), 0);
    _relLineInfo = _absLineInfo;
  }

  /**
   * A nested stream: its text is textBuffer, found relStartingOffset characters into the enclosing
   * token, at absolute offset absStartingOffset; absLineInfo covers the whole document.
   */
  public TokenStream(ILanguage language, ITextBuffer textBuffer, int relStartingOffset,
                     ILineInfo absLineInfo, int absStartingOffset)
  {
    _language = language;
    _textBuffer = textBuffer;
    _relStartingOffset = relStartingOffset;
    _absLineInfo = absLineInfo;
    _startingOffset = absStartingOffset;
    _diagnostics = new DiagnosticList(language, absLineInfo);
  }

  /**
   * An empty stream for the same language and place as old, over new text.
   */
  public TokenStream(TokenStream old, ITextBuffer textBuffer, LineInfo lineInfo)
  {
    this(old._language, textBuffer, old._relStartingOffset, lineInfo, old._startingOffset);
    if (old._startingOffset == 0)
      _relLineInfo = lineInfo;
  }

  /**
   * A token of the given type that is not in the stream, placed at the stream's end with size 0.
   */
  public IToken createToken(int type)
  {
    return new Token(_startingOffset + _size, 0, type, null, null);
  }

  /**
   * A token to be added by addLast; it starts where the stream now ends.
   */
  public IToken createToken(int size, int type, String lexeme)
  {
    return new Token(_startingOffset + _size, size, type, lexeme, null);
  }

  /**
   * Adds a token made by createToken(size, type, lexeme) since the last change of the stream.
   */
  public synchronized void addLast(IToken token)
  {
    assert !_readOnly;
    assert token.getStartingOffset() == _startingOffset + _size;
    _tokens.add((Token) token);
    _size += token.getSize();
  }

  public void append(int size, int type, String lexeme)
  {
    appendAndGet(size, type, lexeme);
  }

  public synchronized IToken appendAndGet(int size, int type, String lexeme)
  {
    IToken token = createToken(size, type, lexeme);
    addLast(token);
    return token;
  }

  /**
   * Puts a new token (a nested language marker if newTokens is not null) in the place of
   * currentToken; later tokens move by the difference in size.
   */
  public synchronized void replace(IToken currentToken, int size, int type, String lexeme,
                                   ITokenStream newTokens)
  {
    int index = indexOf(currentToken);
    _tokens.set(index, new Token(currentToken.getStartingOffset(), size, type, lexeme, newTokens));
    shift(index + 1, size - currentToken.getSize());
  }

  /**
   * Puts a new token ahead of the token before (at the end if before is null); before and the
   * tokens after it move by size.
   */
  public synchronized void insertBefore(IToken before, int size, int type, String lexeme,
                                        ITokenStream newTokens)
  {
    assert !_readOnly;
    int index = before == null ? _tokens.size() : indexOf(before);
    int start = before == null ? _startingOffset + _size : before.getStartingOffset();
    _tokens.add(index, new Token(start, size, type, lexeme, newTokens));
    shift(index + 1, size);
  }

  /**
   * Removes the tokens lying within the absolute offsets [start, end); later tokens move back.
   */
  public synchronized void delete(int start, int end)
  {
    assert !_readOnly;
    int index = 0;
    while (index < _tokens.size() && _tokens.get(index).getStartingOffset() < start)
      index++;
    int removed = 0;
    while (index < _tokens.size() && _tokens.get(index).getEndingOffset() <= end)
      removed += _tokens.remove(index).getSize();
    shift(index, -removed);
  }

  private void shift(int fromIndex, int delta)
  {
    if (delta == 0)
      return;
    for (int i = fromIndex; i < _tokens.size(); i++)
      _tokens.get(i)._start += delta;
    _size += delta;
  }

  /**
   * Index of the last token starting at or before offset; -1 if there is none.
   */
  private int indexAt(int offset)
  {
    int low = 0;
    int high = _tokens.size() - 1;
    while (low <= high)
    {
      int mid = (low + high) >>> 1;
      if (_tokens.get(mid).getStartingOffset() <= offset)
        low = mid + 1;
      else
        high = mid - 1;
    }
    return high;
  }

  private int indexOf(IToken token)
  {
    // zero-size tokens may share the starting offset of the token sought
    for (int i = indexAt(token.getStartingOffset()); i >= 0; i--)
      if (_tokens.get(i) == token)
        return i;
    throw new IllegalArgumentException("token not in stream");
  }

  public void setReadOnly()
  {
    synchronized (this)
    {
      _readOnly = true;
    }
    if (!_diagnostics.isReadOnly())
      _diagnostics.setReadOnly();
  }

  public synchronized boolean isReadOnly()
  {
    return _readOnly;
  }

  /**
   * Reports a failure to read the text, which leaves the stream empty.
   */
  public void recordIOError(IOException e)
  {
    _diagnostics.add(_startingOffset, _startingOffset + _size, e.toString());
  }

  public ILanguage getLanguage()
  {
    return _language;
  }

  public synchronized int getTokenCount()
  {
    return _tokens.size();
  }

  public synchronized int getSize()
  {
    return _size;
  }

  public int getStartingOffset()
  {
    return _startingOffset;
  }

  /**
   * The token whose [start, end) holds the absolute offset; with ret_prev_on_null the last token
   * before offset when none holds it.
   */
  public synchronized IToken getTokenAtOffset(int offset, boolean ret_prev_on_null)
  {
    int index = indexAt(offset);
    if (index < 0)
      return null;
    Token token = _tokens.get(index);
    if (offset < token.getEndingOffset() || ret_prev_on_null)
      return token;
    return null;
  }

  public String getText(IToken token)
  {
    return _textBuffer.getText(token.getStartingOffset() - _startingOffset, token.getSize());
  }

  public ITextBuffer getTextBuffer()
  {
    return _textBuffer;
  }

  /**
   * Line info over the stream's own text buffer.
   */
  public synchronized ILineInfo getRelativeLineInfo()
  {
    if (_relLineInfo == null)
      _relLineInfo = new LineInfo(_textBuffer);
    return _relLineInfo;
  }

  public ILineInfo getAbsoluteLineInfo()
  {
    return _absLineInfo;
  }

  /**
   * Iterates forward from the token holding startOffset; from the first token when startOffset
   * lies before the stream, over nothing when it lies at or after its end. The second argument
   * is not used: the iterator never descends into nested streams.
   */
  public synchronized ITokenStream.Iterator getIterator(int startOffset, boolean ascending)
  {
    int index = indexAt(startOffset);
    if (index < 0)
      index = 0;
    else if (_tokens.get(index).getEndingOffset() <= startOffset)
      index++;
    return new TokenIterator(index);
  }

  /**
   * This stream's language, then the languages nested at offset, outermost first.
   */
  public List getLanguagesAtOffset(int offset)
  {
    List<ILanguage> languages = new ArrayList<ILanguage>();
    languages.add(_language);
    IToken token = getTokenAtOffset(offset, false);
    if (token != null)
    {
      ITokenStream nested = ((Token) token)._nested;
      if (nested != null)
        languages.addAll(nested.getLanguagesAtOffset(offset));
      else if (_language.getNestedLanguage(token) != null)
        languages.add(_language.getNestedLanguage(token));
    }
    return languages;
  }

  public ILanguage getNestedLanguage(IToken token)
  {
    ITokenStream nested = ((Token) token)._nested;
    return nested != null ? nested.getLanguage() : _language.getNestedLanguage(token);
  }

  public ITokenStream getNestedLanguageTokens(IToken token)
  {
    return ((Token) token)._nested;
  }

  public DiagnosticList getDiagnosticList()
  {
    return _diagnostics;
  }

  /**
   * Fills starts, lexemes and token classes of at most maxNum tokens from the one at offset;
   * returns how many were filled.
   */
  public synchronized int getTokenInfo(int offset, int[] starts, String[] lexemes, String[] types,
                                       int maxNum)
  {
    int count = 0;
    for (ITokenStream.Iterator it = getIterator(offset, false); count < maxNum && it.hasNext(); count++)
    {
      IToken token = (IToken) it.next();
      starts[count] = token.getStartingOffset();
      lexemes[count] = token.getLexeme();
      types[count] = _language.getTokenClass(token);
    }
    return count;
  }

  /**
   * Adds an error diagnostic covering the whole stream.
   */
  public void addDiagnostic(String ruleName, Object... objs)
  {
    _diagnostics.add(_startingOffset, _startingOffset + getSize(), ruleName, objs);
  }
}
