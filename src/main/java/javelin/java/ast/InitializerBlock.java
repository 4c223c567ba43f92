/*
 * Represents an instance or static initializer block in a class body, holding the block and a
 * static flag that are both fixed at construction.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IInitializerBlock;

import java.util.List;

public final class InitializerBlock
extends ClassBodyDeclaration
implements IInitializerBlock
{
  private final boolean _isStatic;
  private final Block _block;
  public int initNumber;

  public InitializerBlock(Block block, boolean isStatic)
  {
    _block = block;
    _isStatic = isStatic;
  }

  public int getNodeType()
  {
    return 13;
  }

  public boolean isStatic()
  {
    return _isStatic;
  }

  public Block getBody()
  {
    return _block;
  }


  @Override
  public List<IAstNode> getChildren()
  {
    java.util.List<IAstNode> kids = new java.util.ArrayList<IAstNode>(4);
    // The parent adds its own children first, and the block is appended after them when present.
    super.getChildren(kids);
    if (_block != null)
      kids.add(_block);
    return kids;

  }
}
