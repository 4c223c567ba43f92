package javelin.text;

import com.bea.compiler.ITextBuffer;

/**
 * A base buffer with one edit applied: deletedSize characters at offset replaced by text. The
 * result is copied, so buffers edited again and again do not form a chain.
 */
public class DiffTextBuffer extends StringTextBuffer
{
  /**
   * @param text the inserted text; null inserts nothing
   */
  public DiffTextBuffer(ITextBuffer base, int offset, int deletedSize, String text)
  {
    super(base.getText(0, offset) + (text == null ? "" : text)
          + base.getText(offset + deletedSize), base.getAbsoluteStartingOffset());
  }
}
