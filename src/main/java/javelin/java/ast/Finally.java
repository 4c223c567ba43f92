/*
 * Wraps the block of a finally clause and exposes that block as its only child.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IFinally;

import java.util.List;

public final class Finally
extends JavaNode
implements IFinally
{
  private Block _block;

  Finally()
  {
    super();
  }

  public int getNodeType()
  {
    return 41;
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

  public List<IAstNode> getChildren()
  {
    // With no block set this returns the shared immutable empty list; otherwise it returns a new
    // one-element list.
    if(_block == null)
      return java.util.Collections.emptyList();
    java.util.ArrayList<IAstNode> singleItemList = new java.util.ArrayList<IAstNode>(1);
    singleItemList.add(_block);
    return singleItemList;
  }
}
