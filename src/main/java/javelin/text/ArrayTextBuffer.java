package javelin.text;

import com.bea.compiler.ITextBuffer;

import java.io.IOException;
import java.io.Reader;

/**
 * Text buffer over a char array read from a Reader. Positions are relative to the buffer; the
 * getText methods take an (offset, length) pair.
 */
public class ArrayTextBuffer implements ITextBuffer
{
  private final char[] _chars;

  /**
   * Reads the reader to its end; the reader is not closed.
   */
  public ArrayTextBuffer(Reader reader) throws IOException
  {
    _chars = readAll(reader);
  }

  static char[] readAll(Reader reader) throws IOException
  {
    char[] chars = new char[8192];
    int size = 0;
    int n;
    while ((n = reader.read(chars, size, chars.length - size)) != -1)
    {
      size += n;
      if (size == chars.length)
      {
        char[] grown = new char[chars.length * 2];
        System.arraycopy(chars, 0, grown, 0, size);
        chars = grown;
      }
    }
    char[] result = new char[size];
    System.arraycopy(chars, 0, result, 0, size);
    return result;
  }

  /**
   * Empty when length is negative.
   */
  public String getText(int offset, int length)
  {
    if (length < 0)
      return "";
    return new String(_chars, offset, length);
  }

  public String getText(int offset)
  {
    return getText(offset, _chars.length - offset);
  }

  public String getText()
  {
    return new String(_chars);
  }

  public void getText(int offset, int length, char[] buffer, int bufferOffset)
  {
    System.arraycopy(_chars, offset, buffer, bufferOffset, length);
  }

  public void getText(char[] buffer)
  {
    System.arraycopy(_chars, 0, buffer, 0, _chars.length);
  }

  public int getSize()
  {
    return _chars.length;
  }

  /**
   * The buffer with deletedSize characters at offset replaced by text (null inserts nothing).
   */
  public ITextBuffer createTextBuffer(int offset, int deletedSize, String text)
  {
    return new DiffTextBuffer(this, offset, deletedSize, text);
  }

  /**
   * The size characters at absStartingOffset; this buffer starts at 0 of the root buffer.
   */
  public ITextBuffer createSlicedBuffer(int absStartingOffset, int size)
  {
    return new StringTextBuffer(getText(absStartingOffset, size), absStartingOffset);
  }

  public char getChar(int relativePos)
  {
    return _chars[relativePos];
  }

  public int getAbsoluteStartingOffset()
  {
    return 0;
  }
}
