package com.bea.languages;

import com.bea.compiler.ITextBuffer;

public interface ITransducer
{
  /**
   * A mutable span of size characters at startingOffset, together with its value.
   */
  public static class Entity 
  {
    public int startingOffset;
    public int size;
    public String value;
  }
  
  /* Returns the next entity in the source buffer,
   * or null if there are no more entities to transduce.
   */
  Entity findNextEntity(ITextBuffer srcBuffer, int lineStartingOffsetHint);
}
