/*
 * Keeps an ordered list of child nodes and writes itself by concatenating each child's text form
 * in insertion order. Children are added only through the package-private addChild, and callers
 * get a read-only view. ElementNode extends this class and shares the same child storage.
 */
package javelin.xml.ast;

import com.bea.languages.xml.ast.IDocumentNode;
import com.bea.languages.xml.ast.IXmlNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DocumentNode extends XmlNode implements IDocumentNode
{
  public int howManyChildren()
  {
    return _children.size();
  }

  public List getChildren()
  {
    return Collections.unmodifiableList(_children);
  }

  public XmlNode getChild(int index)
  {
    return _children.get(index);
  }

  @Override
  public int getNodeType()
  {
    return 6;
  }

  
  @Override
  void addChild(XmlNode kid)
  {
    _children.add(kid);
  }
  
  /**
   * A document's first child goes at offset 0; elements override this with a stored offset.
   */
  public int getChild0InsertOffset()
  {
    return 0;
  }

  public IXmlNode getXmlChild(int index)
  {
    return getChild(index);
  }
  
  @Override
  public void toString(StringBuffer sb)
  {
    Iterator<XmlNode> it = getChildren().iterator();
    while (it.hasNext())
      sb.append(it.next().toString());
  }
  
  // ----- fields -------
  protected final List<XmlNode> _children = new ArrayList<XmlNode>();
}
