/*
 * Statement node with code 20 for a local-variable declaration that can declare several variables.
 * The declarations sit in one Object field that is null, a single LocalVariableDeclaration, or a
 * List, so a one-variable statement needs no list. addDeclarations moves the field between these
 * states, and each getter branches on which state it finds. getModifiers and getType are read from
 * the first declaration.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.ILocalVariableDeclarationStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocalVariableDeclarationStatement
  extends Statement
  implements ILocalVariableDeclarationStatement
{

  LocalVariableDeclarationStatement( List declarations )
  {
    // The list reference is stored as given, not copied, so later changes to the caller's list
    // show here and addDeclarations appends to that same list.
    _declarations = declarations;
  }

  @Override
  public int getNodeType()
  {
    return 20;
  }

  public int getNumDeclarations()
  {
    if( _declarations == null )
    {
      return 0;
    }
    // A list reports its size and a lone declaration counts as one; for example, after adding a
    // and then b the field is a two-element list and this returns 2.
    if( _declarations instanceof List )
    {
      return ((List)_declarations).size();
    }
    return 1;
  }

  public List<LocalVariableDeclaration> getDeclarations()
  {
    if( _declarations == null )
    {
      return Collections.emptyList();
    }
    if( _declarations instanceof List )
    {
      // A stored list comes back as a read-only view; a lone declaration is wrapped in a new
      // one-element list that the caller may change without effect.
      return Collections.<LocalVariableDeclaration>unmodifiableList( (List<LocalVariableDeclaration>)_declarations );
    }
    List<LocalVariableDeclaration> result = new ArrayList<LocalVariableDeclaration>( 1 );
    result.add( (LocalVariableDeclaration)_declarations );
    return result;
  }

  void addDeclarations( LocalVariableDeclaration decl )
  {
    // Adding a, b, then c moves the field from a, to a new list [a, b], to [a, b, c]; only the
    // second add allocates a list.
    if( _declarations == null )
    {
      _declarations = decl;
    }
    else if( _declarations instanceof List )
    {
      ((List)_declarations).add( decl );
    }
    else
    {
      List<LocalVariableDeclaration> declList = new ArrayList<LocalVariableDeclaration>( 4 );
      declList.add( (LocalVariableDeclaration)_declarations );
      declList.add( decl );
      _declarations = declList;
    }
  }

  /**
   * Returns the first declaration, or null if there is none.
   */
  LocalVariableDeclaration getFirst()
  {
    if( _declarations == null )
    {
      return null;
    }
    // A lone declaration is returned directly; otherwise the first list element is used, and an
    // empty list makes get(0) throw IndexOutOfBoundsException.
    if( _declarations instanceof LocalVariableDeclaration )
    {
      return (LocalVariableDeclaration)_declarations;
    }
    List list = (List)_declarations;
    return ((List<LocalVariableDeclaration>)_declarations).get( 0 );
  }

  public Modifiers getModifiers()
  {
    // Returns null when the statement holds no declarations.
    LocalVariableDeclaration decl = getFirst();
    if( decl == null )
    {
      return null;
    }
    return decl.getModifiers();
  }

  public Type getType()
  {
    LocalVariableDeclaration decl = getFirst();
    if( decl == null )
    {
      return null;
    }
    return decl.getVarType();
  }

  @Override
  public List<IAstNode> getChildren()
  {
    List<IAstNode> kids = new ArrayList<IAstNode>();
    if( _declarations == null )
    {
      return Collections.emptyList();
    }
    // A fresh copy, so callers may change the returned list without touching this node.
    return new ArrayList<IAstNode>( getDeclarations() );
  }

  /**
   * Null, a single LocalVariableDeclaration, or a List of them.
   */
  private Object _declarations;
}
