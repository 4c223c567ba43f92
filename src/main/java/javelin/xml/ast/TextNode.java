/*
 * Character data node that writes its text verbatim; whether it is whitespace is fixed by the
 * creator at construction and never recomputed.
 */
package javelin.xml.ast;

import com.bea.languages.xml.ast.ITextNode;

public class TextNode extends SimpleTextNode implements ITextNode
{
  public TextNode(boolean isWhiteSpace)
  {
    _isWhiteSpace = isWhiteSpace;
  }

  @Override
  public int getNodeType()
  {
    return 3;
  }

  public boolean isWhiteSpace()
  {
    return _isWhiteSpace;
  }

  @Override
  public void toString(StringBuffer sb)
  {
    sb.append(this.getText());
  }

  // ----- fields ----
  private final boolean _isWhiteSpace;
}
