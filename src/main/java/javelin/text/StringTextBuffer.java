package javelin.text;

import com.bea.compiler.ITextBuffer;

import java.io.IOException;
import java.io.Reader;

/**
 * Text buffer over a String. Positions are relative to the buffer; the getText methods take an
 * (offset, length) pair.
 */
public class StringTextBuffer implements ITextBuffer
{
  private final String _text;
  private final int _absoluteStartingOffset;

  public StringTextBuffer(String text)
  {
    this(text, 0);
  }

  /**
   * Reads the reader to its end; the reader is not closed.
   */
  public StringTextBuffer(Reader reader) throws IOException
  {
    this(new String(ArrayTextBuffer.readAll(reader)), 0);
  }

  /**
   * A buffer whose position 0 lies at absoluteStartingOffset of the root buffer.
   */
  StringTextBuffer(String text, int absoluteStartingOffset)
  {
    _text = text;
    _absoluteStartingOffset = absoluteStartingOffset;
  }

  /**
   * Empty when length is negative.
   */
  public String getText(int offset, int length)
  {
    if (length < 0)
      return "";
    return _text.substring(offset, offset + length);
  }

  public String getText(int offset)
  {
    return _text.substring(offset);
  }

  public String getText()
  {
    return _text;
  }

  public void getText(int offset, int length, char[] buffer, int bufferOffset)
  {
    _text.getChars(offset, offset + length, buffer, bufferOffset);
  }

  public void getText(char[] buffer)
  {
    _text.getChars(0, _text.length(), buffer, 0);
  }

  public int getSize()
  {
    return _text.length();
  }

  /**
   * The buffer with deletedSize characters at offset replaced by text (null inserts nothing).
   */
  public ITextBuffer createTextBuffer(int offset, int deletedSize, String text)
  {
    return new DiffTextBuffer(this, offset, deletedSize, text);
  }

  /**
   * The size characters at absStartingOffset, an offset in the root buffer.
   */
  public ITextBuffer createSlicedBuffer(int absStartingOffset, int size)
  {
    return new StringTextBuffer(getText(absStartingOffset - _absoluteStartingOffset, size),
                                absStartingOffset);
  }

  public char getChar(int relativePos)
  {
    return _text.charAt(relativePos);
  }

  public int getAbsoluteStartingOffset()
  {
    return _absoluteStartingOffset;
  }
}
