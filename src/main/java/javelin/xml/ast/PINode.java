/*
 * Represents a processing instruction, writing its stored text unchanged between the opening and
 * closing instruction markers.
 */
package javelin.xml.ast;

import com.bea.languages.xml.ast.IProcessingInstructionNode;

public class PINode extends SimpleTextNode implements IProcessingInstructionNode
{
  @Override
  public int getNodeType()
  {
    return 4;
  }
  
  @Override
  public void toString(StringBuffer sb)
  {
    sb.append("<?" + getText() + "?>");
  }
}
