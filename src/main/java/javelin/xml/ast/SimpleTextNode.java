/*
 * Base for nodes whose content is one string; subclasses supply the type code and the markup
 * wrapped around the text.
 */
package javelin.xml.ast;

public abstract class SimpleTextNode extends XmlNode
{
  public String getText()
  {
    return _text;
  }

  @Override
  public int getTextSize() {
    return _text.length();
  }
  
  public void setText(String text)
  {
    _text = text;
  }

  // ------ fields ------
  private String _text;
  
  @Override
  abstract public void toString(StringBuffer sb);
}
