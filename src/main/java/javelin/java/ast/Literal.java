/*
 * Immutable leaf expression with node code 0 that holds a literal's type code and its source text,
 * both fixed at construction.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.ILiteral;

import java.util.Collections;
import java.util.List;

public final class Literal extends Expression
  implements ILiteral
{
  public Literal( int type, String value )
  {
    _type = type;
    _value = value;
  }

  @Override
  public int getNodeType()
  {
    return 0;
  }

  /**
   * Returns the code passed to the constructor, which is separate from getNodeType, always 0.
   */
  public int getTypeCode()
  {
    return _type;
  }

  public String getValue()
  {
    return _value;
  }

  @Override
  public boolean isLeaf()
  {
    return true;
  }

  @Override
  public List<IAstNode> getChildren()
  {
    return Collections.emptyList();
  }

  /**
   * Type code of the literal.
   */
  private final int _type;

  /**
   * The string representation of the literal.
   */
  private final String _value;
}
