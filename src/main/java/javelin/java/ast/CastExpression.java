/*
 * Represents a cast, holding the target type as an expression and the operand being cast, both set
 * through package-private setters.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.ICastExpression;

import java.util.ArrayList;
import java.util.List;

public final class CastExpression extends Expression
   implements ICastExpression
{
   private Expression _typeExpr;
   private Expression _expr;

   CastExpression () {}

   @Override
   public int getNodeType()
   {
      return 52;
   }

   public Expression getTypeExpression()
   {
      return _typeExpr;
   }

   void setTypeExpression(Expression expr)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _typeExpr = expr;
   }

   public Expression getExpression()
   {
      return _expr;
   }

   void setExpression(Expression expr)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _expr = expr;
   }

   @Override
   public List<IAstNode> getChildren()
   {
      // The operand is listed before the type expression, the reverse of source order, so walkers
      // that depend on child order see the operand first.
      List<IAstNode> kids = new ArrayList<>(2);

      if (_expr != null)
         kids.add(_expr);
      if (_typeExpr != null)
         kids.add(_typeExpr);

      return kids;
   }
}
