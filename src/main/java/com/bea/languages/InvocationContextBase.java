package com.bea.languages;

import com.bea.compiler.IToken;
import com.bea.compiler.client.CodeHelper;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.Set;

/**
 * Describes the invocation under the cursor: what is called, which argument, and candidate targets
 * grouped by how closely they match.
 */
public class InvocationContextBase implements CodeHelper.InvocationContext
{
  // the TYPE_ values are bit flags and may be ORed together
  public static final int TYPE_CONSTRUCTOR = 0x1;
  /**
   * Each flag takes its own bit, so 0x3 would mean both constructor and method; the next free flag
   * is 0x8.
   */
  public static final int TYPE_METHOD = 0x2;
  public static final int TYPE_ANNOTATION_INSTANCE = 0x4;
  
  /**
   * type is a mask of TYPE_ values; the three sets are stored without copying.
   */
  public InvocationContextBase(int type, int argIndex, TypeDeclaration defType, IToken position, String name,
      Set matchByName, Set matchByNameArg, Set matchByNameArgPrefix)
  {
    _type = type;
    _argIndex = argIndex;
    _defType = defType;
    _name = name;
    _firstTok = position;
    _matchByName = matchByName;
    _matchByNameArg = matchByNameArg;
    _matchByNameArgPrefix = matchByNameArgPrefix;
  }
  
  /**
   * 0-based index of current argument expression under cursor location.
   */
  public int getArgIndex()
  {
    return _argIndex;
  }
  
  /**
   * Type declaration that defines this invocation. e.g. for myString.charAt(), this
   * will be String
   */
  public TypeDeclaration getDefiningType()
  {
    return _defType;
  }
  
  /**
   * Token location for this invocation.
   */
  public IToken getPosition()
  {
    return _firstTok;
  }
  
  /** name of the invoked method, constructor or annotation */
  public String getName()
  {
    return _name;
  }
  
  /**
   * Targets that have the same name.
   */
  public Set getTargetsByName()
  {
    return _matchByName;
  }

  /**
   * Targets that have the same name and arguments.
   */
  public Set getTargetsByNameAndArgs()
  {
    return _matchByNameArg;
  }
  
  /**
   * Targets that have the same name and argument prefix.
   */
  public Set getTargetsByNameAndArgPrefix()
  {
    return _matchByNameArgPrefix;
  }
  
  /**
   * @return true if this is an annotation instance.
   */
  public boolean isAnnotationInstance()
  {
    // The > 0 test works for flags below the sign bit; a flag at 0x80000000 would give a negative
    // result and read false.
    return (_type & TYPE_ANNOTATION_INSTANCE) > 0;
  }
  
  /**
   * @return true if the invocation expression is a constructor invocation.
   */
  public boolean isConstructor()
  {
    return (_type & TYPE_CONSTRUCTOR) > 0;
  }
  
  /**
   * @return true if invocation expression is a method invocation.
   */
  public boolean isMethod()
  {
    return (_type & TYPE_METHOD) > 0;
  }
  
  
  private final int _type;
  private final int _argIndex;
  private final TypeDeclaration _defType;
  /**
   * Holds the position token returned by getPosition.
   */
  private final IToken _firstTok;
  private final String _name;
  private final Set _matchByName;
  private final Set _matchByNameArg;
  private final Set _matchByNameArgPrefix;
}
