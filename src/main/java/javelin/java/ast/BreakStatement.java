/*
 * Represents a break statement holding an optional label string and the statement it leaves, both
 * set after construction through package-private setters that assert the node is not read-only.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IBreakStatement;

import java.util.Collections;
import java.util.List;

public final class BreakStatement extends Statement
   implements IBreakStatement
{
   /**
    * Null for an unlabeled break; kept as plain text rather than as a child node.
    */
   private String _label;
   private Statement _target;

   BreakStatement () {}

   @Override
   public int getNodeType()
   {
      return 34;
   }

   public String getLabel()
   {
      return _label;
   }

   void setLabel(String label)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _label = label;
   }

   public Statement getTarget()
   {
      return _target;
   }

   void setTarget(Statement stmt)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _target = stmt;
   }

   @Override
   public List<IAstNode> getChildren()
   {
      // The target encloses this statement, so it is reached from its own parent, not from here.
      return Collections.emptyList();
   }
}
