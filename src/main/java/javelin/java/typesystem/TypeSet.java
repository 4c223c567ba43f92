package javelin.java.typesystem;

import com.bea.compiler.ICPL;
import com.bea.compiler.ISourceFile;

import java.util.ArrayList;
import java.util.List;

import javelin.CPL;
import javelin.java.DuplicateSourceTypesException;

/**
 * A set of Type objects.  Cannot contain null.
 */
public class TypeSet implements ITypeSet
{
  private ITypeInfo[] _types;                     // all types in this set
  private ITypeInfo[] _seenDuplicateSourceTypes;  // set of types we've already seen duplicate definitions for

  public TypeSet()
  {
    _types = new ITypeInfo[0];
  }

  public TypeSet(ITypeInfo firstType)
  {
    _types = new ITypeInfo[1];
    _types[0] = firstType;
  }

  public synchronized void add(ITypeInfo type) throws DuplicateSourceTypesException
  {
    // The duplicate check runs before the type is added, so the new type is never compared with
    // itself. The type is stored even when the exception below is thrown.
    boolean duplicateSource = isDuplicateSource(type);

    _types = addType(type, _types);
    
    if (duplicateSource)
    {
      // Check if we've already reported an error for this type
      
      int prevDupIndex = getIndex(type, _seenDuplicateSourceTypes);
      // Each duplicated type is reported only once. Later adds of the same disk file pass silently
      // until remove() clears it from the seen set.
      if (prevDupIndex == -1)
      {
        // Collect the other source types that define the same type
        
        _seenDuplicateSourceTypes = addType(type, _seenDuplicateSourceTypes);
        
        List<ITypeInfo> otherTypes = new ArrayList<>();

        for (int i = 0 ; i < _types.length ; i++)
        {
          // Same rule as isDuplicateSource: other source types from a different disk file on the
          // identical CPL. The new type itself never matches because its disk file is equal.
          if (_types[i].isSource() &&
              !_types[i].getDiskFile().equals(type.getDiskFile()) &&
              _types[i].getCPL() == type.getCPL())
          {
            otherTypes.add(_types[i]);
          }
        }

        ISourceFile[] sourceFiles = new ISourceFile[otherTypes.size()];
        for (int i = 0 ; i < otherTypes.size() ; i++)
          sourceFiles[i] = (ISourceFile) otherTypes.get(i).getDiskFile();

        throw new DuplicateSourceTypesException(sourceFiles);
      }
    }
  }

  /**
   * Entries are identified by disk file. On a match the array is updated in place and returned as
   * is; otherwise a copy one longer is returned. A null array yields a one-element array.
   */
  private static ITypeInfo[] addType(ITypeInfo type,
                                     ITypeInfo[] types)
  {
    int existingIndex = getIndex(type, types);
    if (existingIndex >= 0)
    {
      // If new type is at least as highly resolved, use it instead of previous type.
      if (types[existingIndex].getResolutionState() <= type.getResolutionState())
        types[existingIndex] = type;

      return types;
    }
    else
    {
      if (types == null)
      {
        return new ITypeInfo[]{type};
      }
      else
      {
        ITypeInfo[] newTypes = new ITypeInfo[types.length + 1];
        System.arraycopy(types, 0, newTypes, 0, types.length);
        newTypes[types.length] = type;

        return newTypes;
      }
    }
  }

  /**
   * The index must come from getIndex on this same array; -1 leaves it unchanged. Example: index 1
   * of a length-3 array copies element 0, then element 2.
   */
  private static ITypeInfo[] removeType(int index, ITypeInfo[] types)
  {
    if (types == null)
      return null;
      
    if (index == -1)    // Not found
      return types;

    ITypeInfo[] newTypes = new ITypeInfo[types.length - 1];
    System.arraycopy(types, 0, newTypes, 0, index);
    // Skipped when the removed element was the last one.
    if (index < newTypes.length)
      System.arraycopy(types, index+1, newTypes, index, newTypes.length - index);

    return newTypes;
  }
  
  private static int getIndex(ITypeInfo type,
                         ITypeInfo[] types)
  {
    if (types == null)
      return -1;
      
    for(int i = 0; i < types.length; i++)
    {
      if(types[i].getDiskFile().equals(type.getDiskFile()))
        return i;
    }
    return -1;
  }

  protected boolean isDuplicateSource(ITypeInfo type)
  {
    // Nested and non-source types are never reported as duplicates.
    if (type.isSource() && !type.isNested())
    {     
      // A top level source type which is already defined is always a duplicate.
      // Even if the classes do not have exactly the same contents.
      //
      
      for(int i = 0; i < _types.length; i++)
      {
        if (_types[i].isSource() &&
            !_types[i].getDiskFile().equals(type.getDiskFile()) &&
            _types[i].getCPL() == type.getCPL())
        {
          return true;
        }
      }
      
      return false;
    } else
      return false;
  }

  public synchronized boolean remove(ITypeInfo type)
  {
    int idx = getIndex(type, _types);
    boolean typeWasPresent = idx != -1;

    _types = removeType(idx, _types);

    // Update set of types that we've already seen duplicate definitions for
    idx = getIndex(type, _seenDuplicateSourceTypes);
    _seenDuplicateSourceTypes = removeType(idx, _seenDuplicateSourceTypes);

    // Integrity checks
    
    assert getIndex(type, _types) == -1
        : "Type still present after remove " + type.getName();
        
    assert getIndex(type, _seenDuplicateSourceTypes) == -1
        : "Type still present after remove from duplicateSourceTypes: " + type.getName();

    return typeWasPresent;
  }

  public ITypeInfo getType(ICPL icpl)
  {
    CPL cpl = (CPL)icpl;
    return cpl.getType(this);
  }

  public synchronized int size()
  {
    return _types == null ? 0 : _types.length;
  }

  public synchronized ITypeInfo[] getTypes()
  {
    // A copy, so callers cannot alter the set's own array.
    return (ITypeInfo[])_types.clone();
  }
}
