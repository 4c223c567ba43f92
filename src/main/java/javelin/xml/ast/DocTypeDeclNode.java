/*
 * Represents a document type declaration; its text follows DOCTYPE directly, so any separating
 * space must be part of the text.
 */
package javelin.xml.ast;

import com.bea.languages.xml.ast.IDocTypeDeclNode;

public class DocTypeDeclNode extends SimpleTextNode implements IDocTypeDeclNode
{
  @Override
  public int getNodeType()
  {
    return 8;
  }
  
  @Override
  public void toString(StringBuffer sb)
  {
    sb.append("<!DOCTYPE" + getText() + ">");
  }
}
