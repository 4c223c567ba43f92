/*
 * Holds one identifier string as an immutable leaf node with node type 33 and no children, and
 * implements no interface beyond what JavaNode provides.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;

import java.util.List;

public final class IdentifierOpt
extends JavaNode
{
  private final String _id;
  
  public IdentifierOpt(String id) 
  {
    _id = id;
  }
  
  public int getNodeType()
  { return 33; }
  
  public String getID()
  { return _id; }
  
  public List<IAstNode> getChildren()
  { return java.util.Collections.emptyList(); }

  public boolean isLeaf()
  { return true; }

}
