/*
 * Represents one formal parameter: its name, declared type, modifiers, annotations, and whether it
 * is variable-arity, with an ellipsis token for that case. The public constructors set name, type
 * and modifiers directly, while the package-private constructor leaves them null for the setters
 * to fill. It always answers that it is not a field and has no field object, so callers can tell
 * it apart from field declarations through the same interface.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IFormalParameter;

import java.util.List;

public final class FormalParameter
extends JavaNode
implements IFormalParameter

{
  private NameNode _name;
  private Type _type;
  private Modifiers _modifiers;
  private java.util.List<AnnotationInstance> _annotations;
  private boolean    _isVarArg;
  /**
   * Stays null unless setVarArg supplies a token, which also holds for parameters marked
   * variable-arity by the four-argument constructor.
   */
  private IToken      _elipsis = null;
  ///Constructor///////////
  public FormalParameter(NameNode name, Type type, Modifiers mod)
  {
    _name = name;
    _type = type;
    _modifiers = mod;
  }

  public FormalParameter(NameNode name, Type type, Modifiers mod, boolean isVarArg)
  {
    _name = name;
    _type = type;
    _modifiers = mod;
    _isVarArg = isVarArg;
  }

  FormalParameter()
  {
    super();
  }

  public int getNodeType()
  {
    return 12;
  }

  public String getID()
  {
    // Reads the name node without a null check, so a name must be set first; getName is the
    // variant that returns null when the name is missing.
    return _name.getID();
  }

  public boolean isFinal()
  {
    // Tests the bit with value 0x20 in the modifier bits; a Modifiers node must be present before
    // this is called, because _modifiers is read unchecked.
    return (_modifiers.getModifierBits() & 0x20) != 0;
  }

  public boolean isField()
  {
    return false;
  }

  public javelin.java.typesystem.IField getField()
  {
    return null;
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

  public Type getParamType()
  {
    return _type;
  }

  void setParameterType(Type type)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _type = type;
  }

  public boolean isVarArg()
  {
    return _isVarArg;
  }

  void setVarArg(boolean b, IToken elipsis)
  {
    // Sets the flag and the ellipsis token together; passing false with a null token clears both.
    _isVarArg = b;
    _elipsis = elipsis;
  }

  public IToken getElipsisToken()
  {
    return _elipsis;
  }

  /*********************************************************************
  *                                                                   *
  *                    Modifiers management                           *
  *                                                                   *
  *********************************************************************/
  public Modifiers getModifiers()
  {
    return _modifiers;
  }

  void setModifiers(Modifiers mods)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _modifiers = mods;
  }

  /*********************************************************************
  *                                                                   *
  *                    Annotation management                          *
  *                                                                   *
  *********************************************************************/
  public boolean hasAnnotation()
  { return (_annotations != null) && (!_annotations.isEmpty()); }

  public java.util.List<AnnotationInstance> getAnnotations()
  {
    if (_annotations == null)
      return java.util.Collections.emptyList();
    return java.util.Collections.unmodifiableList(_annotations);
  }

  void setAnnotations(java.util.List<AnnotationInstance> annotations)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    // Null or empty input is ignored, so the list is created only when there is something to add;
    // later calls append to it rather than replacing it.
    if (annotations == null || annotations.isEmpty())
      return;
    if (_annotations == null)
      _annotations = new java.util.ArrayList<AnnotationInstance>(annotations);
    else
      _annotations.addAll(annotations);
  }

  public List<IAstNode> getChildren()
  {
    // Children are annotations, modifiers, name, then type, skipping nulls; the ellipsis token is
    // not a child.
    java.util.List<IAstNode> kids = new java.util.ArrayList<IAstNode>(4);
    if (_annotations != null)
      kids.addAll(_annotations);
    if (_modifiers != null)
      kids.add(_modifiers);
    if (_name != null)
      kids.add(_name);
    if (_type != null)
      kids.add(_type);
    return kids;

  }
}
