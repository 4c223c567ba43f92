package com.bea.languages.java.jam;

import com.bea.compiler.IAst;
import com.bea.compiler.ILocator;
import com.bea.compiler.client.MirrorUtils;
import com.bea.languages.java.IDeprecatedJavaLocator;
import com.bea.languages.java.ast.ICompilationUnit;
import com.bea.languages.java.ast.IImportDeclaration;
import com.bea.languages.java.ast.IName;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.ITypeInfo;
import javelin.mirror.ErrorType;
import javelin.mirror.FieldDeclarationImpl;
import javelin.mirror.MethodDeclarationImpl;
import javelin.mirror.ParameterDeclarationImpl;
import javelin.mirror.TypeDeclarationImpl;
import javelin.mirror.apt.AnnotationProcessorEnvironmentImpl;

/**
 * Class builder for Javelin's mirror implementation. JAM's setters take qualified names, so types
 * are named as MirrorClassBuilder names them; only a Javelin declaration whose type does not
 * resolve keeps the type name written in its source.
 */
public class JavelinClassBuilder extends MirrorClassBuilder {
  public JavelinClassBuilder(AnnotationProcessorEnvironment env) {
    super(env);
  }

  /**
   * For a return type that does not resolve, the name reported by MirrorUtils unless that is null
   * or has type arguments. Otherwise the JAM name of the return type.
   */
  protected String getMethodReturnTypeName(MethodDeclaration md) {
    if (md instanceof MethodDeclarationImpl) {
      String s = MirrorUtils.Method.getReturnTypeName(md);
      if (!(md.getReturnType() instanceof ErrorType) || s == null || s.indexOf('<') >= 0) {
        s = super.getMethodReturnTypeName(md);
      }
      return s;
    } else {
      return super.getMethodReturnTypeName(md);
    }
  }

  /**
   * Follows the same pattern as the return type: for a type that does not resolve, the recorded
   * field type name is used if non-null and without type arguments, otherwise the JAM name of the
   * type.
   */
  protected String getFieldTypeName(FieldDeclaration fd) {
    if (fd instanceof FieldDeclarationImpl) {
      String s = MirrorUtils.Field.getTypeName(fd);
      if (!(fd.getType() instanceof ErrorType) || s == null || s.indexOf('<') >= 0) {
        s = super.getFieldTypeName(fd);
      }
      return s;
    } else {
      return super.getFieldTypeName(fd);
    }
  }

  /**
   * For a type that does not resolve, the parameter's own recorded name is used if non-null and
   * without type arguments, else the JAM name.
   */
  protected String getParameterTypeName(ParameterDeclaration pd) {
    if (pd instanceof ParameterDeclarationImpl) {
      ParameterDeclarationImpl pdi = (ParameterDeclarationImpl) pd;
      String s = pdi.getTypeName();
      if (!(pd.getType() instanceof ErrorType) || s == null || s.indexOf('<') >= 0) {
        s = super.getParameterTypeName(pd);
      }
      return s;
    } else {
      return super.getParameterTypeName(pd);
    }
  }

  /**
   * Lists the non-static imports of the compilation unit held by the locator. A single-type import
   * yields the type's display name, and a package import yields "package.*". The result is never
   * null, and any missing prerequisite gives an empty array.
   */
  public String[] getImportSpecs(TypeDeclaration td) {
    if (td == null) {
      return new String[0];
    }
    if (!(td instanceof TypeDeclarationImpl)) {
      return new String[0];
    }

    if (!(getEnv() instanceof AnnotationProcessorEnvironmentImpl)) {
      return new String[0];
    }
    IClass clazz = ((TypeDeclarationImpl) td).getType();
    IDeprecatedJavaLocator loc = ((AnnotationProcessorEnvironmentImpl) getEnv()).getLocator().getJavaLocator();
    List<String> typesToReturn = new ArrayList<String>();
    // The located class is only checked to exist. The imports are read from the locator's whole
    // AST.
    if (loc == null || loc.getClass(clazz) == null) {
      return new String[0];
    }
    IAst ast = loc.getAst();
    // The AST root must be an ICompilationUnit, and any other root type throws ClassCastException.
    ICompilationUnit compUnit = (ICompilationUnit) ast.getRoot();
    List importDecls = compUnit.getImports();
    for (Iterator iter = importDecls.iterator(); iter.hasNext();) {
      IImportDeclaration imp = (IImportDeclaration) iter.next();
      // Static imports are skipped, and so are names the locator cannot resolve and name kinds
      // other than type or package.
      if (!imp.isStatic()) {
        IName name = imp.getName();
        if (name == null)
          continue;
        ILocator.INameInfo nameInfo = loc.getNameInfo(name);
        if (nameInfo == null) {
          continue;
        }
        // name info kind: 2 is a type, 1 is a package
        if (nameInfo.getType() == 2) {
          ITypeInfo type = (ITypeInfo) nameInfo.get();
          if (type != null) {
            typesToReturn.add(type.getDisplayName());
          }
        } else if (nameInfo.getType() == 1) {
          IPackage pkg = (IPackage) nameInfo.get();
          if (pkg != null) {
            typesToReturn.add(pkg.getName().toString() + ".*");
          }
        }
      }
    }

    // Entries keep their source order and are not deduplicated.
    return (String[]) typesToReturn.toArray(new String[typesToReturn.size()]);
  }
}
