/*
 * Represents an array element access, holding the expression that yields the array and the
 * subscript expression; both are set after construction through package-private setters that
 * assert the node is not read-only.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IArrayAccess;

import java.util.ArrayList;
import java.util.List;

public final class ArrayAccess extends Expression
   implements IArrayAccess
{
   private Expression _arrayExpr;
   private Expression _subscriptExpr;

   ArrayAccess () {}

   @Override
   public int getNodeType()
   {
      return 51;
   }

   public Expression getArrayExpression()
   {
      return _arrayExpr;
   }

   void setArrayExpression(Expression expr)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _arrayExpr = expr;
   }

   public Expression getSubscriptExpression()
   {
      return _subscriptExpr;
   }

   void setSubscriptExpression(Expression expr)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _subscriptExpr = expr;
   }

   @Override
   public List<IAstNode> getChildren()
   {
      // The array expression comes before the subscript, matching source order; a null part is
      // left out rather than added as null.
      List<IAstNode> kids = new ArrayList<>(2);

      if (_arrayExpr != null)
         kids.add(_arrayExpr);
      if (_subscriptExpr != null)
         kids.add(_subscriptExpr);

      return kids;
   }
}
