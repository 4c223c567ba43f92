/*
 * Node for a method or a constructor, decided by the final _isMethod flag, which also sets the
 * node code to 11 or 14. Of the three constructors, the widest takes a name, annotations and type
 * parameters, a second takes no name, and the third leaves every part to be filled in later by
 * package-private setters, each guarded by a read-only assert. Stored lists are copies, and the
 * getters return read-only views or empty lists when nothing is stored. getChildren lists the
 * parts in source order.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IAnnotationMemberValue;
import com.bea.languages.java.ast.IMethodDeclaration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MethodDeclaration
  extends ClassBodyDeclaration
  implements IMethodDeclaration
{

  /**
   * Rejects a return type on a constructor but, unlike the next constructor, accepts a method with
   * none; null or empty lists leave their fields null, and non-empty ones are copied.
   */
  public MethodDeclaration( NameNode nameNode, boolean isMethod, Modifiers mod, Type returnType,
                            List<ClassOrInterfaceType> throwList, List<FormalParameter> parameters,
                            Block body, List<AnnotationInstance> annotations, List<TypeParameter> typeParams )
  {
    // The annotations go to the superclass constructor rather than to a field of this class.
    super( annotations );
    _name = nameNode;
    _isMethod = isMethod;
    if( !isMethod && returnType != null )
    {
      throw new IllegalArgumentException( "constructor cannot have return type" );
    }
    _returnType = returnType;
    _modifiers = mod;
    if( throwList != null && !throwList.isEmpty() )
    {
      _throwList = new ArrayList<ClassOrInterfaceType>( throwList );
    }
    if( parameters != null && !parameters.isEmpty() )
    {
      _parameters = new ArrayList<FormalParameter>( parameters );
    }
    if( typeParams != null && !typeParams.isEmpty() )
    {
      _typeParams = new ArrayList<TypeParameter>( typeParams );
    }
    _body = body;
  }

  /**
   * Takes no name, annotations or type parameters and checks the return type both ways; lists are
   * copied whenever they are non-null, so an empty list leaves an empty, non-null field.
   */
  public MethodDeclaration( boolean isMethod, Modifiers mod, Type returnType,
                            List<ClassOrInterfaceType> throwList,
                            List<FormalParameter> parameters, Block body )
  {
    _isMethod = isMethod;
    if( isMethod && returnType == null )
    {
      throw new IllegalArgumentException( "method must have return type" );
    }
    if( !isMethod && returnType != null )
    {
      throw new IllegalArgumentException( "constructor cannot have return type" );
    }
    _returnType = returnType;
    _modifiers = mod;
    if( throwList != null )
    {
      _throwList = new ArrayList<ClassOrInterfaceType>( throwList );
    }
    if( parameters != null )
    {
      _parameters = new ArrayList<FormalParameter>( parameters );
    }
    _body = body;
  }

  MethodDeclaration( boolean isMethod )
  {
    _isMethod = isMethod;
  }

  @Override
  public int getNodeType()
  {
    // 11 and 14 are the METHODDECLARATION and CONSTRUCTORDECLARATION codes in
    // debug_nodeToConstant.
    return _isMethod ? 11 : 14;
  }

  public IToken getBodyStartToken()
  {
    return _bodyStart;
  }

  void setBodyStartToken( IToken token )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    _bodyStart = token;
  }

  public IToken getHeaderFirstToken()
  {
    return _headerFirst;
  }

  void setHeaderFirstToken( IToken token )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    _headerFirst = token;
  }

  public IToken getHeaderLastToken()
  {
    return _headerLast;
  }

  void setHeaderLastToken( IToken token )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    _headerLast = token;
  }

  public boolean isConstructor()
  {
    return !_isMethod;
  }

  public boolean isMethod()
  {
    return _isMethod;
  }

  public String getName()
  {
    return _name == null ? null : _name.getID();
  }

  public NameNode getNameNode()
  {
    return _name;
  }

  void setName( NameNode name )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    _name = name;
  }


  public Modifiers getModifiers()
  {
    return _modifiers;
  }

  void setModifiers( Modifiers mod )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    _modifiers = mod;
  }

  public Type getReturnType()
  {
    return _returnType;
  }

  void setReturnType( Type retType )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    // Mirrors the constructor check, but only when assertions are enabled.
    assert _isMethod : "cannot set return type on constructor";
    _returnType = retType;
  }

  public int getNumParameters()
  {
    return _parameters == null ? 0 : _parameters.size();
  }

  public List<FormalParameter> getParameters()
  {
    if( _parameters == null )
    {
      return Collections.emptyList();
    }
    return Collections.<FormalParameter>unmodifiableList( _parameters );
  }

  /**
   * @invariant _parameters != null
   * @return the last parameter
   */
  FormalParameter getLastParameter()
  {
    // With assertions off, a null list throws NullPointerException here, and an empty list, which
    // the second constructor can leave, makes get(-1) throw; with three parameters the index is 2.
    assert _parameters != null;
    return _parameters.get( _parameters.size() - 1 );
  }

  void addParameter( FormalParameter param )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    // A null parameter is ignored; the list is created with capacity five on the first real add.
    if( param == null )
    {
      return;
    }
    if( _parameters == null )
    {
      _parameters = new ArrayList<FormalParameter>( 5 );
    }
    _parameters.add( param );
  }

  public List<ClassOrInterfaceType> getThrowList()
  {
    if( _throwList == null )
    {
      return Collections.emptyList();
    }
    return Collections.<ClassOrInterfaceType>unmodifiableList( _throwList );
  }

  void addThrowTypes( List<ClassOrInterfaceType> types )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    // types must not be null, since both size() and addAll dereference it; the types are appended
    // to any already present.
    if( _throwList == null )
    {
      _throwList = new ArrayList<ClassOrInterfaceType>( types.size() );
    }
    _throwList.addAll( types );
  }

  public Block getBody()
  {
    return _body;
  }

  void setBlock( Block blk )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    _body = blk;
  }

  public IAnnotationMemberValue getDefaultValue()
  {
    return _default;
  }

  void setDefaultValue( IAnnotationMemberValue defaultValue )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    _default = defaultValue;
  }

  @Override
  public List<IAstNode> getChildren()
  {
    final List<IAstNode> kids = new ArrayList<IAstNode>();
    // The superclass adds its children first, so they come before the modifiers.
    super.getChildren( kids );
    if( _modifiers != null )
    {
      kids.add( _modifiers );
    }
    if( _returnType != null )
    {
      kids.add( _returnType );
    }
    if( _name != null )
    {
      kids.add( _name );
    }
    if( _parameters != null )
    {
      kids.addAll( _parameters );
    }
    if( _throwList != null )
    {
      kids.addAll( _throwList );
    }
    // A default value is listed after the throws types and before any body.
    if( _default != null )
    {
      kids.add( _default );
    }
    if( _body != null )
    {
      kids.add( _body );
    }
    return kids;
  }

  private NameNode _name;

  private Modifiers _modifiers;

  private Type _returnType;

  private List<FormalParameter> _parameters;

  private List<ClassOrInterfaceType> _throwList;

  private Block _body;

  /**
   * The header and body-start tokens stay null until their setters are called.
   */
  private IToken _headerFirst;
  private IToken _headerLast;
  private IToken _bodyStart;

  /**
   * Final, so a node stays a method or a constructor for its whole life, and getNodeType never
   * changes.
   */
  private final boolean _isMethod;

  /**
   * The default member value of the annotation method.
   */
  private IAnnotationMemberValue _default;
}
