/*
 * Models a field access expression. The access may be qualified by a class name, by an arbitrary
 * expression, or by a super keyword node, and it also holds the name node of the accessed field.
 * Builders fill each part through package-private setters. isSuper is derived purely from whether
 * a super node was set, not from a separate flag.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IFieldAccess;

import java.util.List;

public final class FieldAccess
extends Expression
implements IFieldAccess
{
  private NameNode _className;
  private Expression _classExpression;
  private NameNode _superNode;
  private NameNode _fieldName;

  FieldAccess()
  {
    super();
  }

  public int getNodeType()
  {
    return 49;
  }

  public NameNode getClassName()
  { return _className; }

  void setClassName(NameNode name)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _className = name;
  }

  public Expression getClassExpression()
  { return _classExpression; }

  void setClassExpression(Expression expr)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _classExpression = expr;
  }

  public boolean isSuper()
  { return _superNode != null; }

  void setSuper(NameNode superNode)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _superNode = superNode;
  }

  public NameNode getSuperNode()
  { return _superNode; }

  public NameNode getFieldNameNode()
  { return _fieldName; }

  /**
   * Returns null when no field name was set; otherwise it returns the name node's identifier
   * string.
   */
  public String getFieldName()
  { return _fieldName==null?null:_fieldName.getID(); }

  void setFieldName(NameNode name)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _fieldName = name;
  }

  public List<IAstNode> getChildren()
  {
    // Builds a new list on each call, ordered super node, class expression, class name, field
    // name, and skips null parts.
    java.util.List<IAstNode> kids = new java.util.ArrayList<IAstNode>(4);
    if (_superNode != null)
      kids.add(_superNode);
    if (_classExpression != null)
      kids.add(_classExpression);
    if (_className != null)
      kids.add(_className);
    if (_fieldName != null)
      kids.add(_fieldName);
    return kids;

  }
}
