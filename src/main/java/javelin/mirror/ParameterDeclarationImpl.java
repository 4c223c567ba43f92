/*
 * Mirrors one method parameter, built either from an AST IFormalParameter with its file, or from
 * just a name and a resolved type when there is no declaration. The first form resolves its type
 * once at construction through the environment's locator. It later reads annotations, the final
 * modifier, its position and its written type name from the declaration node. The second form has
 * no position and no modifiers, and names its type by the resolved type's display name. Doc
 * comments are never available.
 */
package javelin.mirror;

import com.bea.compiler.ILineInfo;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.IModifiers;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.SourcePosition;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javelin.EnvironmentBuilder;
import javelin.java.IJavaLocator;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

/**
 * Implementation of ParameterDeclaration mirror interface.
 */
public class ParameterDeclarationImpl
        extends MirrorImpl
        implements ParameterDeclaration
{
  // === Fields ============================================================

  private final IFormalParameter _paramDecl;
  private final File _file;
  private final String _name;
  private final ITypeInfo _type;
  private final EnvironmentBuilder _toolEnv;

  // === Constructors (and friends) ========================================

  // --- Public -----------------------------------------------------------

  public ParameterDeclarationImpl(IFormalParameter decl, File file, EnvironmentBuilder toolEnv)
  {
    _paramDecl = decl;
    _file = file;
    // A declaration without a name node gets the empty string as its name.
    _name = decl.getName() == null ? "" : decl.getName().toString();
    IJavaLocator locator = Utilities.getLocator(toolEnv);
    // The type is resolved once, here, through the locator from the parameter's type node. With no
    // locator it stays null, and getType passes null on to Utilities.createMirrorType.
    _type = locator == null ? null : (ITypeInfo) locator.getDeclaredEntity(decl.getParamType());
    _toolEnv = toolEnv;
  }

  @Override
  public int getInstanceType()
  {
    return MirrorImpl.TYPE_FORMAL_PARAMETER;
  }

  /**
   * Builds a parameter with no AST node or file, so getPosition returns null and getModifiers
   * returns an empty list.
   */
  public ParameterDeclarationImpl(String name, ITypeInfo type, EnvironmentBuilder toolEnv)
  {
    _paramDecl = null;
    _file = null;
    _name = name;
    _type = type;
    _toolEnv = toolEnv;
  }

  // === Methods ===========================================================

  // --- Public -----------------------------------------------------------

  public void accept(DeclarationVisitor visitor)
  {
    visitor.visitParameterDeclaration(this);
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.Declaration#getAnnotationMirrors()
   */
  @SuppressWarnings("unchecked")
  public Collection<AnnotationMirror> getAnnotationMirrors()
  {
    // Annotations come from the locator rather than the type system, so without a locator the
    // parameter has none.
    IJavaLocator locator = Utilities.getLocator(_toolEnv);
    if (locator == null)
    {
      return Collections.emptyList();
    }
    Collection<IAnnotation> instances = locator.getFormalParameterAnnotations(_paramDecl);
    if (instances == null || instances.isEmpty())
    {
      return Collections.emptyList();
    }

    int size = instances.size();
    List<AnnotationMirror> result = new ArrayList<AnnotationMirror>(size);
    Iterator<IAnnotation> it = instances.iterator();
    while (it.hasNext())
    {
      IAnnotation instance = it.next();
      // Each annotation the locator reports becomes one mirror, in iteration order.
      result.add(new AnnotationMirrorImpl(instance, _toolEnv));
    }
    return result;
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.Declaration#getAnnotation(java.lang.Class)
   */
  @SuppressWarnings("unchecked")
  public <A extends Annotation> A getAnnotation(Class<A> annotationType)
  {
    IJavaLocator locator = Utilities.getLocator(_toolEnv);
    if (locator == null)
    {
      return null;
    }
    Collection<IAnnotation> instances = locator.getFormalParameterAnnotations(_paramDecl);
    if (instances == null || instances.isEmpty())
    {
      return null;
    }

    // The requested class's binary name is converted to a Name once, then compared with each
    // annotation's type name.
    Name typeName = _toolEnv.getCPL().getApplication().toName(annotationType.getName());
    IAnnotation instance = null;
    Iterator<IAnnotation> it = instances.iterator();
    while (it.hasNext())
    {
      IAnnotation ann = it.next();
      Name name = ann.getAnnotationType().getName();
      // The first annotation whose type name matches wins. Annotations whose type has no name
      // never match.
      if (name != null && name.equals(typeName))
      {
        instance = ann;
        break;
      }
    }
    if (instance == null)
    {
      return null;
    }

    AnnotationMirrorImpl annoMirror = new AnnotationMirrorImpl(instance, _toolEnv);
    AnnotationInvocationHandler handler = new AnnotationInvocationHandler(annoMirror, annotationType);

    // The proxy is defined in the annotation's own class loader and forwards its method calls to
    // the handler over the mirror.
    A annoProxy = (A)
    Proxy.newProxyInstance(annotationType.getClassLoader(),
                           new Class[] { annotationType },
                           handler);

    return annoProxy;
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.ParameterDeclaration#getDocComment()
   */
  public String getDocComment()
  {
    return null;
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.ParameterDeclaration#getModifiers()
   */
  public Collection<Modifier> getModifiers()
  {
    // Only a declaration node can carry modifiers.
    if (_paramDecl == null)
    {
      return Collections.emptyList();
    }

    IModifiers mods = _paramDecl.getModifiers();
    // final is the only modifier reported, returned in a new single-element list.
    if (mods != null && mods.isFinal())
    {
      List<Modifier> results = new ArrayList<Modifier>(1);
      results.add(Modifier.FINAL);
      return results;
    }
    return Collections.emptyList();
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.ParameterDeclaration#getPosition()
   */
  public SourcePosition getPosition()
  {
    // Parameters built from a name and a type have no declaration or file
    if (_paramDecl == null || _file == null)
    {
      return null;
    }

    // Without a locator only the file is known
    IJavaLocator locator = Utilities.getLocator(_toolEnv);
    if (locator == null)
    {
      return new SourcePositionImpl(_file);
    }

    // The span covers the whole formal parameter node. The AST token stream's line info is passed
    // along to map its offsets.
    ILineInfo lineInfo = locator.getAst().getTokenStream().getAbsoluteLineInfo();
    return new SourcePositionImpl(_paramDecl.getStartingOffset(), _paramDecl.getEndingOffset(), lineInfo, _file);
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.ParameterDeclaration#getSimpleName()
   */
  public String getSimpleName()
  {
    return _name;
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.ParameterDeclaration#getType()
   */
  public TypeMirror getType()
  {
    return Utilities.createMirrorType(_type, _toolEnv);
  }

  @Override
  public String toString()
  {
    return _name;
  }

  /**
   * The type as written in source, a variable arity one as an array. For parameters built
   * without a declaration, the resolved type's name.
   */
  public String getTypeName()
  {
    if (_paramDecl == null)
    {
      // A parameter built from a name and a type uses the resolved type's display name.
      return _type.getDisplayName();
    }
    if (_paramDecl.getParamType() == null)
    {
      return null;
    }
    // The written type text comes from the AST node. A variable arity parameter gets "[]"
    // appended, so it reads as the array it receives.
    return _paramDecl.getParamType().toString() + (_paramDecl.isVarArg() ? "[]" : "");
  }

  /**
   * Null for parameters built from a name and a type.
   */
  public File getFile()
  {
    return _file;
  }

  public IFormalParameter getFormalParameter()
  {
    return _paramDecl;
  }
}
