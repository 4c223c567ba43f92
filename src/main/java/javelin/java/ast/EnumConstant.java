/*
 * Represents one constant of an enum declaration: its name, constructor arguments, an optional
 * class body, annotations and a Javadoc comment. It also implements the class-instance-creation
 * interface and answers as a creation with no qualifier, no type and no type arguments, so code
 * that walks creation expressions can treat the constant's arguments like a constructor call. Each
 * list stays null until something is added, and the getters turn null into an immutable empty
 * list. Package-private setters fill the node while it is mutable, and getChildren exposes the
 * parts in source order.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;
import com.bea.languages.java.ast.IClassOrInterfaceType;
import com.bea.languages.java.ast.IEnumConstant;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IJavaDocComment;
import com.bea.languages.java.ast.IName;

import java.util.ArrayList;
import java.util.List;

public class EnumConstant
extends JavaNode
implements IEnumConstant
                 ,IClassInstanceCreationExpression
{
  private NameNode _name;
  private java.util.List<Expression> _args;
  /**
   * Comma tokens between the arguments, stored as the caller's list rather than a copy.
   */
  private List<IToken> _commaLocation;
  private IToken _headerLast;

  protected List<AnnotationInstance> _annotations;
  private java.util.List<ClassBodyDeclaration> _declarations;
  protected JavaDocComment _javaDocComment;
  /**
   * Computed in setJavaDocComment; it stays false until a comment with a deprecated tag is
   * attached.
   */
  protected boolean _isDeprecated = false;

  EnumConstant() {}

  /**
   * Copies args and bodyDecl into new lists only when they are non-empty, so a constant built with
   * empty lists reports hasArguments() and hasBody() as false, just like one built with nulls.
   */
  public EnumConstant(NameNode nameNode, java.util.List<Expression> args, java.util.List<ClassBodyDeclaration> bodyDecl)
  {
    _name = nameNode;
    if(args==null || args.isEmpty())
      ;
    else
      _args=new ArrayList<Expression>(args);
    if(bodyDecl==null || bodyDecl.isEmpty())
      ;
    else
      _declarations = new ArrayList<ClassBodyDeclaration>(bodyDecl);
  }

  public int getNodeType() { return 107; }

  public NameNode getName() { return _name; }

  /*package */ void setName(NameNode name)
  {
    // As in every setter of this class, the read-only check is an assert: it runs only when
    // assertions are enabled, and then it raises an AssertionError that carries the exception as
    // its detail.
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _name = name;
  }

  public IToken getHeaderLastToken()
  { return _headerLast; }

  /*package*/ void setHeaderLastToken(IToken token)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    _headerLast = token;
  }

  public List<ClassBodyDeclaration> getBodyDeclarations()
  {
    if(_declarations==null)
      return java.util.Collections.emptyList();
    return java.util.Collections.unmodifiableList(_declarations);
  }

  public boolean hasBody()
  { return (_declarations!=null) && ( !_declarations.isEmpty() ); }

  /*package*/ void addBodyDeclarations(List<ClassBodyDeclaration> decls)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    // Allocates the list on first use, sized to the incoming batch; decls must not be null,
    // because its size is read.
    if(_declarations==null)
      _declarations = new java.util.ArrayList<ClassBodyDeclaration>(decls.size());
    _declarations.addAll(decls);
  }

  /*package*/ void addBodyDeclaration(ClassBodyDeclaration decl)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    if(_declarations==null)
      _declarations = new java.util.ArrayList<ClassBodyDeclaration>(3);
    _declarations.add(decl);
  }

  /**
   * Answers false even though the node implements a creation-expression interface, so callers that
   * branch on isExpression() do not treat a constant as an expression.
   */
  public boolean isExpression()
  { return false; }

  /**
   * Qualifier and type are always null for an enum constant; getNameNode supplies its only name.
   */
  public IExpression getQualifier()
  { return null; }

  public IClassOrInterfaceType getType()
  { return null; }

  /**
   * Returns the same node as getName, typed as IName.
   */
  public IName getNameNode()
  { return _name; }

  public boolean isAnnotationInstance()
  { return false; }

  public boolean isArray()
  { return false; }

  /*********************************************************************
  *                                                                   *
  *                    Class instance creation management             *
  *                                                                   *
  *********************************************************************/
  public java.util.List<Expression> getArguments()
  {
    if (_args==null)
      return java.util.Collections.emptyList();
    return java.util.Collections.unmodifiableList(_args);
  }
  public int getNumArguments() {
    // Gives zero when no argument list was ever created, which includes a constant that was
    // constructed with an empty list.
    return _args==null?0:_args.size();
  }

  public boolean hasArguments()
  { return (_args!=null) && (!_args.isEmpty()); }

  /*package*/ void addArguments(java.util.List<Expression> args)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    // Appends to any arguments already present; the first call allocates the list at args.size(),
    // so args must not be null.
    if(_args==null)
      _args=new java.util.ArrayList<Expression>(args.size());
    _args.addAll(args);
  }

  /*package*/ void setCommaLocation(List<IToken> commaLocation)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    // Keeps the caller's list itself. getCommaLocation wraps it in a read-only view, but later
    // changes made by the caller still show through.
    _commaLocation = commaLocation;
  }

  public List<IToken> getCommaLocation()
  {
    if(_commaLocation==null)
      return java.util.Collections.emptyList();
    return java.util.Collections.unmodifiableList(_commaLocation);
  }


  public java.util.List<IAstNode> getChildren()
  {
    // Builds a new list on each call, ordered Javadoc, annotations, name, arguments, then body
    // declarations; the comma tokens and the header token are not children.
    java.util.List<IAstNode> kids = new java.util.ArrayList<IAstNode>();
    if (_javaDocComment != null)
      kids.add(_javaDocComment);
    if (_annotations != null)
      kids.addAll(_annotations);
    if (_name != null)
      kids.add(_name);
    if (_args != null)
      kids.addAll(_args);
    if (_declarations != null)
      kids.addAll(_declarations);
    return kids;
  }

  /*********************************************************************
  *                                                                   *
  *                    Annotation management                          *
  *                                                                   *
  *********************************************************************/
  public List<AnnotationInstance> getAnnotations()
  {
    if (_annotations == null)
      return java.util.Collections.emptyList();
    return java.util.Collections.unmodifiableList(_annotations);
  }

  public boolean hasAnnotation()
  { return (_annotations!=null) && ( !_annotations.isEmpty() ); }

  /*package*/ void setAnnotations(java.util.List<AnnotationInstance> annotations)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    // Appends when annotations already exist rather than replacing them; the first call copies the
    // given list, which therefore must not be null.
    if(_annotations==null)
      _annotations = new java.util.ArrayList<AnnotationInstance>(annotations);
    else
      _annotations.addAll(annotations);
  }

  /*********************************************************************
  *                                                                   *
  *                    Jave documentation management                  *
  *                                                                   *
  *********************************************************************/
  public IJavaDocComment getJavaDocComment()
  { return _javaDocComment; }

  public boolean hasJavaDocComment()
  { return _javaDocComment != null; }

  public boolean isDeprecated()
  { return _isDeprecated; }

  /*package*/ void setJavaDocComment(JavaDocComment javaDocComment)
  {
    assert(!_readOnly) : new UnsupportedOperationException("read-only object");
    // A null comment is ignored, leaving any earlier comment and the deprecated flag unchanged;
    // otherwise the flag is recomputed from the new comment's deprecated tag.
    if(javaDocComment == null)
      return;
    _javaDocComment = javaDocComment;
    _isDeprecated = _javaDocComment.hasDeprecatedTag();
  }

  /*********************************************************************
  *                                                                   *
  *                    Generic type management                        *
  *                                                                   *
  *********************************************************************/
  public boolean hasTypeArguments()
  { return false; }

  /**
   * Always empty, which matches hasTypeArguments returning false.
   */
  public List<? extends Type> getTypeArguments()
  { return java.util.Collections.emptyList(); }
}
