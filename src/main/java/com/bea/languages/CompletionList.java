/*
 * Bundles code-completion results: the candidate entries and the text range they apply to.
 * CompletionInfoBase is a plain immutable entry holding a display string, an id, an info type and
 * the underlying object. EMPTY_COMPLETION_LIST is one shared instance with an empty list and a
 * null range.
 */
package com.bea.languages;

import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;

import java.util.Collections;
import java.util.List;

public class CompletionList implements CodeHelper.ICompletionList
{
  public CompletionList(List<CodeHelper.CompletionInfo> list, StructureHelper.Range completionRange)
  {
    _list = list;
    _completionRange = completionRange;
  }
  
  /**
   * Returns the list exactly as passed to the constructor, not a copy.
   */
  public List<CodeHelper.CompletionInfo> getCompletionList() { return _list; }
  
  public StructureHelper.Range getCompletionRange() { return _completionRange; }

  public static class CompletionInfoBase implements CodeHelper.CompletionInfo
  {
    public CompletionInfoBase(Object typeObject, String id, String newFormattedString, CodeHelper.InfoType infoType)
    {
      _formattedString = newFormattedString;
      _id = id;
      _typeObject      = typeObject;
      _infoType        = infoType;
    }

    public String format() { return _formattedString; }

    public String getID() { return _id; }

    public CodeHelper.InfoType getInfoType() { return _infoType; }


    public Object get()
    {
      return _typeObject;
    }

    protected final String   _formattedString;
    protected final String   _id;
    protected final Object   _typeObject;
    protected final CodeHelper.InfoType _infoType;
  }
  
  /**
   * Uses the raw, immutable Collections.EMPTY_LIST, so adding to this shared list throws
   * UnsupportedOperationException, and its completion range is null.
   */
  public static final CompletionList EMPTY_COMPLETION_LIST = new CompletionList(Collections.EMPTY_LIST, null);

  private final List<CodeHelper.CompletionInfo> _list;
  private final StructureHelper.Range _completionRange;

}
