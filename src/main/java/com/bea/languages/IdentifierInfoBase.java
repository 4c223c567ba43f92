package com.bea.languages;

import com.bea.compiler.client.CodeHelper;
import com.bea.wlw.filesystem.IFile;

import java.util.List;

/**
 * Contains basic info on an identifier within a file.
 */
public class IdentifierInfoBase implements CodeHelper.IdentifierInfo
{
  /**
   * offset is -1 when the identifier is not defined in this file; idObjs may be null when there is
   * a single match.
   */
  public IdentifierInfoBase(IFile ifile, Object idObj, List idObjs, int offset, CodeHelper.InfoType type, boolean isDefinite)
  {
    _ifile = ifile;
    _idObj = idObj;
    _idObjs = idObjs;
    _offset = offset;
    _infoType = type;
    _isDefinite = isDefinite;
  }

  /**
   * What type of element this identifier represents.
   */
  public CodeHelper.InfoType getInfoType()
  {
    return _infoType;
  }

  public IFile getFile()
  {
    return _ifile;
  }
    
  /**
   * Always null in this class.
   */
  public String getReferenceName()
  {
    return null;
  }

  
  /**
   * Always null in this class.
   */
  public String getReferenceCategory()
  {
    return null;
  }
  
  
  /**
   * Return the object representing the identifier or null if there
   * is no object available.
   */
  public Object getIDObject()
  {
    return _idObj;
  }

  /**
   * Return the list of objects matching the identifier.
   */
  public List getIDObjects()
  {
    return _idObjs;
  }

  /**
   * Return the offset of the definition of this identifier within this file,
   * or -1 if it is not defined in this file.
   */
  public int getOffset()
  {
    return _offset;
  }

  /**
   * True if this match is definite
   */
  public boolean isDefinite()
  {
    return _isDefinite;
  }

  public boolean isInCurrentFile()
  {
    // Only -1 means "not in this file"; any other value, even a different negative one, counts as
    // in the file.
    return _offset != -1;
  }
  
  public boolean hasExactlyOneMatch()
  {
    // True only for an object with no list. A non-null list counts as not exactly one, even if it
    // holds a single element.
    return (_idObj != null && _idObjs == null);
  }
  
  
  private final CodeHelper.InfoType _infoType;
  private final IFile _ifile;
  protected final Object _idObj;
  protected final List _idObjs;
  private final int _offset;
  private final boolean _isDefinite;
}
