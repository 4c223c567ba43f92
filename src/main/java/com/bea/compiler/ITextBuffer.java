package com.bea.compiler;

/**
 * Every language has to be able to start with some type of text source any
 * additional layouts of the original document on bits and pieces like embedded
 * regions and document segmentation algorithms are the responsibility of the
 * specific Language implementation.
 * <p>
 * In general, the ITextBuffer is a read only model of the text that pertains
 * to a particular ILanguage instance (or temp language object).
 */
public interface ITextBuffer
{
   /**
    * Get a slice of the contents of the text buffer expressed as an
    * <code>int</code>
    * pair on the buffer positions to slice.  <code>beginPos</code> is inclusive
    * and <code>endPos</code> is exclusive.
    *
    * @param beginPos  the starting offset into the text buffer
    * @param endPos    the ending offset into the text buffer
    * @return the slice (empty string if <code>endPos</code> is less than
    *     <code>beginPos</code>
    */
   public String getText(int beginPos, int endPos);

   /**
    * Get the contents of the text buffer from <code>beginPos</code> to the end.
    *
    * @return the contents starting at <code>beginPos</code>
    */
   public String getText(int beginPos);

    /**
     * Get the entire contents of the text buffer implementation expressed as a
     * string.
     *
     * @return the entire contents of the text buffer
     */
    public String getText();

    /**
     * Unlike getText(int, int), this fills the caller's array rather than allocating a String.
     * buffer must have room from offset for the whole slice.
     */
    public void getText( int beginPos, int endPos, char[] buffer, int offset );

    /**
     * Copies the whole contents into buffer, which needs room for getSize() chars.
     */
    public void getText( char[] buffer );

   /**
    * @return the size of the ITextBuffer's contents
    */
   public int getSize();

   /**
    * @return ITextBuffer instance covering the specified range
    *
    * Applied to a SlicedTextBuffer, the positions are absolute (relative
    * to the underlying buffer). Use getText() for slicing the String
    * representation by relative positions.
    */
   public ITextBuffer createTextBuffer(int startAbs, int endAbs, String fileId);

   /**
    * @return ITextBuffer instance that subsets a portion of the underlying
    * buffer by positions, still equal or less than the section of bytes
    * in the original ITextBuffer instance
    *
    * Applied to a SlicedTextBuffer, the positions are absolute (relative
    * to the underlying buffer). Use getText() for slicing the String
    * representation by relative positions.
    */
   public ITextBuffer createSlicedBuffer(int start, int end);

   /**
    * Speedier than getText() for cases where we just need the nth char.
    *
    * @param relativePos
    * @return
    */
   public char getChar(int relativePos);

   /**
    * Starting offset in the root buffer for this text buffer.
    *
    * If this is a remapped file, it starts at 0. If the root buffer is the same as this buffer,
    * this will be 0
    *
    * @return
    */
   public int getAbsoluteStartingOffset();
}
