/*
 * Pairs the valid breakpoint line numbers with the range they were computed for, plus a definite
 * flag; the array is stored and returned as given.
 */
package com.bea.languages;

import com.bea.compiler.client.StructureHelper;

public class DebuggerLineInfo
{
  public DebuggerLineInfo(int[] lineNumbers, StructureHelper.Range computedRange, boolean definite)
  {
    _lineNumbers = lineNumbers;
    _computedRange = computedRange;
    _definite = definite;
  }
  
  /*
   * Valid breakpoint line numbers for the computed range.
   */
  public int[] getLineNumbers() { return _lineNumbers; }
  
  public StructureHelper.Range getComputedRange() { return _computedRange; }
  
  private final StructureHelper.Range _computedRange;
  private final int[]                 _lineNumbers;
  private final boolean               _definite;
}
