/*
 * Mirrors one declared member for the annotation-processing mirror API by reading an
 * IDeclaredEntity together with the EnvironmentBuilder that resolves its types and locates its
 * source. The declaring type, annotations, modifiers and simple name come from the entity itself.
 * The doc comment and source position need the AST node that the environment's locator maps the
 * entity to, and fall back to null or a file-only position when there is no locator or node.
 * Annotations are returned either as mirrors or as dynamic proxies of the requested annotation
 * interface. Equality and hashing delegate to the entity, so separate mirrors of one entity
 * compare equal.
 */
package javelin.mirror;

import com.bea.compiler.IAstNode;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITokenStream;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.IEnumConstant;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.ITypeParameter;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.util.SourcePosition;

import java.lang.annotation.Annotation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javelin.EnvironmentBuilder;
import javelin.java.IJavaLocator;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

/**
 * Abstract class representing a MemberDeclaration.
 */
public abstract class MemberDeclarationImpl
        extends MirrorImpl
        implements MemberDeclaration
{
  // === Fields ============================================================

  /**
   * The ToolEnvironment.
   */
  protected final EnvironmentBuilder _toolEnv;

  /**
   * The declared entity.
   */
  protected final IDeclaredEntity _entity;

  // === Constructors (and friends) ========================================

  // --- Public -----------------------------------------------------------

  /**
   * Constructor.
   * 
   * @param toolEnv
   *        The tool environment.
   * @param entity
   *        The entity being mirrored.
   */
  public MemberDeclarationImpl(EnvironmentBuilder toolEnv, IDeclaredEntity entity)
  {
    _toolEnv = toolEnv;
    _entity = entity;
  }

  // === Methods ===========================================================

  // --- Public -----------------------------------------------------------

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.MemberDeclaration#getDeclaringType()
   */
  public TypeDeclarationImpl getDeclaringType()
  {
    ITypeInfo outerType = _entity.getOuterType();
    // A null or no-type outer type means the member has no enclosing type, so there is no
    // declaring type to mirror.
    if (outerType == null || outerType.isNoType())
    {
      return null;
    }

    // If it's a parameterized type, use the declared type
    if (outerType.isParameterizedClass())
    {
      // A member seen through a parameterized type is reported against the generic declaration
      // rather than the instantiation with its type arguments.
      outerType = ((IParamType) outerType).getTypeDeclaration();
    }
    TypeDeclarationImpl result = Utilities.createReferenceType(outerType, _toolEnv);

    // If created type is an error type, return null
    if (result.getInstanceType() == TYPE_ERROR)
    {
      result = null;
    }

    return result;
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.Declaration#getAnnotationMirrors()
   */
  @SuppressWarnings("unchecked")
  public Collection<AnnotationMirror> getAnnotationMirrors()
  {
    List<? extends IAnnotation> instances = _entity.getAnnotations();
    int size = instances.size();
    // With no annotations the shared immutable empty list is returned instead of allocating, so
    // callers must not add to it.
    if (size == 0)
    {
      return Collections.emptyList();
    }
    // One mirror per annotation, in the entity's order, each bound to the same environment.
    List<AnnotationMirror> result = new ArrayList<AnnotationMirror>(size);
    for (int i = 0; i < size; i++)
    {
      IAnnotation instance = instances.get(i);
      result.add(new AnnotationMirrorImpl(instance, _toolEnv));
    }
    return result;
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.Declaration#getAnnotation(java.lang.Class)
   */
  public <A extends Annotation> A getAnnotation(Class<A> annotationType)
  {
    // Delegates to the static overload below with this mirror's entity and environment.
    return getAnnotation(_entity, _toolEnv, annotationType);
  }

  /**
   * Returns a proxy implementing annotationType whose method calls are answered by an
   * AnnotationInvocationHandler over the annotation's mirror. Returns null when the entity carries
   * no annotation of that type.
   */
  public static <A extends Annotation> A getAnnotation(IDeclaredEntity entity,
                                                       EnvironmentBuilder env,
                                                       Class<A> annotationType)
  {
    List instances = entity.getAnnotations();
    // An entity without any annotations returns null before the class name is converted into the
    // type system's Name.
    int size = instances.size();
    if (size == 0)
    {
      return null;
    }

    // The binary name from Class.getName is turned into a Name through the class path's
    // application, so that the entity can be searched by that name.
    Name typeName = env.getCPL().getApplication().toName(annotationType.getName());
    IAnnotation instance = entity.getAnnotation(typeName);
    if (instance == null)
    {
      return null;
    }

    AnnotationMirrorImpl annoMirror = new AnnotationMirrorImpl(instance, env);
    AnnotationInvocationHandler handler = new AnnotationInvocationHandler(annoMirror, annotationType);

    // The proxy is defined in the annotation class's own loader, so the interface it implements is
    // the caller's Class object and the cast to A holds.
    A annoProxy = (A) Proxy.newProxyInstance(annotationType.getClassLoader(),
                                             new Class[] { annotationType },
                                             handler);
    return annoProxy;
  }

  /**
   * Returns the doc comment text. It is null when there is no locator, no AST node for the entity,
   * a node kind outside the switch, or no doc comment on the node.
   */
  public String getDocComment()
  {
    IJavaLocator locator = getLocator();
    if (locator == null)
    {
      return null;
    }
    // The locator maps the entity to its declaration node in the AST it holds; without a node
    // there is nothing to read a comment from.
    IAstNode node = locator.getAstNode(_entity);
    if (node == null)
    {
      return null;
    }

    // Node types: 8 class, 10 field, 11 method, 14 constructor declaration, 107 enum constant
    IAstNode javaDoc = null;
    switch (node.getNodeType())
    {
      case 8:
        javaDoc = ((IClassDeclaration) node).getJavaDocComment();
        break;
      case 10:
        javaDoc = ((IFieldDeclaration) node).getJavaDocComment();
        break;
      case 11:
      case 14:
        javaDoc = ((IMethodDeclaration) node).getJavaDocComment();
        break;
      case 107:
        javaDoc = ((IEnumConstant) node).getJavaDocComment();
        break;
      default:
        break;
    }

    if (javaDoc == null)
    {
      return null;
    }

    // The comment is one token of the source.
    ITokenStream tokens = locator.getAst().getTokenStream();
    // The starting offset of the doc comment node finds its token in the AST's stream. That
    // token's whole text, delimiters included, is stripped by getDocCommentText.
    return getDocCommentText(tokens.getText(tokens.getTokenAtOffset(javaDoc.getStartingOffset(), false)));
  }

  /**
   * The text of a doc comment without "/**", the closing delimiter and, on each line, the
   * blanks and asterisks that lead it (a line without asterisks keeps its blanks). The blanks
   * after "/**" and a blank first or last line are left out: "/**\n * A widget.\n *&#47;"
   * gives " A widget.\n".
   */
  private static String getDocCommentText(String comment)
  {
    int end = comment.length() >= 5 && comment.endsWith("*/") ? comment.length() - 2 : comment.length();
    // The limit of -1 keeps trailing empty strings, so the line that held the closing delimiter
    // still reaches the blank-last-line check.
    String[] lines = comment.substring(3, end).split("\r\n|\r|\n", -1);
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < lines.length; i++)
    {
      String line = lines[i];
      int start = 0;
      // Leading spaces, tabs and form feeds are measured before deciding whether the line starts
      // with asterisks.
      while (start < line.length() && " \t\f".indexOf(line.charAt(start)) >= 0)
        start++;
      if (start < line.length() && line.charAt(start) == '*')
      {
        // Every leading asterisk is skipped, so "  ** x" keeps " x".
        while (start < line.length() && line.charAt(start) == '*')
          start++;
      }
      else if (i > 0)
      {
        // A blank last line ends the loop, though the break already written after the line before
        // it stays.
        if (i == lines.length - 1 && start == line.length())
          break;
        // Any other line without a leading asterisk keeps its blanks, so indentation in comments
        // written without asterisks is preserved.
        start = 0;
      }
      if (i == 0 && start == line.length() && lines.length > 1)
        continue;
      text.append(line.substring(start));
      // Breaks go only between lines, and every \r\n or \r becomes \n.
      if (i < lines.length - 1)
        text.append('\n');
    }
    return text.toString();
  }

  /**
   * Returns null unless type comes from source. Without a locator, or without an AST node for the
   * entity, the position covers only the declaring file.
   */
  static SourcePosition getPosition(ITypeInfo type, IDeclaredEntity entity, EnvironmentBuilder env)
  {
    if (type == null || false == type.isSource())
    {
      return null;
    }

    IJavaLocator locator = Utilities.getLocator(env);
    if (locator == null)
    {
      return new SourcePositionImpl(type.getDeclaringFile().getIFile().getFile());
    }

    IAstNode declNode = locator.getAstNode(entity);
    if (declNode == null)
    {
      return new SourcePositionImpl(type.getDeclaringFile().getIFile().getFile());
    }
    // Node types: 8 class, 10 field, 11 method, 14 constructor, 110 type parameter
    IName name = null;
    switch (declNode.getNodeType())
    {
      case 8:
        name = ((IClassDeclaration) declNode).getNameNode();
        break;
      case 10:
        name = ((IFieldDeclaration) declNode).getNameNode();
        break;
      case 11:
      case 14:
        name = ((IMethodDeclaration) declNode).getNameNode();
        break;
      case 110:
        name = ((ITypeParameter) declNode).getTypeVariable();
        break;
      default:
        break;
    }
    // The span narrows to the name identifier when the node kind has one, and otherwise covers the
    // whole declaration node, so a field reports just its name.
    int start, end;
    if (name == null)
    {
      start = declNode.getStartingOffset();
      end = declNode.getEndingOffset();
    }
    else
    {
      start = name.getStartingOffset();
      end = name.getEndingOffset();
    }
    // The AST token stream's line info is passed along with the offsets so that the position can
    // map them to lines.
    ILineInfo lineInfo = locator.getAst().getTokenStream().getAbsoluteLineInfo();
    return new SourcePositionImpl(start, end, lineInfo, type.getDeclaringFile().getIFile().getFile());
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.Declaration#getModifiers()
   */
  public Collection<Modifier> getModifiers()
  {
    // At most one access modifier is added, checked as public, then private, then protected.
    // Package access adds none.
    List<Modifier> result = new ArrayList<Modifier>(4);
    if (_entity.isPublic())
    {
      result.add(Modifier.PUBLIC);
    }
    else if (_entity.isPrivate())
    {
      result.add(Modifier.PRIVATE);
    }
    else if (_entity.isProtected())
    {
      result.add(Modifier.PROTECTED);
    }
    // Bit flags of the entity's modifier mask
    int mods = _entity.getModifiers();
    // Each remaining flag is tested on its own and appended in this fixed order, so a mask of 0x14
    // yields FINAL and then STATIC after any access modifier.
    if ((mods & 8) > 0)
    {
      result.add(Modifier.ABSTRACT);
    }
    if ((mods & 0x10) > 0)
    {
      result.add(Modifier.FINAL);
    }
    if ((mods & 0x20) > 0)
    {
      result.add(Modifier.NATIVE);
    }
    if ((mods & 4) > 0)
    {
      result.add(Modifier.STATIC);
    }
    if ((mods & 0x200) > 0)
    {
      result.add(Modifier.STRICTFP);
    }
    if ((mods & 0x40) > 0)
    {
      result.add(Modifier.SYNCHRONIZED);
    }
    if ((mods & 0x80) > 0)
    {
      result.add(Modifier.TRANSIENT);
    }
    if ((mods & 0x100) > 0)
    {
      result.add(Modifier.VOLATILE);
    }
    return result;
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.MemberDeclaration#getSimpleName()
   */
  public String getSimpleName()
  {
    // The simple name is the entity's ID as the type system stores it.
    return _entity.getID();
  }

  protected IJavaLocator getLocator()
  {
    // Null when the environment has no locator, in which case getDocComment returns null and
    // positions cover only the file.
    return Utilities.getLocator(_toolEnv);
  }

  public IDeclaredEntity getDeclaredEntity()
  {
    return _entity;
  }

  public EnvironmentBuilder getToolEnvironment()
  {
    return _toolEnv;
  }

  @Override
  public int hashCode()
  {
    return _entity.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    // Equality holds between any two MemberDeclarationImpl subclasses whose entities are equal,
    // whatever their environment. hashCode uses the same entity, so the two stay consistent.
    if (obj instanceof MemberDeclarationImpl)
    {
      return _entity.equals(((MemberDeclarationImpl) obj)._entity);
    }
    return false;
  }
}
