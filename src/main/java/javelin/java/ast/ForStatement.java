/*
 * Models a classic for loop: initialisers, a test expression, update statements and a body. To
 * avoid allocating a list in the common single-statement case, the init and update slots each hold
 * null, one Statement, or a List of statements. The add methods promote a slot from one form to
 * the next, and the getters turn every form into a list for callers.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IForStatement;

import java.util.List;

public class ForStatement
extends Statement
implements IForStatement
{
  private Object _init;//a statement or a list of statement
  private Expression _testExpr;
  private Object _update;//statement or list of statement of update
  /**
   * Protected so that EnhancedForStatement can include the body in its own children.
   */
  protected Statement _body;

  public int getNodeType()
  {
    return 32;
  }

  public List<Statement> getInitStatements()
  {
    if (_init == null)
      return java.util.Collections.emptyList();
    // A single statement is wrapped in a new mutable one-element list, whereas the list form is
    // returned as a read-only view.
    if (_init instanceof Statement)
    {
      java.util.List<Statement> result = new java.util.ArrayList<Statement>(1);
      Statement boxing = (Statement) _init;
      result.add(boxing);
      return result;
    }
    return java.util.Collections.unmodifiableList((java.util.List<Statement>) _init);
  }

  void addInitStatement(Statement stmt)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    // Promotion example: the first call stores s1 directly, the second replaces it with the list
    // [s1, s2], and a third call appends to give [s1, s2, s3].
    if (_init == null)
    {
      _init = stmt;
    } else if (_init instanceof Statement)
    {
      java.util.List stmtList = new java.util.ArrayList(4);
      stmtList.add(_init);
      stmtList.add(stmt);
      _init = stmtList;
    } else // _init is already a list
    {
      java.util.List stmtList = (java.util.List) _init;
      stmtList.add(stmt);
    }
  }

  public Expression getTestExpression()
  {
    return _testExpr;
  }

  void setTestExpression(Expression expr)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _testExpr = expr;
  }

  public List<Statement> getUpdateStatements()
  {
    // Decodes the same three forms as getInitStatements.
    if (_update == null)
      return java.util.Collections.emptyList();
    if (_update instanceof Statement)
    {
      java.util.List<Statement> result = new java.util.ArrayList<Statement>(1);
      result.add((Statement) _update);
      return result;
    }
    return java.util.Collections.unmodifiableList((java.util.List<Statement>) _update);
  }

  void addUpdateStatement(Statement stmt)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    if (_update == null)
    {
      _update = stmt;
    } else if (_update instanceof Statement)
    {
      java.util.List stmtList = new java.util.ArrayList(4);
      stmtList.add(_update);
      stmtList.add(stmt);
      _update = stmtList;
    } else // _update is already a list
    {
      java.util.List stmtList = (java.util.List) _update;
      stmtList.add(stmt);
    }
  }


  public Statement getBody()
  {
    return _body;
  }

  void setBody(Statement stmt)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _body = stmt;
  }

  public List<IAstNode> getChildren()
  {
    java.util.List<IAstNode> kids = new java.util.ArrayList<IAstNode>();
    // Children are ordered init statements, test, body, then update statements, so the body comes
    // before the updates in this list.
    if (_init != null)
      if (_init instanceof Statement)
        kids.add((IAstNode) _init);
      else
        kids.addAll((java.util.List<IAstNode>) _init);
    if (_testExpr != null)
      kids.add(_testExpr);
    if (_body != null)
      kids.add(_body);
    if (_update != null)
      if (_update instanceof java.util.List)
        kids.addAll((java.util.List<IAstNode>) _update);
      else
        kids.add((IAstNode) _update);
    return kids;
  }
}
