/*
 * Models an enhanced for loop as a subtype of ForStatement. It holds a loop variable declaration
 * and the iterated expression, and reuses the body field it inherits.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IEnhancedForStatement;

import java.util.ArrayList;
import java.util.List;

public class EnhancedForStatement
extends ForStatement
implements IEnhancedForStatement
{
  private LocalVariableDeclaration _varDecl;
  private Expression _expr;

  public int getNodeType() { return 108; }

  public LocalVariableDeclaration getLocalVariableDeclaration()
  { return _varDecl; }

  public Expression getExpression()
  { return _expr; }

  void setLocalVariableDeclaration(LocalVariableDeclaration decl)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _varDecl = decl;
  }
  
  void setExpression(Expression expr)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _expr = expr;
  }

  /**
   * The three classic-for mutators throw here, so builders must use setLocalVariableDeclaration
   * and setExpression; the inherited init and update getters then return empty lists, and the test
   * getter returns null.
   */
  @SuppressWarnings("unused")
  void addInitStatement(Statement stmt)
  { throw new UnsupportedOperationException(); }

  @SuppressWarnings("unused")
  void addUpdateStatement(Statement stmt)
  { throw new UnsupportedOperationException(); }

  @SuppressWarnings("unused")
  void setTestExpression(Expression expr)
  { throw new UnsupportedOperationException(); }
  
  
  /**
   * Children are listed as declaration, expression, then the body held in the parent's protected
   * _body, skipping whichever are null.
   */
  public List<IAstNode> getChildren()
  {
    List<IAstNode> kids = new ArrayList<IAstNode>(2);
    if (_varDecl != null)
      kids.add(_varDecl);
    if (_expr != null)
      kids.add(_expr);
    if (_body != null)
      kids.add(_body);
    return kids;
  }

}
