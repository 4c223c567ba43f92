package javelin.xml.ast;

import com.bea.languages.xml.ast.IEntityRefNode;

public class EntityRefNode extends SimpleTextNode implements IEntityRefNode
{
  @Override
  public int getNodeType()
  {
    return 9;
  }
  
  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  /**
   * Renders the stored text, not the name, so the text must hold the reference as written.
   */
  public void toString(StringBuffer sb)
  {
    sb.append(getText());
  }

  // ----- fields -------
  private String _name;
}
