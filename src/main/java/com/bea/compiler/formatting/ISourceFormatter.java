package com.bea.compiler.formatting;

/**
 * The changes a reformat computes: formatters record indents, spaces and replacements, and the
 * client reads back the changes (size, getChange) and applies them in index order, calling
 * reflectChange after each so later changes shift by its net length. An aborted formatter
 * reports no changes.
 */
public interface ISourceFormatter
{
   /**
    * Sets the whitespace starting at firstSpaceOffset (numPreviousSpaces characters) to
    * newNumSpaces spaces.
    */
   public void setSpaces(int firstSpaceOffset, int numPreviousSpaces, int newNumSpaces);

   /**
    * Indents following lines by modifier columns relative to the column of basisOffset.
    */
   public void pushIndent(int basisOffset, int modifier);

   /**
    * Indents following lines by modifier columns relative to the current indent.
    */
   public void pushIndent(int modifier);

   /**
    * Like pushIndent(basis, modifier), with altBasis and altModifier as the backup basis.
    */
   public void pushOwnLineIndent(int basis, int modifier, int altBasis, int altModifier);

   /**
    * @param integralColumns offset of text indented on the same line as the basis, or -1
    */
   public void pushOwnLineIndent(int basis, int modifier, int altBasis, int altModifier,
                                 int integralColumns);

   /**
    * @return the innermost pushed indent
    */
   public RelativeIndent peekIndent();

   public void popIndent();

   /**
    * Indents the text at firstNonWhitespaceOffset by the current indent, replacing the
    * columnsInRange whitespace characters before it by one line break and the indent.
    */
   public void useIndent(int firstNonWhitespaceOffset, int columnsInRange);

   /**
    * As useIndent(int, int), with blankLines line breaks before the text.
    */
   public void useIndent(int firstNonWhitespaceOffset, int numPreviousSpaces, int blankLines);

   /**
    * Replaces numCharsToRemove characters at firstCharOffset by textToInsert.
    */
   public void replaceText(int firstCharOffset, int numCharsToRemove, String textToInsert);

   /**
    * @param useTabsWhenCreatingIndent whether indents are made of tabs (plus spaces)
    */
   public void setTabWidth(int tabWidth, boolean useTabsWhenCreatingIndent);

   /**
    * @return the number of changes, 0 when aborted
    */
   public int size();

   /**
    * @return the index of the first change that can influence firstSourceOffset
    */
   public int findFirstChange(int firstSourceOffset);

   /**
    * @return the change at index, null when aborted
    */
   public Change getChange(int index);

   /**
    * Tells that the change at changeIndex was applied to the text, so the later changes move.
    */
   public void reflectChange(int changeIndex);

   /**
    * Gives up: no change should be applied.
    *
    * @param error the explanation, or null
    */
   public void abort(String error);

   public boolean isAborted();

   /**
    * @return the text passed to abort
    */
   public String getErrorMessage();

   /**
    * One edit: remove getRemovalLength() characters at getOffset() and insert getInsertionText().
    */
   public interface Change
   {
      /**
       * @return the offset in the text before any change was applied
       */
      public int getOriginalOffset();

      /**
       * @return the offset after the changes before it were reflected
       */
      public int getOffset();

      public int getRemovalLength();

      public String getInsertionText();

      /**
       * @return true when the change touches whitespace only
       */
      public boolean isWhitespace();
   }

   /**
    * A change of whitespace only.
    */
   public interface WhitespaceChange extends Change
   {
      /**
       * Leaves out the indent at the end of the inserted whitespace.
       */
      public void leaveOffFinalIndent();
   }

   /**
    * An indent: modifier columns relative to the column of the basis offset.
    */
   public interface RelativeIndent
   {
      public int getBasisOffset();

      public int getModifier();
   }
}
