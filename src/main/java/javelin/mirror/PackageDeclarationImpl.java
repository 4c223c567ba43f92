/*
 * Mirrors one package through its IPackage, the environment that resolves its types, and the file
 * it was found in, which may be null. The four type listings each walk the package's type sets,
 * resolve each entry through the environment and keep those whose IClass kind matches. A mirror is
 * added only when the one built by Utilities reports a matching instance type, so every cast is
 * preceded by that check. Annotations, modifiers and the doc comment are always empty or null. The
 * source position points at the package clause only when the locator's current compilation unit
 * declares this very package.
 */
package javelin.mirror;

import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;
import com.bea.languages.java.ast.ICompilationUnit;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.SourcePosition;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javelin.EnvironmentBuilder;
import javelin.java.IJavaLocator;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeSet;

public class PackageDeclarationImpl
        extends MirrorImpl
        implements PackageDeclaration
{
  private final IPackage _pkg;
  private final EnvironmentBuilder _toolEnv;
  /**
   * The file used for positions; when it is null, getPosition returns null.
   */
  private final File _file;

  public PackageDeclarationImpl(IPackage pkg, EnvironmentBuilder toolEnv, File file)
  {
    _pkg = pkg;
    _toolEnv = toolEnv;
    _file = file;
  }

  @Override
  public int getInstanceType()
  {
    return MirrorImpl.TYPE_PACKAGE;
  }

  public void accept(DeclarationVisitor visitor)
  {
    visitor.visitPackageDeclaration(this);
  }

  public Collection<AnnotationMirror> getAnnotationMirrors()
  {
    // Packages report no annotations here, and getAnnotation likewise returns null for any type.
    return Collections.emptyList();
  }

  public <A extends Annotation> A getAnnotation(Class<A> annotationType)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.PackageDeclaration#getAnnotationTypes()
   */
  public Collection<AnnotationTypeDeclaration> getAnnotationTypes()
  {
    // Null or empty type sets give the shared immutable empty list.
    ITypeSet[] typeSets = _pkg.getTypeSets();
    if (typeSets == null || typeSets.length == 0)
    {
      return Collections.emptyList();
    }

    // The capacity is only an upper bound, since entries that fail to resolve or to match are
    // dropped.
    List<AnnotationTypeDeclaration> annos = new ArrayList<AnnotationTypeDeclaration>(typeSets.length);
    for (int i = 0; i < typeSets.length; i++)
    {
      // A type set that yields no type from the class path is skipped rather than mirrored.
      ITypeInfo type = typeSets[i].getType(_toolEnv.getCPL());
      if (type == null)
      {
        continue;
      }
      // Resolution may return null, which is skipped like a missing type.
      IClass clazz = _toolEnv.getResolvedType(type, 1);
      if (clazz != null && clazz.isAnnotation())
      {
        TypeDeclarationImpl annoTypeDecl = Utilities.createReferenceType(clazz, _toolEnv);
        // The IClass predicate and the mirror's instance type must both agree before the cast to
        // AnnotationTypeDeclaration. A mirror that Utilities builds as another kind, such as an
        // error type, is left out.
        if (annoTypeDecl.getInstanceType() == MirrorImpl.TYPE_ANNOTATION)
        {
          annos.add((AnnotationTypeDeclaration) annoTypeDecl);
        }
      }
    }
    return annos;
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.PackageDeclaration#getClasses()
   */
  public Collection<ClassDeclaration> getClasses()
  {
    // Same filtering as for annotation types, keeping mirrors that report TYPE_REFERENCE and
    // enums, which are classes too.
    ITypeSet[] typeSets = _pkg.getTypeSets();
    if (typeSets == null || typeSets.length == 0)
    {
      return Collections.emptyList();
    }

    List<ClassDeclaration> classes = new ArrayList<ClassDeclaration>(typeSets.length);
    for (int i = 0; i < typeSets.length; i++)
    {
      ITypeInfo type = typeSets[i].getType(_toolEnv.getCPL());
      if (type == null)
      {
        continue;
      }
      IClass clazz = _toolEnv.getResolvedType(type, 1);
      // isClass narrows the candidates before any mirror is created, so a type reporting false is
      // never mirrored here.
      if (clazz != null && clazz.isClass())
      {
        TypeDeclarationImpl classDecl = Utilities.createReferenceType(clazz, _toolEnv);
        if (classDecl.getInstanceType() == MirrorImpl.TYPE_REFERENCE
            || classDecl.getInstanceType() == MirrorImpl.TYPE_ENUM)
        {
          classes.add((ClassDeclaration) classDecl);
        }
      }
    }
    return classes;
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.PackageDeclaration#getDocComment()
   */
  public String getDocComment()
  {
    // No doc comment is read for packages, even when the source has a package clause.
    return null;
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.PackageDeclaration#getEnums()
   */
  public Collection<EnumDeclaration> getEnums()
  {
    ITypeSet[] typeSets = _pkg.getTypeSets();
    if (typeSets == null || typeSets.length == 0)
    {
      return Collections.emptyList();
    }

    List<EnumDeclaration> enums = new ArrayList<EnumDeclaration>(typeSets.length);
    for (int i = 0; i < typeSets.length; i++)
    {
      ITypeInfo type = typeSets[i].getType(_toolEnv.getCPL());
      if (type == null)
      {
        continue;
      }
      IClass clazz = _toolEnv.getResolvedType(type, 1);
      if (clazz != null && clazz.isEnum())
      {
        TypeDeclarationImpl enumDecl = Utilities.createReferenceType(clazz, _toolEnv);
        if (enumDecl.getInstanceType() == MirrorImpl.TYPE_ENUM)
        {
          enums.add((EnumDeclaration) enumDecl);
        }
      }
    }
    return enums;
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.PackageDeclaration#getInterfaces()
   */
  public Collection<InterfaceDeclaration> getInterfaces()
  {
    // Same filtering, keeping mirrors that report TYPE_INTERFACE and annotation types, which are
    // interfaces too.
    ITypeSet[] typeSets = _pkg.getTypeSets();
    if (typeSets == null || typeSets.length == 0)
    {
      return Collections.emptyList();
    }

    List<InterfaceDeclaration> interfaces = new ArrayList<InterfaceDeclaration>(typeSets.length);
    for (int i = 0; i < typeSets.length; i++)
    {
      ITypeInfo type = typeSets[i].getType(_toolEnv.getCPL());
      if (type == null)
      {
        continue;
      }
      IClass clazz = _toolEnv.getResolvedType(type, 1);
      if (clazz != null && clazz.isInterface())
      {
        TypeDeclarationImpl interfaceDecl = Utilities.createReferenceType(clazz, _toolEnv);
        if (interfaceDecl.getInstanceType() == MirrorImpl.TYPE_INTERFACE
            || interfaceDecl.getInstanceType() == MirrorImpl.TYPE_ANNOTATION)
        {
          interfaces.add((InterfaceDeclaration) interfaceDecl);
        }
      }
    }
    return interfaces;
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.PackageDeclaration#getModifiers()
   */
  public Collection<Modifier> getModifiers()
  {
    // Packages carry no modifiers in this mirror.
    return Collections.emptyList();
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.PackageDeclaration#getPosition()
   */
  public SourcePosition getPosition()
  {
    // Without a file no position can be built at all, not even a file-only one.
    if (_file == null)
    {
      return null;
    }

    // Without a locator only the file is known
    IJavaLocator locator = Utilities.getLocator(_toolEnv);
    if (locator == null)
    {
      return new SourcePositionImpl(_file);
    }

    // Node type 5 is a compilation unit
    IAstNode root = locator.getAst() == null ? null : locator.getAst().getRoot();
    if (root == null || root.getNodeType() != 5)
    {
      return new SourcePositionImpl(_file);
    }
    ICompilationUnit unit = (ICompilationUnit) root;
    // A compilation unit without a package clause gives no name info, and so only a file position.
    ILocator.INameInfo nameInfo = unit.getPackage() == null ? null : locator.getNameInfo(unit.getPackage());
    // The resolved package is compared by identity. The clause is used only when the locator's
    // current AST declares exactly this IPackage; otherwise the position covers just the file.
    if (nameInfo != null && nameInfo.get() == _pkg)
    {
      // The span covers the package clause node. The AST token stream's line info is passed along
      // to map its offsets.
      return new SourcePositionImpl(unit.getPackage().getStartingOffset(), unit.getPackage().getEndingOffset(),
                                    locator.getAst().getTokenStream().getAbsoluteLineInfo(), _file);
    }
    return new SourcePositionImpl(_file);
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.PackageDeclaration#getQualifiedName()
   */
  public String getQualifiedName()
  {
    // A package with no name yields "" here and in getSimpleName.
    return _pkg.getName() == null ? "" : _pkg.getName().toString();
  }

  /* (non-Javadoc)
   * @see com.sun.mirror.declaration.PackageDeclaration#getSimpleName()
   */
  public String getSimpleName()
  {
    // The simple name is whatever Name.getPart returns for the package name.
    return _pkg.getName() == null ? "" : _pkg.getName().getPart();
  }

  public IPackage getPackage()
  {
    return _pkg;
  }

  public EnvironmentBuilder getToolEnvironment()
  {
    return _toolEnv;
  }

  @Override
  public String toString()
  {
    // Gives the qualified name, so a nameless package prints as an empty string.
    return getQualifiedName();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof PackageDeclarationImpl)
    {
      // Equality and hashCode both delegate to the IPackage, so mirrors of one package compare
      // equal whatever their file or environment.
      return _pkg.equals(((PackageDeclarationImpl) obj)._pkg);
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    return _pkg.hashCode();
  }
}
