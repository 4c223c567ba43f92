/*
 * Lexed token giving its int type, start and end offsets, size and lexeme text.
 */
package com.bea.compiler;

public interface IToken
{
   public int getType();
   public int getStartingOffset();
   public int getEndingOffset();
   public int getSize();
   public String getLexeme();
   public boolean isNestedLanguageMarker();
}
