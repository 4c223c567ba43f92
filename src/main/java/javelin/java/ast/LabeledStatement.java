/*
 * Statement node with code 24 that holds a label name and the statement it labels; package code
 * may replace either part until the node becomes read-only.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.ILabeledStatement;

import java.util.ArrayList;
import java.util.List;

public final class LabeledStatement
  extends Statement
  implements ILabeledStatement
{

  LabeledStatement( NameNode label )
  {
    _label = label;
  }

  @Override
  public int getNodeType()
  {
    return 24;
  }

  public String getLabel()
  {
    // Unlike getChildren, this does not guard against a missing label and throws
    // NullPointerException when _label is null.
    return _label.getID();
  }

  public NameNode getLabelNode()
  {
    return _label;
  }

  void setLabel( NameNode label )
  {
    // Checked only when assertions are enabled; the exception object is used as the assertion
    // message, not thrown.
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    _label = label;
  }

  public Statement getStatement()
  {
    return _statement;
  }

  void setStatement( Statement stmt )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    _statement = stmt;
  }

  @Override
  public List<IAstNode> getChildren()
  {
    // The label comes before the statement, as in the source. Null parts are left out.
    List<IAstNode> kids = new ArrayList<IAstNode>( 2 );
    if( _label != null )
    {
      kids.add( _label );
    }
    if( _statement != null )
    {
      kids.add( _statement );
    }
    return kids;
  }

  private NameNode _label;

  private Statement _statement;
}
