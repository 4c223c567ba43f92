package com.bea.compiler;

import java.util.List;

public interface ITokenStream
{
   /**
    * Adds language-nesting awareness: the current depth and the language at any depth.
    */
   public static interface Iterator extends java.util.Iterator
   {
      public ILanguage getLanguageAtDepth(int depth);
      public int getCurrentDepth();
      public ILanguage getCurrentLanguage();
   }

   public ILanguage getLanguage();
   public int getTokenCount();
   public int getSize();
   /**
    * ret_prev_on_null returns the preceding token when no token covers offset.
    */
   public IToken getTokenAtOffset(int offset, boolean ret_prev_on_null);
   public String getText(IToken token);
   public ITextBuffer getTextBuffer();
   public ILineInfo getRelativeLineInfo();
   public ILineInfo getAbsoluteLineInfo();
   public Iterator getIterator(int startOffset, boolean ascending);
   public List /*ILanguage*/getLanguagesAtOffset(int offset);
   public ILanguage getNestedLanguage(IToken token);
   public DiagnosticList getDiagnosticList();
   /**
    * Fills the parallel arrays starts, lexemes and types with at most maxNum entries from offset,
    * so each array needs maxNum slots.
    */
   public int getTokenInfo(int offset, int[] starts, String[] lexemes, String[] types, int maxNum);
   
   /**
    * Not to be called externally.
    */
   void append( int start, int end, String id );
   IToken appendAndGet( int start, int end, String id ); //slower, but needed for nested language testing

   /**
    * Not to be called externally.
    */
   void replace( IToken currentToken, int start, int end, String id, ITokenStream newTokens );

   /**
    * Not to be called externally.  Used for trimming the body out to just the syntax tree node.
    */
   void delete( int start, int end );
   /**
    * Same arguments as replace, but positioned ahead of the token before.
    */
   void insertBefore( IToken before, int start, int end, String id, ITokenStream newTokens );

   /**
    * Not to be called externally.
    */
   public void setReadOnly();
   
   public void addDiagnostic( String ruleName, Object... objs );
   
   public int getStartingOffset();
   
   public ITokenStream getNestedLanguageTokens( IToken token );
}
