/*
 * Represents a Java source file generated from an author file, and translates offsets, ranges and
 * diagnostics between the generated Java text and the author file or the files it includes. The
 * text lives in a MappedTextBuffer that keeps its MappedRange pairs sorted twice: by generated
 * ending offset and by author ending offset. findFileRange and findSourceRange binary-search these
 * orders in either direction. Each mapping method fetches the ranges from the locator's
 * token-stream buffer, which must be a MappedTextBuffer. For code generation, codeGenCallback
 * builds an SMAPStructure from the ranges inside one type, compacts it and attaches it to the
 * class as a SourceDebugExtension attribute.
 */
package javelin.java;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ILocator;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.ITokenStream;
import com.bea.languages.ICompositeFileBuilder;
import com.bea.languages.IIncludeInfo;
import com.bea.wlw.filesystem.IFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javelin.CPL;
import javelin.ProxySourceFile;
import javelin.SourceFile;
import javelin.java.codegen.BeAst;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.ITypeInfo;
import javelin.text.LineInfo;
import javelin.text.StringTextBuffer;

public class MappedJavaSourceFile extends JavaSourceFile
{
  /**
   * Line terminator ending every line written into the SMAP text, taken from the running platform.
   */
  public final static String LINE_SEP = System.getProperty("line.separator");

  /**
   * Stratum name written twice in the SMAP header: as the default stratum and after *S.
   */
  private final String _stratum;
  /**
   * Relative path used when the author file has no source root; the SMAP writer checks for this
   * exact object at index 0.
   */
  private final static String UNKNOWN = "";
  private final String _encoding;

  /**
   * Wraps the generated text in a MappedTextBuffer built from the ranges and the author line info,
   * which the mapping methods later fetch back through the locator's token stream. The list is
   * turned into arrays, but its MappedRange objects are shared and may have their includes
   * replaced.
   */
  public MappedJavaSourceFile(CPL cpl, IFile ifile,
                              String initialContent,
                              SourceFile author,
                              boolean disableProperPackageDependencies,
                              String stratum,
                              List<MappedRange> mappedRanges,
                              ILineInfo authorFileLineInfo,
                              String encoding)
  {
    super(cpl, ifile,
          new MappedTextBuffer(initialContent, mappedRanges, authorFileLineInfo),
          author, disableProperPackageDependencies, null);

    _stratum = stratum;
    _encoding = encoding;
  }

  public void setInMemoryCruft(String initialContent)
  {
    // A mapped file cannot take bare text, because every lookup needs ranges and author line info;
    // callers must use the three-argument overload.
    throw new IllegalStateException("Should never call setInMemoryCruft(String) on MappedJavaSourceFile");
  }

  public void setInMemoryCruft(String initialContent, List<MappedRange> mappedRanges, ILineInfo authorFileLineInfo)
  {
    // Replacing the buffer under the file lock orders the swap with other code that holds the same
    // lock.
    synchronized (getLock())
    {
      _inMemoryCruft =
      new MappedTextBuffer(initialContent, mappedRanges, authorFileLineInfo);
    }
  }

  public void doTheAlexHack(ITokenStream ts)
  {
    //Don't modify tokenstream for mapped files
    throw new UnsupportedOperationException();
  }
  
  /** For Mapped java file, we get the offset in the gensrc file using the
   *  mapped token stream of the asObject. We find the corresponding gensrc offset.
   *  we return -1 if the mapping is not possible.
   *
   */
  public int mapOffset(ILocator locator, int originalOffset)
  {
    // A null result means the offset falls in a gap between author spans or after the last one.
    MappedRange mrange = findSourceRange(locator, originalOffset);
    if (mrange != null && mrange._linedup)
    {
      // Only lined-up ranges translate, by keeping the distance from the range start: author start
      // 100, generated start 40 and offset 107 give 47.
      int offset =originalOffset -  mrange.getAuthorFileStartingOffset() ;
      return mrange.getFileStartingOffset() + offset;
    }
    return -1;
  }

  /** For Mapped java file, we get the range in the gensrc file using the
   *  mapped token stream of the asObject. We find the corresponding gensrc range.
   *  we return null if the mapping is not possible.
   *
   */
  public ICompositeFileBuilder.Range mapRange(ILocator locator,
                                              ICompositeFileBuilder.Range originalRange)
  {
    //return range in the generated src file.

    MappedRange startRange =
    findSourceRange(locator, originalRange._start);
    // Each end is looked up on its own. When only one end maps, that range's whole generated span
    // is returned.
    MappedRange endRange = findSourceRange(locator, originalRange._end);

    if (startRange == null && endRange == null)
    {
      return null;
    }
    if (endRange == null)
    {
      return new ICompositeFileBuilder.Range(startRange.getFileStartingOffset(),
                                             startRange.getFileEndingOffset());
    }
    if (startRange == null)
    {
      return new ICompositeFileBuilder.Range(endRange.getFileStartingOffset(),
                                             endRange.getFileEndingOffset());
    }

    // When both ends map, the result is the union of the two generated spans: start range 40..60
    // and end range 80..95 give 40..95.
    int start =
    Math.min(startRange.getFileStartingOffset(), endRange.getFileStartingOffset());
    int end =
    Math.max(startRange.getFileEndingOffset(), endRange.getFileEndingOffset());
    return new ICompositeFileBuilder.Range(start, end);
  }
  
  /**
   * Collects the diagnostics of the given locator and maps them back onto the
   * author file (or the include they came from).
   * @param filter  
   * @return DiaagnosticList filtered list of diagnostics on this file as compiled 
   *         from a mapped java file.
   */
  public DiagnosticList harvestDiagnostics(boolean aggregateUpstream, 
                                           DiagnosticList.Filter filter,
                                           ILocator locator)
  {
    // The author line info kept in the buffer becomes the line table of the new list, so its
    // offsets are read against the author file.
    ITextBuffer buffer = locator.getAst().getTokenStream().getTextBuffer();
    assert (buffer instanceof MappedTextBuffer) : "invalid text buffer type "+buffer.getClass().getName()+" requires a MappedTextBuffer";    
    ILineInfo authorFileLineInfo = ((MappedTextBuffer)buffer).getAuthorLineInfo();

    List<Diagnostic> diagList = locator.getDiagnosticList(aggregateUpstream).get(true, filter);
    DiagnosticList harvestedDiagList = new DiagnosticList(getLanguage(), authorFileLineInfo);

    for (int i = 0, size = diagList.size(); i < size; i++)
    {
      Diagnostic diag = diagList.get(i);
      ICompositeFileBuilder.Range range = new ICompositeFileBuilder.Range(diag.getStartingOffset(), diag.getEndingOffset());
      // Approximation is on here, so a diagnostic past the last range falls back to the last range
      // instead of finding nothing.
      MappedRange authorFileRange = getSourceMappedRange(locator,range, true );
      if (authorFileRange._include!=null)
      {
        // The author's language supplies the localized text when there is an author; otherwise
        // this file's own language does.
        ILanguage lang = (_author!=null)?_author.getLanguage(): getLanguage();
        int line = authorFileRange._include.getLineInfo().getLine(authorFileRange.getSourceStartingOffset());
        String message = lang.getDiagnosticResources()
        .localize(authorFileRange._include.getDiagnosticMsgID(),
                  authorFileRange._include.getFile().getName(),
                  line+1,
                  diag.getMessage());

        harvestedDiagList.add(authorFileRange.getAuthorFileStartingOffset(),
                              authorFileRange.getAuthorFileEndingOffset(), message, diag.getSeverity() );
      }
      else
        harvestedDiagList.add(authorFileRange.getAuthorFileStartingOffset(),
                              authorFileRange.getAuthorFileEndingOffset(), diag.getMessage(),
                              diag.getSeverity());

    }
    return harvestedDiagList;
  }
  
  //-------------------------------------------------------------------------
  public static class MappedRange
  {
    /**
     * Offsets into the generated Java text.
     */
    private final int _fileStartingOffset ;
    private final int _fileEndingOffset ;
    /**
     * Offsets into the author file, or into the include's own file when _include is set.
     */
    private final int _srcStartingOffset ;
    private final int _srcEndingOffset ;
    private final boolean _linedup;
    /**
     * Not final because MappedTextBuffer.lighten replaces it with a lightweight version after
     * construction.
     */
    private IIncludeInfo _include;

    public MappedRange(int srcStartingOffset, int srcEndingOffset,
                       int fileStartingOffset, int fileEndingOffset,
                       IIncludeInfo include, boolean linedup)
    {
      _fileStartingOffset = fileStartingOffset ;
      _fileEndingOffset = fileEndingOffset ;

      _srcStartingOffset = srcStartingOffset ;
      _srcEndingOffset = srcEndingOffset ;

      _linedup = linedup;

      _include = include;

      // reject negative or inverted ranges
      if ((_fileStartingOffset < 0) || (_fileStartingOffset > _fileEndingOffset))
      {
        throw new IllegalArgumentException("invalid file offset. start = "+_fileStartingOffset+" end = "+_fileEndingOffset);
      }
      if ((_srcStartingOffset < 0) || (_srcStartingOffset > _srcEndingOffset))
      {
        throw new IllegalArgumentException("invalid source offset. start = "+_srcStartingOffset+" end = "+_srcEndingOffset);
      }
    }

    int getFileStartingOffset() { return _fileStartingOffset; }
    int getFileEndingOffset() { return _fileEndingOffset; }
    int getSourceStartingOffset() { return _srcStartingOffset; }
    int getSourceEndingOffset() { return _srcEndingOffset; }

    /**
     * For an included span, walks up the parent chain to the outermost include and returns where
     * that include sits in the author file. Every position inside nested includes therefore maps
     * to the same author offset; without an include it is the plain source start.
     */
    public int getAuthorFileStartingOffset()
    {
      if (_include == null)
      {
        return _srcStartingOffset ;
      }
      IIncludeInfo include = _include;
      while(include.getParentInclude()!=null)
      {
        include = include.getParentInclude();
      }
      return include.getIncludeStartingOffset();
   }

    /**
     * Same walk as the starting variant, returning the outermost include's ending offset.
     */
    int getAuthorFileEndingOffset()
    {
    if (_include == null)
    {
      return _srcEndingOffset;
    }
    IIncludeInfo include = _include;
    while(include.getParentInclude()!=null)
    {
      include = include.getParentInclude();
    }
   return include.getIncludeEndingOffset();
    }

    /**
     * Debug text; line numbers are the raw getLine values, without the +1 that the SMAP and
     * diagnostic code add.
     */
    public String toString(ILineInfo fileLineInfo, ILineInfo authorLineInfo)
    {
      StringBuilder builder = new StringBuilder();
      builder.append(" File start line =");
      builder.append(fileLineInfo.getLine(_fileStartingOffset));
      builder.append(" File end line =");
      builder.append(fileLineInfo.getLine(_fileEndingOffset));

      builder.append("\n Include: ");
      builder.append(_include);

      ILineInfo authorFileLineInfo = (_include==null)?authorLineInfo:_include.getLineInfo();
      builder.append(" Src start line =");
      builder.append(authorFileLineInfo.getLine(getAuthorFileStartingOffset()));
      builder.append(" offset ="  + getAuthorFileStartingOffset());
      builder.append(" Src end line =");
      builder.append(authorFileLineInfo.getLine(getAuthorFileEndingOffset()));
      builder.append(" offset ="  + getAuthorFileEndingOffset());

      builder.append(" linedup =");
      builder.append(_linedup);

      return builder.toString();
    }
  }

  /**
   * Orders ranges by author ending offset, so Arrays.binarySearch with an Integer key lands on the
   * first range whose author span ends at or after the key. An Integer is read as its own value,
   * which lets one comparator compare the key with array elements.
   */
  private static final Comparator SRC_OFFSET_COMPARATOR = new Comparator() {
      int getIntValue(Object o)
      {
        if (o instanceof Integer)
          return ((Integer)o).intValue();
        else if (o instanceof MappedRange)
          return ((MappedRange)o).getAuthorFileEndingOffset();
        else
          return -1; // TODO is -1 truly the appropriate value to compare with?
      }

      public int compare(Object o1, Object o2)
      {
        return getIntValue(o1) - getIntValue(o2);
      }
    };

  /**
   * Same scheme keyed on the generated ending offset; it is used by findFileRange and fixes the
   * order in which SMAP sections are built.
   */
  private static final Comparator FILE_OFFSET_COMPARATOR = new Comparator() {
      int getIntValue(Object o)
      {
        if (o instanceof Integer)
          return ((Integer)o).intValue();
        else if (o instanceof MappedRange)
          return ((MappedRange)o).getFileEndingOffset();
        else
          return -1; // TODO is -1 truly the appropriate value to compare with?
      }

      public int compare(Object o1, Object o2)
      {
        return getIntValue(o1)- getIntValue(o2);
      }
    };

  /**
   * Builds an SMAP for the class generated from type. It returns early unless the debug-emit
   * option has the bit with value 2 set, the locator has a class for the type and the type has an
   * AST node. The node's offsets bound which ranges go into the map.
   */
  public void codeGenCallback(BeAst.Class clazz, IClass type, IJavaLocator locator)
  {
    int options = getCPL().getApplication().getJavelin().getJavaLanguage().getEmitDebug();
    // only emit an SMAP when line debug info is requested
    if ((options & 2) == 0)
    {
      return;
    }
    if (locator.getClass(type)==null)
    {
       // no class was generated for this type
       return;
    }
    IAstNode astNode = locator.getAstNode((ITypeInfo)type);
    if (astNode == null)
    {
      return;
    }
    int start = astNode.getStartingOffset();
    int end = astNode.getEndingOffset();

    SMAPStructure smap = buildSMAP(locator, start, end);
    if (!smap.isEmpty())
    {
      // An empty map adds no attribute, so a class with no usable ranges in its span carries no
      // SourceDebugExtension.
      clazz.attributes.add(new BeAst.SourceDebugExtension(clazz, smap.write()));
    }
   }

  private SMAPStructure buildSMAP(ILocator locator, int start, int end)
  {
    // build must run before compact, since compact only merges sections that build has already
    // produced.
    SMAPStructure smap = new SMAPStructure(locator);
    smap.build(start, end);
    smap.compact();
    return smap;
  }

  //----------------------------------------------------------------------------------
  // Inner Classes
  private class SMAPStructure
  {
    /**
     * Relative paths of the input files in the order first seen; a path's position plus one is its
     * file id in the *F and *L sections.
     */
    private final List<String> _inputFilesRelPaths = new ArrayList<String>(4);
    /**
     * Line sections in the order build added them; compact replaces this list with the merged one.
     */
    private List<LineSection> _lineSecs = new ArrayList<LineSection>();
    /**
     * Last section added, used only to drop an exact repeat.
     */
    private LineSection _prevLineSec = null;

    private final MappedTextBuffer _mBuffer ;
    /**
     * Line table of the generated Java text, turning file offsets into output lines.
     */
    private final ILineInfo _mLineInfo ;

    private SMAPStructure(ILocator javaLocator)
    {
      ITextBuffer buffer = javaLocator.getAst().getTokenStream().getTextBuffer();
      assert (buffer instanceof MappedTextBuffer) : "invalid text buffer type "+buffer.getClass().getName()+" requires a MappedTextBuffer";    
      _mBuffer = (MappedTextBuffer)buffer;

      _mLineInfo = javaLocator.getAst().getTokenStream().getAbsoluteLineInfo();

      // Registering the author path first gives it id 1, which add(MappedRange) hard-codes for
      // ranges without an include.
      getSrcFileIndex(getAuthorFileRelativePath());//put the main src first.
    }

    private boolean isEmpty()
    {
      return _lineSecs.isEmpty();
    }

    private void add(MappedRange range)
    {
      ILineInfo inputFileLineInfo;
      int inputFileIndex;
      if (range._include==null)
      {
        inputFileLineInfo = _mBuffer.getAuthorLineInfo();
        inputFileIndex = 1;
      }
      else
      {
        inputFileLineInfo = range._include.getLineInfo();
        inputFileIndex = getSrcFileIndex(range._include.getRelativePath());
      }

      int inputStartLine = inputFileLineInfo.getLine(range.getSourceStartingOffset())+1;
      int mappedStartLine = _mLineInfo.getLine(range.getFileStartingOffset())+1;
      int mappedSpan, occurrence;
      if (range._linedup)
      {
        mappedSpan = 1;// only one line
        // Reading the line at end-1 keeps a range that stops right after a line break from
        // counting the next line.
        int lastline = inputFileLineInfo.getLine(range.getSourceEndingOffset()-1)+1;// last line is tricky
        occurrence = lastline-inputStartLine+1;
      }
      else
      {
        // Same end-1 rule on the output side; both lines are 1-based, hence the +1 before
        // subtracting.
        mappedSpan = _mLineInfo.getLine(range.getFileEndingOffset()-1)+1-mappedStartLine+1;
        occurrence = 1;
      }
      add(inputFileIndex, inputStartLine, occurrence, mappedStartLine, mappedSpan);
    }

    private void add(int inputFileIndex,
                     int inputStartLine,
                     int occurrence,
                     int mappedStartLine,
                     int mappedSpan)
    {
      // Only an exact repeat of the previous section is dropped; repeats further back are kept.
      if (equalsToPrevious(inputFileIndex, inputStartLine,occurrence, mappedStartLine, mappedSpan))
      {
        return;
      }
      LineSection lineSec = new LineSection(inputFileIndex, inputStartLine,occurrence, mappedStartLine, mappedSpan);
      _prevLineSec = lineSec;
      _lineSecs.add(lineSec);
    }

    /**
     * Backslashes become forward slashes before lookup, so one path spelled either way gets one
     * id. After the author path takes 1, a\b.inc is stored as a/b.inc and gets 2, and a later
     * a/b.inc returns 2 again.
     */
    private int getSrcFileIndex(String relPath)
    {
      relPath = relPath.replace('\\', '/');
      int index = _inputFilesRelPaths.indexOf(relPath);
      if (index == -1)
      {
        index = _inputFilesRelPaths.size();
        _inputFilesRelPaths.add(relPath);
      }
      return index+1;// index starts at 1 not 0
    }

    private boolean equalsToPrevious(int inputFileIndex,
                                     int inputStartLine,
                                     int occurence,
                                     int mappedStartLine,
                                     int mappedSpan)
    {
      if (_prevLineSec==null) return false;

      if ((_prevLineSec._inputFileIndex ==inputFileIndex )&&
          (_prevLineSec._inputStartLine==inputStartLine) &&
          (_prevLineSec._occurrence==occurence) &&
          (_prevLineSec._mappedStartLine==mappedStartLine) &&
          (_prevLineSec._mappedSpan==mappedSpan))
      {
        return true;
      }
      return false;
    }

    /**
     * Walks the ranges in generated-ending-offset order. It keeps only those lying wholly inside
     * start..end, the type's AST span, whose source offsets are not negative.
     */
    private void build(int start, int end)
    {
      MappedRange[] fileRanges = _mBuffer.getSortedFileRanges();
      for (int i = 0; i < fileRanges.length; i++)
      {
         MappedRange mrange = fileRanges[i];
        if ((mrange.getFileStartingOffset() < start) ||
            (mrange.getFileEndingOffset() > end)||
            (mrange.getSourceStartingOffset() < 0) ||
            (mrange.getSourceEndingOffset() < 0))
        {
          continue;
        }
        add(fileRanges[i]);
      }
    }

    /**
     * Merges neighbouring sections that map the same single input line when their output lines
     * follow on: 7#1:10,2 then 7#1:12 become 7#1:10,3. Sections whose repeat count is above 1 are
     * never merged. The merge widens prev in place, changing an object also held by the old list.
     */
    private void compact()
    {
      List<LineSection> newSections = new ArrayList<LineSection>();
      LineSection compact = null;
      LineSection prev = null;
      for (int i = 0, size = _lineSecs.size(); i < size; i++)
      {
        if (prev == null)
        {
          prev = _lineSecs.get(i);
        }
        else
        {
          LineSection cur = _lineSecs.get(i);
          if ((prev._inputFileIndex == cur._inputFileIndex)
            && (prev._inputStartLine == cur._inputStartLine)
            && (prev._occurrence==1)&&
            (cur._occurrence==1) &&
            (prev._mappedStartLine+prev._mappedSpan == cur._mappedStartLine))
          {
            prev._mappedSpan = prev._mappedSpan+cur._mappedSpan;
          }
          else
          {
            newSections.add(prev);
            prev = cur;
          }
        }
      }
      // Flushes the last pending section; with no sections the new list stays empty.
      if (prev != null)
        newSections.add(prev);
      _lineSecs = newSections;
    }

    public String toString()
    {
      StringBuilder buffer = new StringBuilder(256);
      toString(buffer);
      return buffer.toString();
    }

    /**
     * Produces the same text as toString; this is the string codeGenCallback stores in the class.
     */
    private String write()
    {
      StringBuilder buffer = new StringBuilder(256);
      toString(buffer);
      return buffer.toString();
    }

    /**
     * Writes the SMAP marker, the generated file's name, the stratum as default, a *S section for
     * it, the *F file list, the *L line sections and the *E end marker, each line ended by
     * LINE_SEP.
     */
    private void toString(StringBuilder buffer)
    {
      buffer.append("SMAP");
      buffer.append(LINE_SEP);
      buffer.append(getIFile().getName());
      buffer.append(LINE_SEP);
      buffer.append(_stratum);
      buffer.append(LINE_SEP);
      buffer.append("*S "); buffer.append(_stratum);
      buffer.append(LINE_SEP);
      buffer.append("*F");
      buffer.append(LINE_SEP);

      for(int i = 0, size = _inputFilesRelPaths.size(); i < size; i++)
      {
        String path = _inputFilesRelPaths.get(i);
        // The reference comparison with UNKNOWN holds because getAuthorFileRelativePath returns
        // that constant and String.replace returns the same object when there is no backslash. In
        // that case only the author file's name is written, with no path line; every other entry
        // uses the + form with the file name, then its relative path.
        if ((i==0)&&(path==UNKNOWN))
        {
          buffer.append(i+1);
          buffer.append(' ');
          buffer.append(_author.getIFile().getName());
        }
        else
        {
          assert path.length()>0;
          buffer.append("+ ");
          buffer.append(i+1);
          buffer.append(' ');
          buffer.append(getFilename(path));

          buffer.append(LINE_SEP);
          buffer.append(path);
        }
        buffer.append(LINE_SEP);
      }

      buffer.append("*L");
      buffer.append(LINE_SEP);
      for(int i = 0, size1 = _lineSecs.size(); i < size1; i++)
      {
        final LineSection lineSec = _lineSecs.get(i);
        lineSec.toString(buffer);
      }
      buffer.append("*E");
      buffer.append(LINE_SEP);
    }

    /**
     * Last segment after '/', or the whole path when there is none; getSrcFileIndex has already
     * turned backslashes into slashes.
     */
    private String getFilename(String path)
    {
      int index = path.lastIndexOf('/');
      if (index == -1) return path;
      return path.substring(index+1);
    }

    private class LineSection
    {
      /**
       * One *L line: input start line in file _inputFileIndex, repeated _occurrence times, mapped
       * to output lines from _mappedStartLine.
       */
      final int _inputFileIndex ;
      final int _inputStartLine ;
      final int _mappedStartLine ;
      /**
       * Not final because compact widens it when it merges a following section.
       */
      int _mappedSpan ;
      final int _occurrence ;

      private LineSection(int inputFileIndex,
                          int inputStartLine,
                          int occurrence,
                          int mappedStartLine,
                          int mappedSpan)
      {
        _inputFileIndex = inputFileIndex;
        _inputStartLine = inputStartLine;
        _mappedStartLine = mappedStartLine;
        _mappedSpan = mappedSpan;
        _occurrence = occurrence;
      }

      public String toString()
      {
        StringBuilder buffer = new StringBuilder();
        toString(buffer);
        return buffer.toString();
      }

      /**
       * Writes inputStart#fileId, then ,count only when above 1, then :outputStart, then ,span
       * only when above 1, e.g. 4#2,3:17.
       */
      private void toString(StringBuilder buffer)
      {
        buffer.append(_inputStartLine);
        buffer.append('#');
        buffer.append(_inputFileIndex);
        if (_occurrence >1)
        {
          buffer.append(',');
          buffer.append(_occurrence);
        }
        buffer.append(':');
        buffer.append(_mappedStartLine);
        if (_mappedSpan > 1) {
          buffer.append(',');
          buffer.append(_mappedSpan);
        }
        buffer.append(LINE_SEP);
      }
    }
  }

  //----------------------------------------------------------------------------------
  public static class MappedTextBuffer extends StringTextBuffer implements ITextBuffer
  {
    /**
     * Same MappedRange objects as _sortedSrcRanges, sorted by generated ending offset.
     */
    final MappedRange[] _sortedFileRanges ;
    /**
     * Sorted by author ending offset, for findSourceRange.
     */
    final MappedRange[] _sortedSrcRanges ;
    final ILineInfo _authorFileLineInfo;

    public MappedTextBuffer(String s, List<MappedRange> mappedRanges,
                            ILineInfo authorFileLineInfo)
    {
      super(s);

      // toArray gives each order its own array, so sorting one does not reorder the other or the
      // caller's list; both still hold the caller's range objects.
      _sortedFileRanges =  (MappedRange []) mappedRanges.toArray(new MappedRange[mappedRanges.size()]);
      Arrays.sort(_sortedFileRanges, FILE_OFFSET_COMPARATOR);

      _sortedSrcRanges =  (MappedRange []) mappedRanges.toArray(new MappedRange[mappedRanges.size()]);
      Arrays.sort(_sortedSrcRanges, SRC_OFFSET_COMPARATOR);

      assert authorFileLineInfo != null;
      // The same cache map is passed to the author line info conversion and to every include
      // conversion in lighten.
      HashMap cache = new HashMap();
      _authorFileLineInfo = LineInfo.getLightWeightVersion(authorFileLineInfo, cache);
      lighten(cache);
    }

    /**
     * Replaces each range's include with its lightweight version. Because both arrays hold the
     * same objects, the second loop meets includes the first loop has already replaced.
     */
    private void lighten(HashMap cache)
    {
      for(int i=0;i<_sortedFileRanges.length;i++)
        if (_sortedFileRanges[i]._include != null)
          _sortedFileRanges[i]._include = ProxySourceFile.IncludeInfo.getLightWeightVersion(_sortedFileRanges[i]._include, cache);
      for(int i=0;i<_sortedSrcRanges.length;i++)
        if (_sortedSrcRanges[i]._include != null)
          _sortedSrcRanges[i]._include = ProxySourceFile.IncludeInfo.getLightWeightVersion(_sortedSrcRanges[i]._include, cache);
    }

    /**
     * Returns the internal array itself; reordering it would break the binary searches that rely
     * on its sort.
     */
    public MappedRange[] getSortedFileRanges ()
    {
       return _sortedFileRanges;
    }

    public MappedRange[] getSortedSourceRanges ()
    {
       return _sortedSrcRanges;
    }

    public ILineInfo getAuthorLineInfo()
    {
      return _authorFileLineInfo;
    }

    /**
     * Refused, since the stored ranges are tied to offsets in this exact text.
     */
    public ITextBuffer createTextBuffer(int startingOffset, int deletionSize,
                                        String text)
    {
      throw new UnsupportedOperationException();
    }

    public ITextBuffer createSlicedBuffer(int absStartingOffset, int size)
    {
      throw new UnsupportedOperationException();
    }
  }

  //----------------------------------------------------------------------------------
  private int tightenAuthorStartRange(MappedRange mrange, int generatedOffset)
  {
    // When the range is lined up and holds the generated offset, shifts by the distance from the
    // generated start: generated 40..60, author start 100 and offset 47 give 107. Otherwise it
    // falls back to the range's author start.
    if(mrange._linedup&&(mrange.getFileStartingOffset()<=generatedOffset)&&
       (mrange.getFileEndingOffset()>=generatedOffset))
    {
      int offset =generatedOffset  -  mrange.getFileStartingOffset() ;
      int result = mrange.getAuthorFileStartingOffset() + offset;
      assert result > 0;
      return result;
    }
    return mrange.getAuthorFileStartingOffset();
  }

  private int tightenAuthorEndRange(MappedRange mrange, int generatedOffset)
  {
   // Also measured from the range starts, since a lined-up range has the same shift at every
   // offset; the fallback is the author end.
   if(mrange._linedup&&(mrange.getFileStartingOffset()<=generatedOffset)&&
       (mrange.getFileEndingOffset()>=generatedOffset))
   {
      int offset =generatedOffset  -  mrange.getFileStartingOffset() ;
      int result =  mrange.getAuthorFileStartingOffset() + offset;
      assert result > 0;
      return result;
   }
   return mrange.getAuthorFileEndingOffset();
  }

  //----------------------------------------------------------------------------------
  private int tightenSourceStartRange(MappedRange mrange, int generatedOffset)
  {
    // Like the author variant but in the include's own offsets, which getSourceMappedRange uses
    // for ranges that come from an include.
    if(mrange._linedup&&(mrange.getFileStartingOffset()<=generatedOffset)&&
    (mrange.getFileEndingOffset()>=generatedOffset))
    {
    int offset =generatedOffset  -  mrange.getFileStartingOffset() ;
    int result = mrange.getSourceStartingOffset() + offset;
      assert result > 0;
      return result;
    }
    return mrange.getSourceStartingOffset();
  }

  private int tightenSourceEndRange(MappedRange mrange, int generatedOffset)
  {
    // Falls back to the source end when the range is not lined up or does not hold the offset.
    if(mrange._linedup&&(mrange.getFileStartingOffset()<=generatedOffset)&&
    (mrange.getFileEndingOffset()>=generatedOffset))
    {
    int offset =generatedOffset  -  mrange.getFileStartingOffset() ;
    int result = mrange.getSourceStartingOffset() +offset ;
      assert result > 0;
      return result;
    }
     return mrange.getSourceEndingOffset();
  }

  private MappedRange getSourceMappedRange(ILocator locator, ICompositeFileBuilder.Range generatedRange, boolean approx)
{
    // Maps a generated span back to a source span. If one end finds no range, the other end's
    // range serves for both, and null comes back only when neither maps.
    MappedRange startRange =
    findFileRange(locator, generatedRange._start, approx);
    MappedRange endRange = findFileRange(locator, generatedRange._end, approx);

    if (startRange == null || endRange == null)
    {
      if (startRange == null && endRange == null)
      {
        return null;
      }
      else if (startRange == null)
      {
        startRange = endRange;
      }
      else
      {
        endRange = startRange;
      }
    }

    // start and end range should be from the same include
    if (startRange._include != endRange._include)
    {
      // With different includes, the end takes the start's range so that both offsets are in one
      // file's coordinates.
      endRange = startRange;
    }

    int start = -1;
    int end = -1;

    // Without an include the result is in author-file offsets, and with one it is in the include's
    // offsets. Start and end each take the smaller of the two tightened values.
    if (startRange._include == null)
    {
      start =
      Math.min(tightenAuthorStartRange(startRange, generatedRange._start),
               tightenAuthorStartRange(endRange, generatedRange._start));
      end =
      Math.min(tightenAuthorEndRange(startRange, generatedRange._end),
               tightenAuthorEndRange(endRange, generatedRange._end));
    }
    else
    {
      start =
    Math.min(tightenSourceStartRange(startRange, generatedRange._start),
             tightenSourceStartRange(endRange, generatedRange._start));
      end = Math.min(tightenSourceEndRange(startRange, generatedRange._end),
                     tightenSourceEndRange(endRange, generatedRange._end));
    }
    // The result keeps the generated span as its file offsets and counts as lined up only if both
    // ends were.
    boolean linedUp = startRange._linedup && endRange._linedup;
    return new MappedRange(start, end, generatedRange._start,
                           generatedRange._end, startRange._include, linedUp);
}
  

  //----------------------------------------------------------------------------------
  public int inverseMapOffset(ILocator locator, int generatedOffset)
  {
    // Exact lookup without approximation, so an offset past the last range gives -1.
    MappedRange mrange  = findFileRange(locator, generatedOffset, false );
    if (mrange == null) return -1;
    if(mrange._linedup)
    {
      int offset = generatedOffset -  mrange.getFileStartingOffset() ;
      return mrange.getAuthorFileStartingOffset() + offset;
    }
    
    // A range that is not lined up maps only at its two generated ends; an offset strictly inside
    // gives -1.
    if (generatedOffset == mrange._fileStartingOffset)
    {
      return  mrange.getAuthorFileStartingOffset();
    }
    
    if (generatedOffset == mrange._fileEndingOffset)
    {
      return  mrange.getAuthorFileEndingOffset();
    }
    
    return -1;
  }

  public ICompositeFileBuilder.Range inverseMapRange(ILocator locator, ICompositeFileBuilder.Range generatedRange)
  {
    //return range in the authors src file.
    
    MappedRange startRange =
    findFileRange(locator, generatedRange._start, false);
    // The reverse of mapRange: one mapped end stands in for the other, and the result is the union
    // of both author spans. For include ranges this is the outermost include's span.
    MappedRange endRange = findFileRange(locator, generatedRange._end, false);
    if (startRange == null ||
        endRange == null)
    {
      if (startRange == null && endRange == null)
        return null; //sanity check there is a mapping 
      else if (startRange == null) startRange = endRange;
      else endRange = startRange;
    }
    
    int start =
    Math.min(startRange.getAuthorFileStartingOffset(),
    endRange.getAuthorFileStartingOffset());
    int end =
    Math.max(startRange.getAuthorFileEndingOffset(),
    endRange.getAuthorFileEndingOffset());
    return new ICompositeFileBuilder.Range(start , end);
  }

  /**
   * Finds the <code>MappedRange</code> that <code>offsetInFile</code> lives in
   * or closest to.
   *
   * Useful for its side effects of finding out whether or not
   * <code>offsetInFile</code> is directly mapped
   * onto the range, includes source and author-file information, and
   * the range bounds.
   *
   * @param offsetInFile	the offset to be found
   * @param approximation  true if the last range should be returned when the offset lies beyond all ranges
   * @return MappedRange	the range that <code>offsetInFile</code> is associated
   */

  private MappedRange findFileRange(ILocator locator, int offsetInFile,
                                    boolean approximation)
{
    ITextBuffer buffer = locator.getAst().getTokenStream().getTextBuffer();
    assert (buffer instanceof MappedTextBuffer) : "invalid text buffer type "+buffer.getClass().getName()+" requires a MappedTextBuffer";    
    MappedRange[] fileRanges = ((MappedTextBuffer)buffer).getSortedFileRanges();

    // The Integer key is compared with each range's generated ending offset, so the insertion
    // point is the first range ending at or after it: with ends 20, 35, 50, offset 30 gives index
    // 1.
    int index =
    Arrays.binarySearch(fileRanges, new Integer(offsetInFile), FILE_OFFSET_COMPARATOR);
    if (index < 0)
    {
      // no exact match
      // binary search returns -(insertion point) - 1
      index = -index - 1;
    }

    if (index >= fileRanges.length)
    {
      if (approximation)
      {
        // With approximation, an offset beyond every end goes to the range that ends last.
        return fileRanges[fileRanges.length-1];
      }
      return null;
    }
    MappedRange ret = fileRanges[index];

    // handle the case in which we have two ranges ending and one starting at
    // the same value
    if (index < fileRanges.length - 1
        && ret.getFileEndingOffset() == offsetInFile
        && fileRanges[index + 1].getFileStartingOffset() == offsetInFile)
    {
      return fileRanges[index + 1];
    }

    // Nothing checks that the range starts at or before the offset, so an offset in a gap returns
    // the following range.
    return ret;
}

  /**
   * Finds the <code>MappedRange</code> that <code>offsetInSrc</code> lives in
   * or closest to.  
   * 
   * Therefore the top-most parent of the mapped include is returned,
   * and not the mapped include itself.
   * 
   * Useful for its side effects of finding out whether or not 
   * <code>offsetInSrc</code> is directly mapped
   * onto the range, includes source and author-file information, and 
   * the range bounds.
   * 
   * @param offsetInSrc
   * @return MappedRange, null if <code>offsetInSrc</code> cannot be mapped to
   * 	a range
   */

  MappedRange findSourceRange(ILocator locator, int offsetInSrc)
  {
    ITextBuffer buffer = locator.getAst().getTokenStream().getTextBuffer();
    assert (buffer instanceof MappedTextBuffer) : "invalid text buffer type "+buffer.getClass().getName()+" requires a MappedTextBuffer";    
    MappedRange[] srcRanges = ((MappedTextBuffer)buffer).getSortedSourceRanges();

    // Same search on author ending offsets: with author spans 0..50 and 80..120, offset 60 gives
    // index 1.
    int index =
    Arrays.binarySearch(srcRanges, new Integer(offsetInSrc), SRC_OFFSET_COMPARATOR);
    if (index < 0)
    {
      // no exact match
      // binary search returns -(insertion point) - 1
      index = -index - 1;
    }
    if (index >= srcRanges.length) return null;

    MappedRange mrange =srcRanges[index];
    assert (mrange.getAuthorFileEndingOffset() >= offsetInSrc);

    // Continuing the example, 80 is past 60, so a gap offset gives null rather than the following
    // range.
    if (mrange.getAuthorFileStartingOffset() > offsetInSrc)
    {
      return null; // not in range
    }
    
    return mrange;
  }

  public String getEncoding()
  {
    return _encoding;
  }

  private String getAuthorFileRelativePath()
{
    // Strips the source root's display path from the author's display path by length. Root
    // /proj/src and file /proj/src/a/B.x give /a/B.x, keeping the leading separator.
    IFile srcRoot = _author.getSourceRoot();
    if (srcRoot == null)
    {
      return UNKNOWN;
    }
    int startIndex = srcRoot.getDisplayPath().length();

    String path = _author.getIFile().getDisplayPath();
    return path.substring(startIndex);
  }

}
