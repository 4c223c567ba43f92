package javelin.java.ast;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.languages.java.ast.IJavaDocComment;

import java.util.Collections;
import java.util.List;

/**
 * Leaf node for a doc comment. The comment's content lives in a separate nested AST in the
 * "javadoc" language, not in this node's children.
 */
public class JavaDocComment
  extends JavaNode
  implements IJavaDocComment
{
  JavaDocComment( IAst javaDocAst )
  {
    _javaDocAst = javaDocAst;
  }

  JavaDocComment()
  {
  }

  /**
   * A comment without a nested AST, whose deprecated tag was looked up from its text.
   */
  JavaDocComment( boolean deprecated )
  {
    _deprecated = deprecated;
  }

  @Override
  public int getNodeType()
  {
    // Node type 100, which debug_nodeToConstant reports as COMMENT.
    return 100;
  }

  @Override
  public List<IAstNode> getChildren()
  {
    // Always empty; the nested javadoc AST is reached through getNestedAst instead.
    return Collections.emptyList();
  }

  @Override
  public boolean isLeaf()
  {
    return true;
  }

  @Override
  public ILanguage getNestedLanguage( IJavelin javelin )
  {
    return javelin.getLanguage( "javadoc" );
  }

  @Override
  public IAst getNestedAst()
  {
    return _javaDocAst;
  }

  void setNestedAst( IAst javaDocAst )
  {
    assert !_readOnly : new UnsupportedOperationException( "read-only object" );
    _javaDocAst = javaDocAst;
  }

  public boolean isTerminated()
  {
    return _isTerminated;
  }

  public boolean hasDeprecatedTag()
  {
    if( _javaDocAst == null )
    {
      return _deprecated;
    }
    // Without a nested AST the flag given at construction is returned. Otherwise the nested root
    // must be the javadoc AST's own JavaDocComment class, or this cast throws.
    return ((javelin.java.javadoc.ast.JavaDocComment)_javaDocAst.getRoot()).hasDeprecatedTag();
  }

  /**
   * The root node in a nested javadoc AST.
   * @see IJavaDocComment#getNestedAst()
   */
  private IAst _javaDocAst;

  /**
   * Whether this comment is terminated or not.
   */
  private boolean _isTerminated;

  /**
   * The deprecated tag of a comment without a nested AST.
   */
  private boolean _deprecated;
}
