/*
 * Node with code 106 for an array of annotation member values, kept in the order they were given
 * or added. The list is created lazily, so an empty array leaves it null and both getters then
 * return empty lists. The three is* methods report this node as an array, never as an expression
 * or an annotation instance.
 */
package javelin.java.ast;

import com.bea.compiler.AstNode;
import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IAnnotationMemberValue;
import com.bea.languages.java.ast.IMemberValueArrayInitializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MemberValueArrayInitializer
  extends JavaNode
  implements IMemberValueArrayInitializer
{
  MemberValueArrayInitializer()
  {
  }

  public MemberValueArrayInitializer( List<AstNode> values )
  {
    // The input is copied; null or empty input leaves the field null.
    if( values != null && !values.isEmpty() )
    {
      _memberValues = new ArrayList<AstNode>( values );
    }
  }

  @Override
  public int getNodeType()
  {
    return 106;
  }

  public List<AstNode> getMemberValues()
  {
    if( _memberValues == null )
    {
      return Collections.emptyList();
    }
    return Collections.<AstNode>unmodifiableList( _memberValues );
  }

  void addMemberValue( IAnnotationMemberValue memberValue )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    if( _memberValues == null )
    {
      _memberValues = new ArrayList<AstNode>( 4 );
    }
    // The cast throws ClassCastException for a member value that is not an AstNode.
    _memberValues.add( (AstNode)memberValue );
  }

  @Override
  public List<IAstNode> getChildren()
  {
    if( _memberValues == null )
    {
      return Collections.emptyList();
    }
    // A copy, so changes to the returned list do not reach the stored values.
    return new ArrayList<IAstNode>( _memberValues );
  }

  public boolean isAnnotationInstance()
  {
    return false;
  }

  public boolean isArray()
  {
    return true;
  }

  public boolean isExpression()
  {
    return false;
  }

  /**
   * A list of AnnotationMemberValues and/or arrays of AnnotationMemberValues.
   */
  private List<AstNode> _memberValues;
}
