/*
 * Represents an assert statement with a condition and an optional detail expression, the one after
 * the colon, which stays null when absent.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IAssertStatement;

import java.util.ArrayList;
import java.util.List;

public final class AssertStatement extends Statement
   implements IAssertStatement
{
   private Expression _condition;
   private Expression _detail;

   AssertStatement () {}   

   @Override
   public int getNodeType()
   {
      return 42;
   }

   public Expression getCondition()
   {
      return _condition;
   }

   void setCondition(Expression condition)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _condition = condition;
   }

   public Expression getDetail()
   {
      return _detail;
   }

   void setDetail(Expression detail)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _detail = detail;
   }

   @Override
   public List<IAstNode> getChildren()
   {
      // Condition precedes detail, as in source; a missing detail is simply left out, so the list
      // may hold one child.
      List<IAstNode> kids = new ArrayList<IAstNode>(2);

      if (_condition != null)
         kids.add(_condition);
      if (_detail != null)
         kids.add(_detail);

      return kids;
   }
}
