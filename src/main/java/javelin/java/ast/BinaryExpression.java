/*
 * Represents a binary operation as an opcode and two operand expressions, all given to the
 * constructor; the operands can be replaced later through package-private setters while the opcode
 * stays as built.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IBinaryExpression;

import java.util.ArrayList;
import java.util.List;

public final class BinaryExpression extends Expression
   implements IBinaryExpression
{
   /**
    * Set only by the constructor; no setter changes it.
    */
   private int _opcode;
   private Expression _firstExpr;
   private Expression _secondExpr;
   
   BinaryExpression (int opcode, Expression first, Expression second)
   {
      _opcode = opcode;
      _firstExpr = first;
      _secondExpr = second;
   }

   @Override
   public int getNodeType()
   {
      return 56;
   }

   public int getOpcode()
   {
      return _opcode;
   }

   public Expression getFirst()
   {
      return _firstExpr;
   }

   void setFirstExpression(Expression expr)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _firstExpr = expr;
   }

   public Expression getSecond()
   {
      return _secondExpr;
   }

   void setSecondExpression(Expression expr)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _secondExpr = expr;
   }

   @Override
   public List<IAstNode> getChildren()
   {
      // The first operand precedes the second, so walkers see operands in source order; null
      // operands are skipped.
      List<IAstNode> kids = new ArrayList<>(2);

      if (_firstExpr != null)
         kids.add(_firstExpr);
      if (_secondExpr != null)
         kids.add(_secondExpr);

      return kids;
   }
}
