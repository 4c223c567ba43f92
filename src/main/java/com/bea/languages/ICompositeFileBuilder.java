package com.bea.languages;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ITokenStream;
import com.bea.languages.java.IMirrorLocator;
import com.bea.wlw.filesystem.IFile;

/**
 * A file builder which can aggregate subregions from other sources.
 */

public interface ICompositeFileBuilder
{
  void setEncoding(String encoding);
  
  void appendRegion(ITokenStream tkStream, IIncludeInfo alnRegion);
  
  void appendRegion(IIncludeInfo alnRegionA);

  /**
   * @param startOffset the offset of the first character 
   * @param endExclusiveOffset the offset of the character after the last character in the region (possibly the end of the file)
   */
  void appendString(String s,int startOffset, int endExclusiveOffset, IIncludeInfo alnRegion);
  
  /**
   * Maps file coordinates to source file coordinates and back.
   */
  interface IMappedSourceFile 
  {
    /**
     * Maps a range in the same direction as mapOffset; inverseMapRange goes the other way.
     */
    Range mapRange(Range r);
    
    int mapOffset (int offset);
    
    int inverseMapOffset (int offset);
    
    Range inverseMapRange(Range r);
    
    DiagnosticList harvestDiagnostics(boolean clientIsProxy, DiagnosticList.Filter filter);
    
    IFile getIFile();
    
    String getName();
    
    ICheckResult getCheckResult();
    
    IMirrorLocator getLocator();
  }

  /**
   * Ends building and returns the mapping between the composed file and its sources.
   */
  IMappedSourceFile close();

  /**
   * A half-open span. The assert requires 0 <= start <= end, so an empty range (start == end) is
   * allowed. It is checked only when assertions are enabled.
   */
  public static final class Range
  {
    public Range(int startA, int endA) { assert startA >= 0 && startA <= endA : "invalid range: start=" + startA + " end=" + endA; _start = startA; _end = endA; }
    
    public final int _start;
    public final int _end;
  }
}
