/*
 * Resolves the bounds of a type parameter into a superclass and an interface list, and keeps the
 * locator's AST and type maps in step when a type variable object is replaced. resolveSuperTypes
 * takes the parameter's AST and a scope, either given to the constructor or rebuilt by createScope
 * from the chain of enclosing types, then resolves each bound in turn. updateType and
 * getCurrentType apply the same test, so type variables declared by methods or constructors at
 * resolution state 2 or lower are neither re-registered nor looked up in the locator.
 */
package javelin.java;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAstNode;

import java.util.ArrayList;
import java.util.List;

import javelin.java.ast.ClassOrInterfaceType;
import javelin.java.ast.NameNode;
import javelin.java.ast.TypeParameter;
import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.TypeVariable;

class TypeParameterResolver extends JavaResolver.NullTypeResolver {

  private final JavaLocator _locator;
  private final JavaScope _scope;
  private final TypeParameter _ast;

  /**
   * With no scope or AST, resolveSuperTypes looks the AST up in the locator and builds the scope
   * from enclosing types.
   */
  public TypeParameterResolver(JavaLocator locator) {
    _locator = locator;
    _scope = null;
    _ast = null;
  }

  TypeParameterResolver(JavaLocator locator, JavaScope scope, TypeParameter ast) {
    _locator = locator;
    _scope = scope;
    _ast = ast;
  }

  public ITypeResolver.SuperTypes resolveSuperTypes(Clazz current) {
    JavaScope scope = createScope(current);
    ITypeResolver.SuperTypes sups = new ITypeResolver.SuperTypes();
    TypeParameter ast = (_ast != null ? _ast : (TypeParameter) _locator.getAstNode(current));
    assert ast != null;

    List bounds = ast.getBounds();
    List<IClass> intfs = null;
    IClass bound;
    for (int i = 0; i < bounds.size(); ++i) {
      ClassOrInterfaceType sup = (ClassOrInterfaceType) bounds.get(i);
      ITypeInfo supType = scope.resolveType(sup.getName(), 3, 80);
      bound = JavaResolver
              .resolveType(current, supType, 1, this);
      // An unresolved first bound falls back to Object, which then becomes the superclass;
      // unresolved later bounds are skipped.
      if (bound == null && i == 0) {
        bound = JavaScope.resolveToPhase(
                scope.resolveType(NameNode.OBJECT, 3, 128), 1);
      }
      if (bound != null) {
        if (bound.isInterface()) {
          if (intfs == null) {
            intfs = new ArrayList<IClass>(bounds.size() - i);
          }
          intfs.add(bound);
        }
        else if (i == 0) {
          sups._superclass = bound;
        }
        else {
          // A class bound is accepted only in first position; a later one gets a diagnostic and is
          // dropped.
          _locator.addDiagnostic(sup, "java.bound.not-interface");
        }
      }
    }
    ((TypeVariable) current).setHasClassBound(sups._superclass != null);
    // The class-bound flag is recorded before this default, so a parameter with only interface
    // bounds reports no class bound yet still gets Object as superclass.
    if (sups._superclass == null) {
      sups._superclass = scope.resolveType(NameNode.OBJECT, 3, 128);
    }
    if (intfs != null) {
      sups._interfaces = intfs.toArray(new ITypeInfo[intfs.size()]);
    }
    else {
      sups._interfaces = Clazz.NO_TYPES;
    }
    return sups;
  }

  private JavaScope createScope(Clazz clazz) {
    if (_scope != null) {
      return _scope;
    }

    // Collects enclosing types innermost first, swapping in the locator's copy when its resolution
    // state is at least 3, then wraps scopes starting from the outermost, so the innermost type's
    // scope wraps all the others.
    JavaScope scope = _locator.getOuterScope();
    List outerTypes = new ArrayList();
    ITypeInfo outer = clazz.getOuterType();
    while (outer != null) {
      ITypeInfo locatorType = _locator.getClass(outer);
      if (locatorType.getResolutionState() >= 3) {
        outer = locatorType;
      }
      outerTypes.add(outer);
      outer = outer.getOuterType();
    }

    IClass outerType;
    for (int i = outerTypes.size() - 1; i >= 0; i--) {
      outerType = (IClass) outerTypes.get(i);
      scope = new JavaScope.UserTypeScope(scope, outerType, _locator.getAstNode(outerType));
    }
    return scope;
  }
  
  public void updateType(ITypeInfo prevType, IClass current) {
    ITypeVariable tv = (ITypeVariable) current;
    if (!((tv.getGenericDeclaration().isMethod() || tv.getGenericDeclaration().isConstructor()) && 
            (current.getResolutionState() <= 2))) {
      IAstNode classDecl = _locator.getAstNode(prevType);
      _locator.setAstNode(classDecl, (ITypeInfo) current);
      _locator.setDeclaredEntity(classDecl, (ITypeInfo) current);
      _locator.addType(current);
    }
  }

  public void addDiagnostic(IDeclaredEntity entity, Diagnostic.Severity sev, String code, Object... args) {
    IAstNode node = _locator.getAstNode(entity);
    _locator.addDiagnostic(node, code, sev, args);
  }

  public ITypeInfo getCurrentType(ITypeInfo type) {
    ITypeVariable tv = (ITypeVariable) type;
    if (!((tv.getGenericDeclaration().isMethod() || tv.getGenericDeclaration().isConstructor()) && 
            (tv.getResolutionState() <= 2))) {
      return _locator.getClass(type);
    }
    else {
      // we cannot override type variables declared by methods
      return null;
    }
  }

}
