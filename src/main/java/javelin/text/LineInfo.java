package javelin.text;

import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITextBuffer;

import java.util.HashMap;

/**
 * Line table of a text buffer. Lines count from 0; a line ends after its terminator (CR, LF or
 * CRLF), so getText(line) and getLength(line) include it. Text ending in a terminator has an
 * empty last line, and an empty buffer has one line. Offsets outside the text are clamped to
 * its first or last line.
 */
public class LineInfo implements ILineInfo
{
  /** Null in the light-weight form. */
  private final ITextBuffer _textBuffer;
  /** Starting offset of each line; only the first _numLines entries are used. */
  private final int[] _lineStarts;
  private final int _numLines;
  private final int _size;

  public LineInfo(ITextBuffer textBuffer)
  {
    _textBuffer = textBuffer;
    _size = textBuffer.getSize();
    char[] text = new char[_size];
    textBuffer.getText(text);

    int[] starts = new int[16];
    int numLines = 1;
    for (int i = 0; i < _size; i++)
    {
      char c = text[i];
      if (c != '\n' && c != '\r')
        continue;
      // CRLF ends a single line
      if (c == '\r' && i + 1 < _size && text[i + 1] == '\n')
        i++;
      if (numLines == starts.length)
      {
        int[] grown = new int[starts.length * 2];
        System.arraycopy(starts, 0, grown, 0, numLines);
        starts = grown;
      }
      starts[numLines++] = i + 1;
    }
    _lineStarts = starts;
    _numLines = numLines;
  }

  /**
   * Light-weight form: the line table without the text buffer.
   */
  private LineInfo(int[] lineStarts, int numLines, int size)
  {
    _textBuffer = null;
    _lineStarts = lineStarts;
    _numLines = numLines;
    _size = size;
  }

  /**
   * Returns a line info with the same lines that keeps no reference to the text, so holding it
   * does not keep a buffer (or a token stream) alive. Its getTextBuffer() and getText(line) return
   * null. The cache maps each line info already converted to its light-weight form, so line infos
   * shared between callers are converted once.
   */
  public static ILineInfo getLightWeightVersion(ILineInfo lineInfo, HashMap cache)
  {
    if (lineInfo instanceof LineInfo && ((LineInfo) lineInfo)._textBuffer == null)
      return lineInfo;
    ILineInfo result = (ILineInfo) cache.get(lineInfo);
    if (result == null)
    {
      int numLines = lineInfo.getNumLines();
      int[] starts = new int[numLines];
      for (int line = 0; line < numLines; line++)
        starts[line] = lineInfo.getStartingOffset(line);
      result = new LineInfo(starts, numLines, lineInfo.getEndingOffset(numLines - 1));
      cache.put(lineInfo, result);
    }
    return result;
  }

  public ITextBuffer getTextBuffer()
  {
    return _textBuffer;
  }

  public int getLine(int offset)
  {
    // last line starting at or before offset
    int low = 0;
    int high = _numLines - 1;
    while (low < high)
    {
      int mid = (low + high + 1) >>> 1;
      if (_lineStarts[mid] <= offset)
        low = mid;
      else
        high = mid - 1;
    }
    return low;
  }

  public int getColumn(int offset)
  {
    if (offset < 0)
      return 0;
    return Math.min(offset, _size) - _lineStarts[getLine(offset)];
  }

  public int getStartingOffset(int line)
  {
    return _lineStarts[line];
  }

  /**
   * Exclusive: the offset after the line's terminator (the next line's start).
   */
  public int getEndingOffset(int line)
  {
    return line + 1 < _numLines ? _lineStarts[line + 1] : _size;
  }

  public int getLength(int line)
  {
    return getEndingOffset(line) - _lineStarts[line];
  }

  public String getText(int line)
  {
    if (_textBuffer == null)
      return null;
    return _textBuffer.getText(_lineStarts[line], getLength(line));
  }

  public int getNumLines()
  {
    return _numLines;
  }
}
