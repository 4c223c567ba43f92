/*
 * Represents a brace-delimited statement list. A null internal list means no statements, and both
 * readers turn it into an empty list, so callers never get null.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Block extends Statement
   implements IBlock
{
   private List<Statement> _statements;

   public Block (List<Statement> stmts)
   {
      // An empty input leaves the list null instead of storing an empty copy; a non-empty one is
      // copied, so later changes to the caller's list do not reach the block.
      if (!stmts.isEmpty())
         _statements = new ArrayList<Statement>(stmts);
   }

   Block () {}

   @Override
   public int getNodeType()
   {
      return 18;
   }

   public List<Statement> getStatementList()
   {
      if (_statements == null)
         return Collections.emptyList();

      return Collections.unmodifiableList(_statements);
   }

   void addStatement(Statement stmt)
   {
      assert (stmt != null) : "attempt to add null statement to block";
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      if (_statements == null)
         _statements = new ArrayList<Statement>(4);
      _statements.add(stmt);
   }

   @Override
   public List<IAstNode> getChildren()
   {
      if ( (_statements == null) || (_statements.isEmpty()) )
         return Collections.emptyList();
      return new ArrayList<IAstNode>(_statements);
   }
}
