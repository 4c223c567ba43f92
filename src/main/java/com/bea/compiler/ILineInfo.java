package com.bea.compiler;

public interface ILineInfo
{
    /**
     * Returns the text buffer associated with this line info object
     * @return - the text buffer
     */
   public ITextBuffer getTextBuffer();
   /**
    * Offset-to-position lookups and per-line ranges over getTextBuffer's text.
    */
   public int getLine(int offset);
   public int getColumn(int offset);
   public int getStartingOffset(int line);
   public int getEndingOffset(int line);
   public int getLength(int line);
   public String getText(int line);
   public int getNumLines();
}
