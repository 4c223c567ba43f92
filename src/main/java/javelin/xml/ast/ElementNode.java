/*
 * Models an element: its qualified name, attributes, children, offsets for inserting text into the
 * source, and a scoped namespace map. Attributes are stored both in their own list and at the
 * front of the inherited children list, and toString depends on that order. Each element starts
 * out sharing its parent's namespace map and gets its own child map only when it first declares a
 * namespace.
 */
package javelin.xml.ast;

import com.bea.languages.xml.ast.IAttributeNode;
import com.bea.languages.xml.ast.IElementNode;
import com.bea.languages.xml.ast.IXmlNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class ElementNode extends DocumentNode implements IElementNode
{
  public ElementNode(QName name, ElementNode parent)
  {
    _name = name;
    // A root element gets no map here; its first addNamespace creates one with no parent.
    if (parent != null) {
      _parentNamespaceMap = parent._namespaceMap;
      _namespaceMap = parent._namespaceMap;
    }
  }
  
  @Override
  public int getNodeType()
  {
    return 1;
  }

  @Override
  public QName getQName()
  {
    return _name;
  }

  public boolean isSingletonTag()
  {
    return _isSingleTag;
  }

  public int getSingleTagSlashOffset()
  {
    return _singleTagSlashOffset;
  }

  public int numAttributes()
  {
    return _attributes.size();
  }

  public int getAttrInsertOffset()
  {
    return _attrInsertOffset;
  }

  public int getClosingTagOffset()
  {
    return _closingTagOffset;
  }

  @Override
  public int getChild0InsertOffset()
  {
    return _child0InsertOffset;
  }
  
  public List<? extends IAttributeNode> getAttributes()
  {
    return _attributes;
  }
  
  public String getPrefixForURI(URI uri)
  {
    return _namespaceMap.getPrefixForURI(uri);
  }
  
  public URI getURIForPrefix(String prefix)
  {
    return _namespaceMap.getURIForPrefix(prefix);
  }

  public void addAttribute(AttributeNode attr)
  {
    _attributes.add(attr);
    // Adding the attribute as a child too keeps attributes first in the children list, as toString
    // asserts, so attributes must be added before any other child.
    addChild(attr);
  }
  
  public void addNamespace(NamespaceNode ns)
  {
    // Copy-on-write: while the map is still the parent's, declarations go into a new child map so
    // they never leak into the parent's scope.
    if (_parentNamespaceMap == _namespaceMap)
      _namespaceMap = new NamespaceMap(_parentNamespaceMap);
    // The declaration's local part is the prefix key, so xmlns:a="U" binds a to U.
    _namespaceMap.put(ns.getQName().getLocalPart(), ns.getValueURI());
    addAttribute(ns);
  }

  void setChild0InsertOffset(int offset)
  {
    _child0InsertOffset = offset;
  }

  void setAttrInsertOffset(int offset)
  {
    _attrInsertOffset = offset;
  }

  void setClosingTagOffset(int offset)
  {
    _closingTagOffset = offset;
  }

  public IAttributeNode getAttribute(QName name)
  {
    if (name == null)
      return null;

    for (int i = 0; i < _attributes.size(); i++) {
      AttributeNode attrNode = _attributes.get(i);
      QName attrName = attrNode.getQName();
      // QName equality compares namespace URI and local part, not prefix; the first match wins.
      if (name.equals(attrName))
        return attrNode;
    }
    return null;
  }

  void setSingleTag(int singleTagSlashOffset)
  {
    _isSingleTag = true;
    _singleTagSlashOffset = singleTagSlashOffset;
    // An empty-element tag has no body, so attributes are inserted before the slash and both body
    // offsets become -1.
    _attrInsertOffset = singleTagSlashOffset;
    _closingTagOffset = -1;
    _child0InsertOffset = -1;
  }
  
  @Override
  public void toString(StringBuffer sb)
  {
    String prefix = _name.getPrefix();
    String name;
    if (prefix != null && prefix.length() != 0)
      name = prefix + ":" + _name.getLocalPart();
    else
      name = _name.getLocalPart();
      
    sb.append("<" + name);
 
    List<IXmlNode> children = getChildren();
    int currChild = 0;
    for (AttributeNode an : _attributes) {
      sb.append(" ");
      assert an.equals(children.get(currChild)) : "child element is not the expected attribute";
      currChild++;
      an.toString(sb);
    }
    
    if (isSingletonTag())
      sb.append("/>");
    else {
      sb.append(">");
    
      while (currChild < children.size()) {
        XmlNode kid = (XmlNode) children.get(currChild++);
        kid.toString(sb);
      }
      
      sb.append("</" + name + ">");
    }
  }//end of toString()


  // ----- fields --------
  private QName _name;
  private List<AttributeNode> _attributes = new ArrayList<AttributeNode>();
  private int _attrInsertOffset = -1;
  private int _child0InsertOffset = -1;
  private int _closingTagOffset = -1;
  private int _singleTagSlashOffset = -1;
  private boolean _isSingleTag = false;
  private NamespaceMap _namespaceMap;
  private NamespaceMap _parentNamespaceMap;
}
