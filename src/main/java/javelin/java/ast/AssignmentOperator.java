/*
 * Leaf node carrying only the opcode of an assignment operator; the opcode is fixed at
 * construction and the node has no children.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;

import java.util.Collections;
import java.util.List;

public final class AssignmentOperator extends JavaNode
{
   private final int _opcode;
   
   AssignmentOperator (int opcode)
   {
      _opcode = opcode;
   }

   @Override
   public int getNodeType()
   {
      return 53;
   }

   public int getOpCode()
   {
      return _opcode;
   }

   @Override
   public List<IAstNode> getChildren()
   {
      return Collections.emptyList();
   }

   @Override
   public boolean isLeaf()
   {
      return true;
   }
}
