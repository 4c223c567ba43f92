/*
 * Holds one attribute's qualified name and string value and writes it back as name="value",
 * joining prefix and local part with a colon when both are non-empty.
 */
package javelin.xml.ast;

import com.bea.languages.xml.ast.IAttributeNode;

import javax.xml.namespace.QName;

public class AttributeNode extends XmlNode implements IAttributeNode
{
  public void setQName(QName name)
  {
    _name = name;
  }

  public QName getQName()
  {
    return _name;
  }

  public void setValue(String value)
  {
    _value = value;
  }

  public String getValue()
  {
    return _value;
  }

  @Override
  public int getNodeType()
  {
    return 2;
  }

  @Override
  public void toString(StringBuffer sb)
  {
    String prefix = getQName().getPrefix();
    String localPart = getQName().getLocalPart();

    // Example: prefix x, local part id and value 7 give x:id="7"; the value is appended without
    // escaping.
    if (prefix != null && prefix.length() != 0 && localPart.length() != 0)
      sb.append(prefix + ":" + localPart + "=\"" + getValue() + "\"");
    else // a default namespace declaration has the prefix xmlns and no local part
      sb.append((localPart.length() != 0 ? localPart : prefix) + "=\"" + getValue() + "\"");

  }//end of toString()

  // ------ fields --------
  private QName _name;
  private String _value = "";

}
