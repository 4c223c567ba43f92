/*
 * Represents an empty statement as a leaf AST node with node type 23 and no children; only code in
 * its own package can construct it.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IEmptyStatement;

import java.util.List;

public final class EmptyStatement
  extends Statement
  implements IEmptyStatement
{
  /**
   * Protect constructor from public instanciation.
   */
  EmptyStatement()
  {
    //nothing to do
  }

  public int getNodeType()
  {
    return 23;
  }

  public boolean isLeaf()
  {
    return true;
  }
  
  public List<IAstNode> getChildren() { return java.util.Collections.emptyList(); }

}
