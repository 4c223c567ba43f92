/*
 * Represents an if statement with a condition, a then-branch and an optional else-branch.
 * getChildren lists whichever parts are set, in that order, so an if with no else yields two
 * children.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IIfThenElseStatement;

import java.util.List;

public final class IfThenElseStatement
extends Statement
implements IIfThenElseStatement
{
  /**
   * These fields are public, so they can be read or assigned directly as well as through the
   * accessors, and a direct assignment is not subject to the read-only assertion in the setters.
   */
  public Expression _condition;
  public Statement _trueStatement;
  public Statement _falseStatement;

  IfThenElseStatement()
  {
    super();
  }

  public int getNodeType()
  {
    return 26;
  }

  public Expression getCondition()
  {
    return _condition;
  }

  void setCondition(Expression expr)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _condition = expr;
  }

  public Statement getTrueStatement()
  {
    return _trueStatement;
  }

  void setTrueStatement(Statement stmt)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _trueStatement = stmt;
  }

  public Statement getFalseStatement()
  {
    return _falseStatement;
  }

  void setFalseStatement(Statement stmt)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _falseStatement = stmt;
  }

  public List<IAstNode> getChildren()
  {
    java.util.List<IAstNode> kids = new java.util.ArrayList<IAstNode>();
    if (_condition != null)
      kids.add(_condition);
    if (_trueStatement != null)
      kids.add(_trueStatement);
    if (_falseStatement != null)
      kids.add(_falseStatement);
    return kids;

  }
}
