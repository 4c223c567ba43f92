/*
 * Represents a catch clause: the exception parameter and the handler block, both filled in after
 * construction; getChildren lists parameter then body and skips either if unset.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.ICatch;

import java.util.ArrayList;
import java.util.List;

public final class Catch extends JavaNode
   implements ICatch
{
   private FormalParameter _parameter;
   private Block _block;

   Catch () {}

   @Override
   public int getNodeType()
   {
      return 40;
   }

   public FormalParameter getParameter()
   {
      return _parameter;
   }

   void setParameter(FormalParameter param)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _parameter = param;
   }

   public Block getBody()
   {
      return _block;
   }

   void setBody(Block block)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _block = block;
   }

   @Override
   public List<IAstNode> getChildren()
   {
      // At most two children are ever added, parameter first.
      List<IAstNode> kids = new ArrayList<>();
      if (_parameter != null)
         kids.add(_parameter);
      if (_block != null)
         kids.add(_block);
      return kids;
   }
}
