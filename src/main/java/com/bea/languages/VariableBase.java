/*
 * Immutable name and type pair for a variable offered to code helpers; both values are returned
 * exactly as passed, null included.
 */
package com.bea.languages;

import com.bea.compiler.client.CodeHelper;

import javelin.java.typesystem.ITypeInfo;

public class VariableBase implements CodeHelper.Variable
{
  public VariableBase(String name, ITypeInfo type)
  {
    _name = name;
    _type = type;
  }

  public String getName()
  {
    return _name;
  }

  public ITypeInfo getType()
  {
    return _type;
  }


  private final String _name;
  private final ITypeInfo _type;
}
