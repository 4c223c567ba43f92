/*
 * Represents a CDATA section whose text is written unchanged between the CDATA start and end
 * markers.
 */
package javelin.xml.ast;

import com.bea.languages.xml.ast.ICDataNode;

public class CDataNode extends SimpleTextNode implements ICDataNode
{
  @Override
  public int getNodeType()
  {
    return 7;
  }
  
  @Override
  public void toString(StringBuffer sb)
  {
    sb.append("<![CDATA[" + getText() + "]]>");
  }

}
