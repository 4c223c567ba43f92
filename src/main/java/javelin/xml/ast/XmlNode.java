package javelin.xml.ast;

import com.bea.compiler.AstNode;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.languages.xml.ast.IXmlNode;

import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Base of all nodes. Leaf types reject children, and only DocumentNode and its subclasses accept
 * them.
 */
public abstract class XmlNode extends AstNode implements IXmlNode
{
  /**
   * Package-private, so only builders in this package grow the tree.
   */
  void addChild(XmlNode kid)
  {
    throw new UnsupportedOperationException("Can't add child to non-element node");
  }

  private static final boolean _debug = false;

  @Override
  public abstract int getNodeType();

  /**
   * Defaults to 0 until set.
   */
  public void setAppendOffset(int offset)
  {
    _appendOffset = offset;
  }

  public int getAppendOffset()
  {
    return _appendOffset;
  }

  private int _appendOffset;

  /**
   * Can return the qname of 
   *   attribute
   *   element
   */
  public QName getQName()
  {
    return null;
  }

  /**
   * Leaves report no children, in line with the shared empty list.
   */
  public int howManyChildren()
  {
    // override for elements
    return 0;
  }

  /**
   * Override this method for element types
   */
  @Override
  public  List<IAstNode> getChildren()
  {
    // override for elements
    return EMPTY_CHILDREN_LIST;
  }//end of getChildren() --------------------------------------------------

  // Extends this node's token span to include the given token
  void updateTokenSpan(IToken token)
  {
    // The first token is recorded once, while the last moves on every call, so tokens must be fed
    // in source order.
    if (_first == null) {
      _first = token;
    }
    _last = token;
  }//end of updateTokenSpan() ------------------------------------------------


  abstract public void toString(StringBuffer sb);

  /**
   * Each call allocates a fresh buffer. Subclasses append in place through toString(StringBuffer).
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    toString(sb);
    return sb.toString();
  }
  
  // --- fields -----
  private static List<IAstNode> EMPTY_CHILDREN_LIST = Collections.emptyList();

  /**
   * Debugging hook; currently returns null.
   */
  public String debugDump()
  {
    return null;
  }

  private void debugDump(int level, StringBuilder buf)
  {
  }//end of debugDump() ------------------------------------------------------

}
