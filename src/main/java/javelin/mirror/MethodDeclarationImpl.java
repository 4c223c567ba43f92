package javelin.mirror;

import com.bea.languages.java.ast.IMethodDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.DeclarationVisitor;

import javelin.EnvironmentBuilder;
import javelin.java.IJavaLocator;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;

public class MethodDeclarationImpl
        extends ExecutableDeclarationImpl
        implements MethodDeclaration
{
  public MethodDeclarationImpl(IMethod method, EnvironmentBuilder toolEnv)
  {
    super(toolEnv, method);
  }

  @Override
  public int getInstanceType()
  {
    return MirrorImpl.TYPE_METHOD;
  }

  public void accept(DeclarationVisitor visitor)
  {
    visitor.visitMethodDeclaration(this);
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.MethodDeclaration#getReturnType()
   */
  public TypeMirror getReturnType()
  {
    ITypeInfo returnType = getMethod().getReturnType();
    return Utilities.createMirrorType(returnType, _toolEnv);
  }

  /**
   * Gives the return type as written in source, read from the AST rather than resolved. Without a
   * locator, the resolved type's name; null when the node has no return type.
   */
  public String getReturnTypeName()
  {
    IJavaLocator locator = getLocator();
    if (locator == null)
    {
      return getMethod().getReturnType().getDisplayName();
    }
    // The cast assumes the entity's AST node is a method declaration.
    IMethodDeclaration decl = (IMethodDeclaration) locator.getAstNode(_entity);

    if (null == decl || null == decl.getReturnType())
    {
      return null;
    }

    return decl.getReturnType().toString();
  }
}
