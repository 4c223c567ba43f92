/*
 * Represents a field declaration with its modifiers, name, type and optional initializer. It is
 * built either at once through the public constructor or piece by piece through package-private
 * setters. Annotations are handed to the ClassBodyDeclaration parent, which getChildren asks to
 * add its own children before this class appends modifiers, name, type and initializer.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IFieldDeclaration;

import java.util.List;

public final class FieldDeclaration
extends ClassBodyDeclaration
implements IFieldDeclaration
{
  private NameNode _name;
  private Modifiers _modifiers;
  private Type _type;
  private VariableInitializer _init;

  /**
   * The annotations list is raw-typed and passed unchanged to the parent constructor; init is null
   * for a field without an initializer, and getChildren then skips it.
   */
  public FieldDeclaration(Modifiers mod, NameNode name, Type type, List annotations, VariableInitializer init)
  {
    super(annotations);
    _modifiers = mod;
    _name = name;
    _type = type;
    _init = init;
  }
  FieldDeclaration()
  {
  }

  public int getNodeType()
  {
    return 10;
  }

  public String getName()
  {
    return _name == null ? null : _name.getID();
  }
  public NameNode getNameNode()
  {
    return _name;
  }

  void setName(NameNode name)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _name = name;
  }

  public Modifiers getModifiers()
  {
    return _modifiers;
  }

  void setModifiers(Modifiers mods)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _modifiers = mods;
  }

  public Type getType()
  {
    return _type;
  }

  void setType(Type type)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _type = type;
  }

  public VariableInitializer getInitializer()
  {
    return _init;
  }

  void setInitializer(VariableInitializer init)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _init = init;
  }

  public boolean isStatic()
  {
    // True only when a Modifiers node exists and the bit with value 8 is set in its modifier bits;
    // a declaration with no Modifiers node reports false.
    return _modifiers != null
      && (_modifiers.getModifierBits()
      & 8)
      != 0;
  }

  @Override
  public List<IAstNode> getChildren()
  {
    java.util.List<IAstNode> kids = new java.util.ArrayList<IAstNode>(4);
    super.getChildren(kids);
    if (_modifiers != null)
      kids.add(_modifiers);
    if (_name != null)
      kids.add(_name);
    if (_type != null)
      kids.add(_type);
    if (_init != null)
      kids.add(_init);
    return kids;
  }
}
