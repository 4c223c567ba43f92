/*
 * Abstract base for expression nodes; it answers true to isExpression and false to both the
 * annotation check and the array check.
 */
package javelin.java.ast;

import com.bea.languages.java.ast.IExpression;

public abstract class Expression
extends JavaNode
implements IExpression
{
  public boolean isExpression()
  { return true; }

  public boolean isAnnotationInstance()
  { return false; }

  public boolean isArray()
  { return false; }
}
