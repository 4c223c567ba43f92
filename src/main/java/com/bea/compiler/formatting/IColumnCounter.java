package com.bea.compiler.formatting;

import com.bea.compiler.ITextBuffer;

/**
 * Supplied by the client of a reformat: measures columns in the text being formatted and builds
 * indent strings the way the client's editor displays them.
 */
public interface IColumnCounter
{
   /**
    * @return the 0-based column of the character at offset (the number of columns before it),
    *     tabs counting to the next multiple of tabWidth
    */
   public int columnFromOffset(int offset, int tabWidth);

   /**
    * @return the text being formatted
    */
   public ITextBuffer getTextBuffer();

   /**
    * @param tabUse tab width to fill with tabs, or 0 for spaces only
    * @return the whitespace that indents a line by targetColumns columns
    */
   public String indentString(int targetColumns, int tabUse);

   /**
    * @param tabUse tab width to fill with tabs, or 0 for spaces only
    * @return the whitespace that moves from currentColumn to targetColumns
    */
   public String indentString(int targetColumns, int tabUse, int currentColumn);

   /**
    * @return true when only whitespace precedes offset on its line
    */
   public boolean offsetBeginsOwnLine(int offset);
}
