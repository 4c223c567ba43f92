/*
 * Represents an XML comment, writing its stored text back inside comment delimiters without any
 * change.
 */
package javelin.xml.ast;

import com.bea.languages.xml.ast.ICommentNode;

public class CommentNode extends SimpleTextNode implements ICommentNode
{
  @Override
  public int getNodeType()
  {
    return 5;
  }
 
  @Override
  public void toString(StringBuffer sb)
  {
    sb.append("<!--" + getText() + "-->");
  }
}
