/*
 * Node with code 21 for one declared local variable: its name, type, modifiers, optional
 * initializer and any annotations. Annotations may be added after construction through
 * setAnnotations; the other parts are final. getChildren lists the parts in source order
 * (annotations, modifiers, type, name, initializer), leaving out any that are null.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.ILocalVariableDeclaration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocalVariableDeclaration
  extends JavaNode
  implements ILocalVariableDeclaration
{

  LocalVariableDeclaration( NameNode name, Type type, Modifiers modifiers,
                            VariableInitializer init, boolean fVarEncountered )
  {
    _name = name;
    _type = type;
    _modifiers = modifiers;
    _init = init;
  }

  @Override
  public int getNodeType()
  {
    return 21;
  }

  public boolean isFinal()
  {
    // False when there are no modifiers; for example bits 0x21 give 0x21 & 0x20 = 0x20, so the
    // result is true.
    return _modifiers != null && (_modifiers.getModifierBits() & 0x20) != 0 /* final flag in locals */;
  }

  public String getName()
  {
    // Null-safe, returning null when the declaration has no name node.
    return _name == null ? null : _name.getID();
  }

  public NameNode getNameNode()
  {
    return _name;
  }

  public Type getVarType()
  {
    return _type;
  }

  public Modifiers getModifiers()
  {
    return _modifiers;
  }

  public VariableInitializer getInitializer()
  {
    return _init;
  }

  public boolean hasAnnotation()
  {
    return _annotations != null && !_annotations.isEmpty();
  }

  public List<AnnotationInstance> getAnnotations()
  {
    if( _annotations == null )
    {
      return Collections.emptyList();
    }
    // A read-only view, so annotations added later by setAnnotations show through a list returned
    // earlier.
    return Collections.<AnnotationInstance>unmodifiableList( _annotations );
  }

  void setAnnotations( List<AnnotationInstance> annotations )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    // Null or empty input changes nothing, so the list is only created once there is something to
    // hold.
    if( annotations == null || annotations.isEmpty() )
    {
      return;
    }
    if( _annotations == null )
    {
      // The first call copies the input so later changes to the caller's list do not reach this
      // node; later calls append, so passing the same list twice duplicates its entries.
      _annotations = new ArrayList<AnnotationInstance>( annotations );
    }
    else
    {
      _annotations.addAll( annotations );
    }
  }

  @Override
  public List<IAstNode> getChildren()
  {
    // The capacity is only a hint; with annotations present the list grows past four.
    final List<IAstNode> kids = new ArrayList<IAstNode>( 4 );
    if( _annotations != null )
    {
      kids.addAll( _annotations );
    }
    if( _modifiers != null )
    {
      kids.add( _modifiers );
    }
    if( _type != null )
    {
      kids.add( _type );
    }
    if( _name != null )
    {
      kids.add( _name );
    }
    if( _init != null )
    {
      kids.add( _init );
    }
    return kids;
  }

  private final NameNode _name;

  private final Type _type;

  private final Modifiers _modifiers;

  private final VariableInitializer _init;

  /**
   * The applied annotations on this variable declaration.
   */
  private List<AnnotationInstance> _annotations;
}
