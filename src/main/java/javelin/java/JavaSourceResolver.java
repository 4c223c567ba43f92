package javelin.java;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IAnnotationInstance;
import com.bea.languages.java.ast.IClassBodyDeclaration;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;
import com.bea.languages.java.ast.IClassOrInterfaceType;
import com.bea.languages.java.ast.IEnumConstant;
import com.bea.languages.java.ast.IModifiers;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.ITypeParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.Application;
import javelin.BaseLanguageFile;
import javelin.java.ast.ArrayType;
import javelin.java.ast.ClassBodyDeclaration;
import javelin.java.ast.ClassDeclaration;
import javelin.java.ast.ClassInstanceCreationExpression;
import javelin.java.ast.ClassOrInterfaceType;
import javelin.java.ast.EnumConstant;
import javelin.java.ast.FieldDeclaration;
import javelin.java.ast.FormalParameter;
import javelin.java.ast.MethodDeclaration;
import javelin.java.ast.NameNode;
import javelin.java.ast.Type;
import javelin.java.ast.TypeParameter;
import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.DeclaredEntity;
import javelin.java.typesystem.Field;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.Method;
import javelin.java.typesystem.Name;
import javelin.java.typesystem.TypeVariable;

/**
 * Resolver for a type declared in Java source, bound to one type and its AST node. The scope
 * fields and _prevType change as phases run and as updateType swaps in newer versions of the type.
 */
class JavaSourceResolver implements ITypeResolver {
    /**
     * Chain of enclosing scopes for the type. Set once by a constructor and never replaced.
     */
    private final JavaScope _outer;
    /**
     * Scope for the type's own members. It is null until the type reaches resolution state 3 or
     * until resolveSuperTypes or resolveMemberFields runs. While a generic method or constructor
     * is being resolved, it temporarily points at a BlockScope whose _outer is the type scope.
     */
    private JavaScope _inner;
    /**
     * Declaration node for the type. It is read as a ClassDeclaration for node type 8, a
     * ClassInstanceCreationExpression for 46 and an EnumConstant for 107.
     */
    private final IAstNode _classDecl;
    protected final JavaLocator _locator;
    private final JavaSourceFile _source;
    /**
     * Current version of the type being resolved; updateType replaces it.
     */
    private ITypeInfo _prevType;
    /**
     * Statement context handed to JavaChecker when field initializers are checked. It is null when
     * the first constructor is used.
     */
    private final StatementInfo _si;
    
    /**
     * Builds the scope chain from the type's enclosing types. For a type C nested in B nested in
     * A, the first loop collects [B, A]. The second loop walks that list backwards, wrapping the
     * locator's outer scope first with A and then with B, so B's scope sits directly around C.
     */
    JavaSourceResolver(final ITypeInfo prevType, final JavaLocator locator) {
        _prevType = prevType;
        _source = (JavaSourceFile) prevType.getDeclaringFile();
        _locator = locator;
        _classDecl = _locator.getAstNode(prevType);
        _si = null;
        JavaScope outerScope = locator.getOuterScope();
        final List outerTypes = new ArrayList();
        for (ITypeInfo outer = prevType.getOuterType(); outer != null; outer = outer.getOuterType()) {
            // Uses the locator's version of each enclosing type once that version has reached
            // state 3 or higher; otherwise it keeps the version reached through getOuterType. The
            // walk continues from whichever version was chosen.
            final ITypeInfo locatorType = _locator.getClass(outer);
            if (locatorType.getResolutionState() >= 3) {
                outer = locatorType;
            }
            outerTypes.add(outer);
        }
        for (int i = outerTypes.size() - 1; i >= 0; i--) {
            final IClass t = (IClass)outerTypes.get(i);
            outerScope = new JavaScope.UserTypeScope(outerScope, t, _locator.getAstNode(t));
        }
        _outer = outerScope;
        // Below state 3, _inner stays null until resolveSuperTypes or resolveMemberFields creates
        // it.
        if (prevType.getResolutionState() >= 3) {
            _inner = new JavaScope.UserTypeScope(_outer, (IClass)prevType, _classDecl);
        }
    }
    
    /**
     * Used by getTypeResolver for nested types. It receives the declaration node and the enclosing
     * scope directly instead of rebuilding them from the type's outer types.
     */
    JavaSourceResolver(final ITypeInfo prevType, final JavaLocator locator, final IAstNode classDecl, final JavaScope outer, final StatementInfo si) {
        assert classDecl.getNodeType() == 8 || classDecl.getNodeType() == 46 ||
                classDecl.getNodeType() == 107 : 
                    "Unexpected node type for the source resolver: " + classDecl.getNodeType();
        assert outer != null;
        _prevType = prevType;
        _outer = outer;
        _source = (JavaSourceFile) prevType.getDeclaringFile();
        _locator = locator;
        _classDecl = classDecl;
        _si = si;
        if (prevType.getResolutionState() >= 3) {
            _inner = new JavaScope.UserTypeScope(_outer, (IClass)prevType, _classDecl);
        }
    }
    
    /**
     * Maps a type to the version the locator currently holds, which may be newer than the one
     * passed in.
     */
    @Override
    public ITypeInfo getCurrentType(final ITypeInfo type) {
        return _locator.getClass(type);
    }
    
    /**
     * Finds the entity's AST node so the diagnostic is attached to the source position. Note that
     * the locator takes the code before the severity, the reverse of this method's parameter
     * order.
     */
    public void addDiagnostic(final IDeclaredEntity entity, final Diagnostic.Severity sev, final String code, final Object ... args) {
        final IAstNode n = _locator.getAstNode(entity);
        _locator.addDiagnostic(n, code, sev, args);
    }
    
    public void resolveModifiers(final Clazz clazz) {
        //do nothing for source
    }
    
    /**
     * Returns null for a null node and for node kinds without annotations; hasDeprecatedAnnotation
     * treats null as "no annotations". Node types 8, 10, 11 and 14 are read as class body
     * declarations, and 107 as an enum constant.
     */
    private List<? extends IAnnotationInstance> getAnnotationAstNodes(final IAstNode node) {
        if (node == null) {
            return null;
        }
        switch (node.getNodeType()) {
            case 8:
            case 10:
            case 11:
            case 14:
                return ((IClassBodyDeclaration)node).getAnnotations();
                
            case 107:
                return ((IEnumConstant)node).getAnnotations();
                
            default:
                return null;
        }
    }
    
    /**
     * Reads the parser's deprecation flag for the same node kinds as getAnnotationAstNodes; other
     * kinds give false. The node must be non-null, and setDeprecated checks this first.
     */
    private boolean hasDeprecatedJavaDoc(final IAstNode node) {
        switch (node.getNodeType()) {
            case 8:
            case 10:
            case 11:
            case 14:
                return ((IClassBodyDeclaration)node).isDeprecated();
                
            case 107:
                return ((IEnumConstant)node).isDeprecated();
                
            default:
                return false;
        }
    }
    
    /**
     * Resolves each annotation's type name in the given scope, brings it to phase 1 and compares
     * its name with Name.DEPRECATED. The first match ends the search.
     */
    private boolean hasDeprecatedAnnotation(final List<? extends IAnnotationInstance> annos, final JavaScope scope) {
        if (annos == null) {
            return false;
        }
        assert scope != null;
        for (int i =0, size = annos.size(); i < size; i++) {
            final IAnnotationInstance anno = annos.get(i);
            final IClassOrInterfaceType type = anno.getType();
            // Annotations left without a type or name by parser recovery are skipped, so they
            // neither match nor fail.
            if (type == null || type.getName() == null) {
                continue;
            }
            final int staticness = JavaChecker.getStaticness(scope, _locator);
            final ITypeInfo annoType = scope.resolveType((NameNode)type.getName(), staticness, 0);               
            final IClass annoClass = JavaScope.resolveToPhase(annoType, 1);
            if (annoClass != null && Name.DEPRECATED.equals(annoClass.getName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Marks an entity deprecated from its declaration. The parser flag is checked first, so
     * annotation types are resolved only when that flag is false. Entities without a node stay
     * unchanged.
     */
    private void setDeprecated(final DeclaredEntity entity, final IAstNode astNode, final JavaScope scope) {
        if (entity == null || astNode == null) {
            return;
        }
        if (hasDeprecatedJavaDoc(astNode)) {
            entity.setDeprecated(true);
            return;
        }
        final List<? extends IAnnotationInstance> annos = getAnnotationAstNodes(astNode);
        if (hasDeprecatedAnnotation(annos, scope)) {
            entity.setDeprecated(true);
        }
    }
    
    public SuperTypes resolveSuperTypes(final Clazz clazz) {
        final SuperTypes sups = new SuperTypes();
        // Recreates the type scope around clazz, because resolveSuperType looks names up in
        // _inner.
        _inner = new JavaScope.UserTypeScope(_outer, clazz, _classDecl);
        setDeprecated(clazz, _classDecl, _inner);
        if (clazz.isEnum() && !clazz.isAnonymous()) {
            sups._superclass = _outer.resolveTypeDeclaration(NameNode.ENUM, 3, 128);
            if (sups._superclass == null) {
              _locator.addDiagnostic(
                  _classDecl, 
                  "java.type.not-exists", 
                  "java.lang.Enum");
            }
            else {
                sups._superclass = JavaScope.resolveToPhase(sups._superclass, 1);
                // The Enum superclass is brought to phase 1 and then reified against clazz, since
                // Enum is generic over the enum type.
                sups._superclass = ((IClass) sups._superclass).reify(false, clazz);
            }
        } else {
            final ClassOrInterfaceType sup = getSuperClassType();
            if (sup == null && !clazz.isAnonymous()) {
                // Object itself gets no superclass. A cyclic dependency while looking up Object is
                // swallowed, which leaves the superclass null so that the not-exists diagnostic
                // below is reported.
                if (!_prevType.getName().equals(Name.OBJECT)) {
                    try {
                        sups._superclass = _outer.resolveType(NameNode.OBJECT, 3, 128);
                    } catch (CyclicDependencyException ex) {}
                    if (sups._superclass == null) {
                        _locator.addDiagnostic(_classDecl, "java.type.not-exists",
                            "java.lang.Object");
                    }
                }
            } else {
                // An anonymous class does not resolve its supertype by name. For a class instance
                // creation it reuses the entity already recorded for the created type. For an enum
                // constant body it takes the entity that the constant's name resolves to.
                if (clazz.isAnonymous()) {
                    if (!clazz.isEnum()) {
                        sups._superclass =
                            (IClass)_locator.getDeclaredEntity(sup);
                    } else {
                        sups._superclass = (IClass)_locator.getNameInfo(
                            ((EnumConstant)_classDecl).getName()).get();
                    }
                }
                else {
                    sups._superclass = resolveSuperType(sup.getName());
                }
                final IClass superclass = (IClass) sups._superclass;
                // A supertype that is not a class is reported but kept as the superclass.
                if (superclass != null && !superclass.isClass()) {
                    _locator.addDiagnostic(sup, "java.type.superclass.not-class");
                }
                // When resolution failed, falls back to Object so that later phases always find a
                // superclass.
                if (sups._superclass == null) {
                    sups._superclass = _outer.resolveType(NameNode.OBJECT,
                                3, 16);
                }
            }
            // Records the resolved superclass on the extends node for later lookups.
            _locator.setDeclaredEntity(sup, sups._superclass);
        }
        final Set seen = new HashSet();
        final List interfaceDecls = getInterfaceTypes();
        final List interfaces = new ArrayList();
        // An annotation type that declares no interfaces gets java.lang.annotation.Annotation as
        // its only super-interface.
        if (interfaceDecls.size() == 0 && _classDecl.getNodeType() == 8 &&
                ((ClassDeclaration)_classDecl).isAnnotation()) {
                final ITypeInfo intf = _outer.resolveType(NameNode.ANNOTATION,
                        3, 128);
                if (intf == null) {
                    _locator.addDiagnostic(_classDecl, "java.type.not-exists",
                        "java.lang.annotation.Annotation");
                } else {
                    interfaces.add(intf);
                }
        } else {
            for (int i = 0; i < interfaceDecls.size(); i++) {
                final ClassOrInterfaceType interType = (ClassOrInterfaceType)interfaceDecls.get(i);
                IClass interfaze;
                // Reuses an entity already recorded for this interface node, for example the
                // created type of an anonymous class. Otherwise it resolves the node and records
                // the result.
                if (_locator.getDeclaredEntity(interType) != null) {
                    interfaze = (IClass)_locator.getDeclaredEntity(interType);
                }
                else {
                    interfaze = resolveSuperType(interType.getName());
                    _locator.setDeclaredEntity((IAstNode)interType, (ITypeInfo)interfaze);
                }
                // A null result was already reported by resolveSuperType and is simply skipped.
                // Non-interfaces are reported on the name node and duplicates on the type node;
                // neither is added.
                if (interfaze != null) {
                    if (!interfaze.isInterface()) {
                        _locator.addDiagnostic(interType.getName(), "java.type.super-interface.not-interface");
                    }
                    else if (seen.contains(interfaze)) {
                        _locator.addDiagnostic(interType, "java.type.super-interface.duplicate");
                    }
                    else {
                        interfaces.add(interfaze);
                        seen.add(interfaze);
                    }
                }
            }
        }
        sups._interfaces = (ITypeInfo[])interfaces.toArray(new ITypeInfo[interfaces.size()]);
        return sups;
    }
    
    /**
     * Resolves an extends or implements name in the type's own scope. A supertype equal to the
     * type being resolved is reported and treated as null. The result is then passed through
     * JavaResolver.resolveType at phase 1. A cyclic dependency is reported on the name and yields
     * null.
     */
    private IClass resolveSuperType(final IName name) {
        try {
            ITypeInfo supType = _inner.resolveType((NameNode)name, 3, 80);
            if (_prevType.equals(supType)) {
                _locator.addDiagnostic(name, "java.type.super.self");
                supType = null;
            }
            final IClass supClass =
                JavaResolver.resolveType(_prevType, supType, 1, this);
            return supClass;
        } catch (final CyclicDependencyException ex) {
            _locator.addDiagnostic(name, "java.depend.cycle");
        }
        return null;
    }

    
    /**
     * Creates a Clazz for each named member class declaration (node type 8) in declaration order;
     * the LinkedHashMap keeps that order. A member is reported and skipped when its name repeats
     * an earlier member, when it matches clazz or any enclosing class (for example class Outer {
     * class Outer {} }), or when it is an interface inside an inner class.
     */
    public Map<String, IClass> resolveMemberTypes(final Clazz clazz) {
        final Map<String, IClass> types = new LinkedHashMap<String, IClass>();
        final List bodyDecls = getBodyDeclarations();
        for (int i = 0; i < bodyDecls.size(); i++) {
            final ClassBodyDeclaration memberDecl = (ClassBodyDeclaration)bodyDecls.get(i);
            if (memberDecl.getNodeType() != 8) {
                continue;
            }
            final ClassDeclaration classDecl = (ClassDeclaration)memberDecl;
            if (classDecl.getName() == null) {
                continue;
            }
            if (types.get(classDecl.getName()) != null) {
                _locator.addDiagnostic(classDecl, "java.member.type.name-in-use");
                continue;
            }
            if (checkName(classDecl.getName(), clazz)) {
                _locator.addDiagnostic(classDecl, "java.member.type.name-in-use.outer");
                continue;
            }
            if (clazz.isInnerClass()) {
                if (classDecl.isInterface()) {
                    _locator.addDiagnostic(classDecl, "java.inner-class.member.interface");
                    continue;
                }
            }
            // The member's name is built from its simple name and the enclosing class's name by
            // the application.
            final Name n = _source.getCPL().getApplication().toName(classDecl.getName(), clazz.getName());
            final Clazz member = _source.createClazz(classDecl, n, _locator, false);
            // Member types of an interface are forced public and static; strictfp is inherited
            // from the enclosing class.
            if (clazz.isInterface()) {
                member.setPublic();
                member.setStatic(true);
            }
            if (clazz.isStrictFP()) {
                member.setStrictFP(true);
            }
            types.put(classDecl.getName(), member);
        }
        return types;
    }
    
  /**
   * Resolves the class's own type parameters to state 2.
   */
  public void resolveTypeParameterBounds(final Clazz clazz) {
      resolveTypeParameters(clazz, 2);
  }
  
  /**
   * Uses the type scope when it exists and the enclosing scope otherwise. A null AST node is
   * passed when a variable is re-resolved to a later state rather than first built from source.
   */
  private ITypeVariable resolveTypeParameter(final ITypeVariable tv, final int resolutionState, final TypeParameter ast) {
      final JavaScope scope = _inner != null ? _inner : _outer;
      return (ITypeVariable)JavaResolver.resolve(
              new TypeParameterResolver(_locator, scope, ast), resolutionState, tv, null);
  }
  
  /**
   * Replaces the class's type parameter list with the resolved variables, index for index. An
   * empty list is left untouched.
   */
  private void resolveTypeParameters(final Clazz clazz, final int resolutionState) {
      final List typeParameters = clazz.getTypeParameters();
      if (!typeParameters.isEmpty()) {
          final ITypeVariable[] result = new ITypeVariable[typeParameters.size()];
          for (int i = 0; i < typeParameters.size(); i++) {
              final ITypeVariable tp = (ITypeVariable)typeParameters.get(i);
              result[i] = resolveTypeParameter(tp, resolutionState, null);
          }
          clazz.setTypeParameters(result);
      }
  }
    
    /**
     * Walks from clazz outwards through getOuterClass. For each class it compares the name against
     * the declaration's name when a node-type-8 declaration is known, and against the local name
     * otherwise.
     */
    private boolean checkName(final String name, IClass clazz) {
        while (clazz != null) {
            final IAstNode n = _locator.getAstNode((ITypeInfo)clazz);
            String className = n != null && n.getNodeType() == 8 ? ((ClassDeclaration)n).getName() : clazz.getLocalName();
            if (name.equals(className)) {
                return true;
            }
            clazz = clazz.getOuterClass();
        }
        return false;
    }
    
    /**
     * Builds the field map from enum constants first and then from field declarations. Both share
     * one map, so a field named like a constant, or like an earlier field, is reported and
     * skipped. Each field gets its AST node, declared entity and name info recorded in the
     * locator.
     */
    public Map<String, IField> resolveMemberFields(final Clazz clazz) {
        _inner = new JavaScope.UserTypeScope(_outer, clazz, _classDecl);
        final Map<String, IField> fields = new LinkedHashMap<String, IField>();
        final List enumConsts = getEnumConsts();
        boolean hasBody = false;
        for (int i = 0; i < enumConsts.size(); i++) {
            final EnumConstant c = (EnumConstant) enumConsts.get(i);
            final IName n = c.getName();
            if (fields.containsKey(n.getID())) {
                _locator.addDiagnostic(n, "java.member.field.name-in-use");
                continue;
            }
            // Enum constants are public static final fields of the enum's own type. They have no
            // initializer expression to evaluate, so constants are marked resolved right away.
            final Field field = new Field(clazz, n.getID());
            field.setType(clazz);
            field.setPublic();
            field.setStatic(true);
            field.setFinal(true);
            field.setEnumConstant(true);
            field.setResolvedConstants(true);
            setDeprecated(field, c, _inner);
            if (c.getAnnotations().isEmpty()) {
                field.setResolvedAnnotations();
            }
            // An enum is made final only when no constant has a body. For example, enum E { A, B {
            // } } stays non-final.
            if (!c.getBodyDeclarations().isEmpty()) {
                hasBody = true;
            }
            _locator.setAstNode(c, field);
            _locator.setDeclaredEntity(c, field);
            _locator.setNameInfo(
                (NameNode)n, JavaScope.toNameInfo(3, new JavaScope.Variable(field)));
            fields.put(field.getID(), field);
        }
        if (clazz.isEnum() && !hasBody) {
            clazz.setFinal(true);
        }
        final List bodyDecls = getBodyDeclarations();
        for (int i = 0; i < bodyDecls.size(); i++) {
            final ClassBodyDeclaration memberDecl = (ClassBodyDeclaration)bodyDecls.get(i);
            if (memberDecl.getNodeType() != 10) {
                continue;
            }
            final FieldDeclaration fieldDecl = (FieldDeclaration)memberDecl;
            if (fields.containsKey(fieldDecl.getName())) {
                _locator.addDiagnostic(fieldDecl.getNameNode(), "java.member.field.name-in-use");
                continue;
            }
            ITypeInfo type = null;
            if (fieldDecl.getType() != null) {
              // Interface fields and static fields are resolved in static context (1), all others
              // in instance context (3).
              final int staticness = staticness(clazz.isInterface() || 
                fieldDecl.getModifiers() != null &&
                 fieldDecl.getModifiers().isStatic());
              // The type is resolved and recorded before the null checks below, so a declaration
              // missing its name still gets its type node linked.
              type = _inner.resolveType(fieldDecl.getType(), staticness);
              _locator.setDeclaredEntity(fieldDecl.getType(), type);
            }

            if (fieldDecl.getName() == null) {
                // parser recovery for name
                continue;
            }
            if (type == null) {
                // parser recovery for type
                continue;
            }
            final Field field = new Field(clazz, fieldDecl.getName());
            setDeprecated(field, fieldDecl, _inner);
            setFlags(fieldDecl.getModifiers(), field);
            field.setType(type);
            _locator.setAstNode(fieldDecl, field);
            _locator.setDeclaredEntity(fieldDecl, field);
            _locator.setNameInfo(
                fieldDecl.getNameNode(),
                JavaScope.toNameInfo(3, new JavaScope.Variable(field)));
            // Interface fields are forced public static final after setFlags, overriding whatever
            // the modifiers said.
            if (clazz.isInterface()) {
                field.setPublic();
                field.setStatic(true);
                field.setFinal(true);
            }
            // Fields without an initializer need no constant evaluation, so resolveConstant has
            // nothing to do for them.
            if (fieldDecl.getInitializer() == null) {
                field.setResolvedConstants(true);
            }
            if (fieldDecl.getAnnotations().isEmpty()) {
              field.setResolvedAnnotations();
            }
            fields.put(field.getID(), field);
        }
        return fields;
    }
    
    /**
     * Builds the method map keyed by signature, starting with the synthetic enum methods, so a
     * user-declared valueOf(String) or values() collides with them. For each method declaration,
     * the type parameters open a BlockScope. Parameters, return type and exceptions are resolved
     * inside that scope, and then the scope is closed. Duplicates by signature or by erased
     * signature are reported and left out of the map, but they are still linked in the locator.
     */
    public Map<String, IMethod> resolveMemberMethods(final Clazz clazz) {
        final Map<String, IMethod> methods = new LinkedHashMap<String, IMethod>();
        final Map<String, IMethod> erasures = new HashMap<String, IMethod>();
        if (clazz.isEnum() && !clazz.isAnonymous()) {
            constructEnumMethods(clazz, methods, erasures);
        }
        boolean hasAbstractMethod = false;
        final List bodyDecls = getBodyDeclarations();
        for (int i = 0; i < bodyDecls.size(); i++) {
            final ClassBodyDeclaration memberDecl = (ClassBodyDeclaration)bodyDecls.get(i);
            if (memberDecl.getNodeType() != 11) {
                continue;
            }
            final MethodDeclaration methodDecl = (MethodDeclaration)memberDecl;
            if (methodDecl.getName() == null) {
                // parser recovery
                continue;
            }
            final Method method = Method.newInstance(clazz, methodDecl.getName(), methodDecl.getParameters().size());
            setDeprecated(method, methodDecl, _inner);
            final ITypeVariable[] tps = resolveTypeParameters(methodDecl, method, (BaseLanguageFile)clazz.getDeclaringFile());
            final int staticness = staticness(methodDecl.getModifiers() != null && methodDecl.getModifiers().isStatic());
            resolveParameters(method, methodDecl, staticness);
            if (tps.length > 0) {
                final List typeParameters = methodDecl.getTypeParameters();
                // Links each type parameter node to its resolved variable and registers the
                // variable as a type, so references in the body resolve to it.
                for (int j = 0; j < tps.length; j++) {
                    final ITypeParameter tp = (ITypeParameter)typeParameters.get(j);
                    _locator.setDeclaredEntity(tp, tps[j]);
                    _locator.setAstNode((IAstNode)tp, (IDeclaredEntity)tps[j]);
                    _locator.setNameInfo((NameNode)tp.getTypeVariable(), JavaScope.toNameInfo(2, tps[j]));
                    _locator.addType(tps[j]);
                }
            }
            method.setTypeParameters(tps);
            setFlags(methodDecl.getModifiers(), method);
            
            if (methodDecl.getReturnType() != null) {
              // if returnType == null,  we have a parser recovery
              // we make method's return type error type
              ITypeInfo returnType = _inner.resolveType(methodDecl.getReturnType(), staticness(method.isStatic()));
              
              method.setReturnType(returnType);
              
              _locator.setDeclaredEntity(methodDecl.getReturnType(), returnType);
            }
            else {
                // A return type lost in parser recovery becomes the error type, so later phases
                // never see null.
                method.setReturnType(IClass.Types.ERROR);
            }
            
            resolveExceptions(methodDecl, method, clazz);
            // Pops the method's type parameter scope only after every resolution that may refer to
            // it. Popping it earlier would make the method's own type variables unresolvable in
            // its return type or throws clause.
            if (tps.length > 0) {
                _inner = _inner._outer;
            }
            
            // Annotation type members have their return type brought to phase 1, and to phase 5
            // when it is itself an annotation type. Annotation types that refer to each other
            // throw a cycle exception; such a method is reported and dropped before it is linked
            // or added.
            if (clazz.isAnnotation()) {
                try {
                    IClass returnType = JavaScope.resolveToPhase(method.getReturnType(), 1);
                    if (returnType.isAnnotation()) {
                        returnType = JavaScope.resolveToPhase(method.getReturnType(), 5);
                    }
                    method.setReturnType(returnType);
                }
                catch (final CyclicDependencyException ex) {
                    _locator.addDiagnostic(methodDecl.getReturnType(), "java.annotations.cycle");
                    continue;
                }
            }
            if (methodDecl.getModifiers() != null && methodDecl.getModifiers().isAbstract()) {
                hasAbstractMethod = true;
            }
            // Methods without a default value and without annotations are marked as already
            // resolved for those phases.
            if (methodDecl.getDefaultValue() == null) {
                method.setResolvedDefaults();
            }
            if (methodDecl.getAnnotations().isEmpty()) {
                method.setResolvedAnnotations();
            }
            // Interface methods are forced public and abstract, regardless of their modifiers.
            if (clazz.isInterface()) {
                method.setPublic();
                method.setAbstract(true);
            }
            
            if (clazz.isStrictFP()) {
                method.setStrictFP(true);
            }
            
            final String sig = JavaResolver.getSignature(method);
            final String esig = JavaResolver.getErasedSignature(method);
            // An exact signature match is reported as a name clash. Otherwise a match on the
            // erased signature is reported as an erasure clash naming the earlier method. Only a
            // method with neither match enters both maps.
            boolean dup = true;
            if (methods.get(sig) != null) {
                _locator.addDiagnostic(methodDecl.getNameNode(), "java.member.method.name-in-use");
            }
            else if (erasures.containsKey(esig)) {
                _locator.addDiagnostic(
                    methodDecl.getNameNode(),
                    "java.member.method.erasure-clash",
                    JavaResolver.describeID(method),
                    JavaResolver.describeID(erasures.get(esig)));
            }
            else {
                dup = false;
            }
            if (!dup) {
                methods.put(sig, method);
                erasures.put(esig, method);
            }
            // Linked even when it is a duplicate, so its name still points at its own declaration.
            _locator.setAstNode(methodDecl, method);
            _locator.setDeclaredEntity(methodDecl, method);
            _locator.setNameInfo(methodDecl.getNameNode(), JavaScope.toNameInfo(5, method));
        }
        if (clazz.isEnum() && hasAbstractMethod) {
            clazz.setAbstract(true);
        }
        return methods;
    }
    
    /**
     * Adds the two methods every named enum gets: public static valueOf(String name) returning the
     * enum, and public static final values() returning an array of the enum. Both go into the
     * signature map and the erasure map, so user methods clash with them.
     */
    private void constructEnumMethods(final Clazz clazz, final Map<String, IMethod> methods, final Map<String, IMethod> erasures) {
        // synthesize a valueOf method
        // public static enum valueOf(String)
        ITypeInfo str = (ITypeInfo)_outer.resolveType(
            NameNode.STRING,
            3,
            128);
        // If String cannot be found, the problem is reported and the error type is used for the
        // parameter, so valueOf is still created.
        if (str == null) {
            _locator.addDiagnostic(_classDecl, "java.type.not-exists", "java.lang.String");
            str = IClass.Types.ERROR;
        }
        final ITypeInfo[] valueofParamTypes = { str };
        final String[] valueofParamNames = { "name" };
        final Method valueof = Method.newInstance(clazz, "valueOf", 1);
        valueof.setParameterTypes(valueofParamTypes, valueofParamNames);
        valueof.setReturnType(clazz);
        valueof.setPublic();
        valueof.setStatic(true);
        valueof.setResolvedDefaults();
        valueof.setResolvedAnnotations();
        methods.put(JavaResolver.getSignature(valueof), valueof);
        erasures.put(JavaResolver.getErasedSignature(valueof), valueof);
        
        // synthesize a values method
        // public static enum {}[] values().  This is not a generic method,
        // but returns an array of the enum clazz type.
        final ITypeInfo[] valuesParamTypes = DeclaredEntity.NO_TYPES;
        final String[] valuesParamNames = DeclaredEntity.NO_STRINGS;
        final ITypeInfo valuesReturnType = _outer.createArrayType(
            clazz, _source.getCPL().getApplication());
        final Method values = Method.newInstance(clazz, "values", 0);
        values.setParameterTypes(valuesParamTypes, valuesParamNames);
        values.setReturnType(valuesReturnType);
        values.setPublic();
        values.setStatic(true);
        values.setFinal(true);
        values.setResolvedDefaults();
        values.setResolvedAnnotations();
        methods.put(JavaResolver.getSignature(values), values);
        erasures.put(JavaResolver.getErasedSignature(values), values);
    }
    
    /**
     * Creates the type variables of a generic method or constructor. As a side effect, it leaves
     * _inner pointing at a new BlockScope, which the caller must pop with _inner = _inner._outer.
     * Returns the shared empty array, and pushes nothing, when there are no type parameters.
     */
    private ITypeVariable[] resolveTypeParameters(final MethodDeclaration methodDecl, final Method m, final BaseLanguageFile f) {
        final List typeParams = methodDecl.getTypeParameters();
        if (!typeParams.isEmpty()) {
            final JavaScope.BlockScope scope = new JavaScope.BlockScope(_inner, methodDecl);
            _inner = scope;
            final ITypeVariable[] tvars = new ITypeVariable[typeParams.size()];

            Set<String> names = new HashSet<String>();
            // First loop creates placeholders for all the type variables
            for (int i = 0; i < typeParams.size(); i++) {
                final TypeParameter tp = (TypeParameter)typeParams.get(i);
                String name = tp.getTypeVariable().getID();
                // A repeated name is reported and renamed with its index, so <T, T> yields T and
                // T#1, and both variables stay distinct in the scope.
                if (names.contains(name)) {
                    _locator.addDiagnostic(tp.getTypeVariable(), 
                    "java.member.type.name-in-use");
                    name += "#" + i;
                }
                else names.add(name);
                
                final TypeVariable tv = new TypeVariable(name, m,
                        1, f);
                scope.addType(tv.getLocalName(), tv);
                tvars[i] = tv;
                tv.setPublic();
                tv.setAbstract(true);
            }
            // Second loop resolves the bounds, including self references.
            for (int i = 0; i < typeParams.size(); i++) {
                final TypeParameter tp = (TypeParameter)typeParams.get(i);
                tvars[i] = resolveTypeParameter(tvars[i],
                    2, tp);
                scope.addType(tvars[i].getLocalName(), tvars[i]);
            }
            return tvars;
        }
        return DeclaredEntity.NO_TYPE_PARAMS;
    }
    
    /**
     * Resolves declared constructors (node type 14) in the same way as methods, but always in
     * instance context (3) and with no return type. Duplicate signatures are linked but reported
     * and kept out of the result. Without any declared constructor, a single synthetic no-argument
     * constructor is returned.
     */
    public Method[] resolveConstructors(final Clazz clazz) {
        final Map ctrs = new LinkedHashMap();
        final List bodyDecls = getBodyDeclarations();
        for (int i = 0; i < bodyDecls.size(); i++) {
            final ClassBodyDeclaration memberDecl = (ClassBodyDeclaration)bodyDecls.get(i);
            if (memberDecl.getNodeType() != 14) {
                continue;
            }
            final MethodDeclaration methodDecl = (MethodDeclaration)memberDecl;
            final Method ctr = Method.newInstance(clazz, methodDecl.getParameters().size());
            setDeprecated(ctr, methodDecl, _inner);
            final ITypeVariable[] tps = resolveTypeParameters(methodDecl, ctr, (BaseLanguageFile)clazz.getDeclaringFile());
            resolveParameters(ctr, methodDecl, 3);
            if (tps.length > 0) {
                final List typeParameters = methodDecl.getTypeParameters();
                for (int j = 0; j < tps.length; j++) {
                    final ITypeParameter tp = (ITypeParameter)typeParameters.get(j);
                    _locator.setDeclaredEntity(tp, tps[j]);
                    _locator.setAstNode((IAstNode)tp, (IDeclaredEntity)tps[j]);
                    _locator.setNameInfo((NameNode)tp.getTypeVariable(), JavaScope.toNameInfo(2,
                        tps[j]));
                    _locator.addType(tps[j]);
                }
            }
            ctr.setTypeParameters(tps);
            setFlags(methodDecl.getModifiers(), ctr);
            // an enum's constructors are private
            if (clazz.isEnum()) ctr.setPrivate();
            resolveExceptions(methodDecl, ctr, clazz);
            if (tps.length > 0) {
                _inner = _inner._outer;
            }
            final String sig = JavaResolver.getSignature(ctr);
            if (methodDecl.getAnnotations().isEmpty()) {
                ctr.setResolvedAnnotations();
            }
            _locator.setAstNode(methodDecl, ctr);
            _locator.setDeclaredEntity(methodDecl, ctr);
            // construct name info even with duplicate ctr signature 
            // so that the signature name links to the AST node
            _locator.setNameInfo(methodDecl.getNameNode(), JavaScope.toNameInfo(5,
                ctr));
            
            if (ctrs.get(sig) == null) {
                ctrs.put(sig, ctr);
            }
            else {
                _locator.addDiagnostic(methodDecl.getNameNode(), "java.member.constructor.name-in-use");
            }
        }
        if (!ctrs.isEmpty()) {
            final Collection c = ctrs.values();
            final Method[] ret = (Method[])c.toArray(new Method[c.size()]);
            // The exceptions thrown by every constructor are recorded on the class as handled for
            // initialization. The synthetic constructor path does not set this.
            final Set handled = JavaChecker.getThrownByAll(ret);
            clazz.setHandledForInit(handled);
            return ret;
        }
        // construct a synthetic default constructor with the class's access, private for an enum
        final Method ctr = Method.newInstance(clazz, 0);
        ctr.setSynthetic(true);
        ctr.setResolvedAnnotations();
        // Maps the class's access code 0 to 3 onto public, protected, package and private. Enums
        // always take case 3, and any other code throws IllegalStateException.
        switch (clazz.isEnum() ? 3 : clazz.getAccess()) {
            case 0:
                ctr.setPublic();
                break;
            case 1:
                ctr.setProtected();
                break;
            case 2:
                ctr.setPackage();
                break;
            case 3:
                ctr.setPrivate();
                break;
            default:
                throw new IllegalStateException();
        }
        return new Method[] {ctr};
    }
    
    /**
     * Brings every enclosing user type in the outer scope chain to resolution state 5 and stores
     * that version in its scope, so constant initializers can see enclosing members. Only scopes
     * of scope type 1 are touched; they are read as UserTypeScope.
     */
    private void resolveOuterMembers() {
        for (JavaScope scope = _outer; scope != null; scope = scope._outer) {
            if (scope.getScopeType() == 1) {
                final JavaScope.UserTypeScope userScope = (JavaScope.UserTypeScope)scope;
                IClass c = userScope.getUserClass();
                if (c.getResolutionState() < 5) {
                    userScope.setUserType(JavaScope.resolveToPhase(c, 5));
                }
            }
        }
    }
    
    /**
     * Prepares the class for constant evaluation: its type parameters go to state 8, the type
     * scope is retargeted to clazz, and the enclosing types are resolved. _inner must be the type
     * scope here, not a method's BlockScope, because it is cast to UserTypeScope.
     */
    public void beforeResolvingConstants(final Clazz clazz) {
        resolveTypeParameters(clazz, 8);
        ((JavaScope.UserTypeScope)_inner).setUserType(clazz);
        resolveOuterMembers();
    }
    
    /**
     * Evaluates the initializer of a declared field (node type 10) with a JavaChecker working in
     * the type scope and stores the result as the field's constant. Fields without a node, enum
     * constants and fields without an initializer are left untouched.
     */
    public void resolveConstant(final Clazz clazz, final Field f) {
        final IAstNode astnode = _locator.getAstNode(f);
        if (astnode == null) {
            return;
        }
        IConstant con;
        if (astnode.getNodeType() == 10 ) {
            final FieldDeclaration fd = (FieldDeclaration)astnode;
            if (fd.getInitializer() == null) {
                return;
            }
            final JavaChecker checker = new JavaChecker(_locator, _inner, _source);
            con = checker.checkFieldInitializer(fd, _si);
            f.setConstant(con);
            // Re-links the declaration node to this field instance.
            _locator.setDeclaredEntity(fd, f);
            _locator.setAstNode(fd, f);
        } 
    }

    /**
     * Checks an annotation member's default value against the member's return type and stores the
     * resulting value. Methods without a node, without a default or without a return type are
     * skipped.
     */
    public void resolveMethodDefaults(final Clazz clazz, final Method method) {
        final MethodDeclaration methodDecl = (MethodDeclaration)_locator.getAstNode(method);
        if (methodDecl == null) {
            return;
        }
        final JavaChecker checker = new JavaChecker(_locator, _inner, _source);
        if (methodDecl.getDefaultValue() != null && method.getReturnType() != null) {
            final Object def =
                checker.checkAnnotationMemberValue(
                    method.getReturnType(),
                    methodDecl.getDefaultValue(),
                    method);
            method.setDefaultValue(def);
        }
    }
    
    /**
     * Re-resolves an existing method's type variables to state 8 in the type scope. Unlike the
     * first pass, no BlockScope is pushed here.
     */
    public void resolveTypeParameters(final Clazz clazz, final Method method) {
        final List<ITypeVariable> typeParameters = method.getTypeParameters();
        if (!typeParameters.isEmpty()) {
            final ITypeVariable[] result = new ITypeVariable[typeParameters.size()];
            for (int i = 0; i < typeParameters.size(); i++) {
                final ITypeVariable tp = typeParameters.get(i);
                result[i] = resolveTypeParameter(tp, 8, null);
            }
            method.setTypeParameters(result);
        }
    }

    /**
     * Node type 107 is read as an enum constant and everything else as a class body declaration.
     * The only caller, resolveAnnotations, filters the nodes first.
     */
    private List getAnnotations(final IAstNode node) {
        if (node.getNodeType() == 107) {
            return ((EnumConstant)node).getAnnotations();
        }
        return ((ClassBodyDeclaration)node).getAnnotations();
    }

    /**
     * Runs only when the source file is loaded, since recovery works on the AST.
     */
    public void errorRecovery(final IClass clazz) {
        if (_source.isLoaded()) {
            recoverMemberDeclaration((Clazz)clazz);
        }
    }

    /**
     * For fields and methods that resolution never turned into entities, for example because a
     * name or type was lost in parser recovery, resolves their type and name nodes in error mode
     * so those nodes still get name information. Only class declarations (node type 8) are walked.
     */
    public void recoverMemberDeclaration(final Clazz clazz) {
        final IAstNode decl = _locator.getAstNode((ITypeInfo)clazz);
        if (decl == null) {
            return;
        }
        if (decl.getNodeType() != 8) {
            return;
        }
        final ClassDeclaration classDecl = (ClassDeclaration) decl;
        final List body = classDecl.getBodyDeclarations();
        for (int i = 0, size = body.size(); i < size; i++) {
            final IAstNode kid = (IAstNode) body.get(i);
            switch (kid.getNodeType()) {
                case 10:
                    final FieldDeclaration fieldDecl = (FieldDeclaration) kid;
                    if (_locator.getDeclaredEntity(fieldDecl) != null) {
                        continue;
                    }
                    recoverType((Type) fieldDecl.getType());
                    recoverName((NameNode) fieldDecl.getNameNode());
                    break;
                case 11:
                    final MethodDeclaration methodDecl = (MethodDeclaration) kid;
                    if (_locator.getDeclaredEntity(methodDecl) != null) {
                        continue;
                    }
                    recoverType((Type) methodDecl.getReturnType());
                    recoverName((NameNode) methodDecl.getNameNode());
                    break;
            }
        }
    }

    /**
     * Names that already have name info are left alone. Otherwise it tries error resolution in
     * mode 3, then 6, and finally 4, stopping at the first non-null result.
     */
    private void recoverName(final NameNode name) {
        if (name == null) {
            return;
        }
        if (_locator.getNameInfo(name) != null) {
            return;
        }
        final NameNode[] parts = JavaScope.getParts(name);
        Object result = _inner.resolveError(parts, 3);
        if (result == null) {
            result = _inner.resolveError(parts, 6);
        }
        if (result == null) {
            _inner.resolveError(parts, 4);
        }
    }

    /**
     * Type code 9 recovers the class or interface name, and code 10 recurses into the element
     * type, so String[][] recurses twice and then recovers String. Other type codes are ignored.
     */
    private void recoverType(final Type astType) {
        if (astType == null) {
            return;
        }
        if (_locator.getDeclaredEntity(astType) != null) {
            return;
        }
        if (astType.getTypeCode() == 9) {
            final ClassOrInterfaceType userType = (ClassOrInterfaceType) astType;
            recoverName((NameNode) userType.getName());
        }
        else if (astType.getTypeCode() == 10) {
            final ArrayType arrayType = (ArrayType) astType;
            recoverType(arrayType.getElementType());
        }
    }
    
    /**
     * Checks the annotations on an entity's declaration and returns them keyed by annotation
     * class. Annotations on types are checked in the enclosing scope and those on members in the
     * type scope. An empty map is returned when the entity has no node, or has a node that is
     * neither an enum constant nor a class body declaration.
     */
    public Map<IClass, IAnnotation> resolveAnnotations(final DeclaredEntity entity) {
        final IAstNode node = _locator.getAstNode((IDeclaredEntity)entity);
        if (node == null || 
                node.getNodeType() != 107 && !(node instanceof ClassBodyDeclaration)) {
            return Collections.emptyMap();
        }
        final JavaChecker checker = new JavaChecker(_locator, entity.isType() ? _outer : _inner, _source);
        final List annotations = getAnnotations(node);
        return checker.checkAnnotations(annotations, node, (IDeclaredEntity)entity, false);
    }
    
    /**
     * Creates a resolver for a nested type, using the locator's current version of that type and
     * this resolver's _inner as its enclosing scope. _inner should therefore already be set when
     * this is called.
     */
    public ITypeResolver getTypeResolver(ITypeInfo innerType) {
        innerType = _locator.getClass(innerType);
        return new JavaSourceResolver(innerType, _locator, _locator.getAstNode(innerType), _inner, _si);
    }
    
    public ITypeInfo getType() {
        return _prevType;
    }
   
    /**
     * Switches the resolver to a newer version of its type. Under the locator's lock, it re-links
     * the declaration node to the new version, unless the locator is read-only or reports the
     * change as back-leveling. A local class also has its entry in the enclosing block scope
     * replaced by name.
     */
    public void updateType(final ITypeInfo prevType, final IClass current) {
        _prevType = current;
        final IAstNode classDecl = _locator.getAstNode(prevType);
        synchronized (_locator) {
            if (!_locator.isReadOnly() && !_locator.isBackLeveling(classDecl, current)) {
                _locator.setAstNode(classDecl, (ITypeInfo)current);
                _locator.setDeclaredEntity(classDecl, (ITypeInfo)current);
                _locator.addType(current);
            }
        }
        // An existing _inner is retargeted to current. Otherwise one is created once current
        // reaches state 3, as the constructors do, so the type parameter bounds (phase 4) see them.
        if (_inner != null) {
            ((JavaScope.UserTypeScope)_inner).setUserType(current);
        } else {
            if (current.getResolutionState() >= 3) {
                _inner = new JavaScope.UserTypeScope(_outer, current, _classDecl);
            }
        }
        if (current.isLocal()) {
            ((JavaScope.BlockScope) _outer).updateType(((ClassDeclaration)_classDecl).getName(), current);
        }
    }
    
    /**
     * Re-links the AST node of the old member to the new member, so locator lookups from the node
     * reach the current object.
     */
    public void updateMember(final IDeclaredEntity prevMember, final IDeclaredEntity newMember) {
        // insure the member info is in sync with the type info
        final IAstNode astnode = _locator.getAstNode(prevMember);
        _locator.setAstNode(astnode, newMember);
        _locator.setDeclaredEntity(astnode, newMember);
    }

    /**
     * Resolves the parameter types and names of a method or constructor in the given staticness.
     * Methods with no parameters share the empty constant arrays.
     */
    private void resolveParameters(final Method method, final MethodDeclaration methodDecl, final int staticness) {
        final List paramDecl = methodDecl.getParameters();
        final int paramCount = paramDecl.size();
        ITypeInfo[] paramTypes = Clazz.NO_TYPES;
        String[] paramNames = Method.NO_STRINGS;
        if (paramCount > 0) {
            paramTypes = new ITypeInfo[paramCount];
            paramNames = new String[paramCount];
        }
        for (int j = 0; j < paramCount; j++) {
            final FormalParameter p = (FormalParameter)paramDecl.get(j);
            // if p.getParamType() == null, we have a parser recovery
            // we make parameter type error type
            if (p.getParamType() == null) {
                paramTypes[j] = IClass.Types.ERROR;
            }
            else {
                paramTypes[j] = _inner.resolveType(p.getParamType(), staticness);
                
                // A varargs parameter such as String... a is stored as String[] and marks the
                // method as varargs.
                if (p.isVarArg()) {
                    method.setVarArgs(true);
                    paramTypes[j] = _inner.createArrayType(paramTypes[j], (Application) _prevType.getCPL().getApplication());
                }
            }
            _locator.setDeclaredEntity(p.getParamType(), paramTypes[j]);
            // Parameters without a name are named by position, for example arg0 and arg1.
            if (p.getName() == null) {
                paramNames[j] = "arg" + j;
            }
            else {
                paramNames[j] = p.getName();
            }
        }
        method.setParameterTypes(paramTypes, paramNames);
    }
    
    /**
     * Copies the declared modifiers onto an entity. Access is chosen in the order public, private,
     * protected, then package. Every other flag is overwritten with the modifier's value, so any
     * flags a caller forces, such as interface members being public, must be set after this call.
     * Null modifiers only set package access and leave the other flags unchanged.
     */
    static void setFlags(final IModifiers mods, final DeclaredEntity de) {
        if (mods == null) {
            de.setPackage();
            return;
        }
        if (mods.isPublic()) {
            de.setPublic();
        }
        else if (mods.isPrivate()) {
            de.setPrivate();
        }
        else if (mods.isProtected()) {
            de.setProtected();
        }
        else {
            de.setPackage();
        }
        de.setAbstract(mods.isAbstract());
        de.setStatic(mods.isStatic());
        de.setFinal(mods.isFinal());
        de.setStrictFP(mods.isStrictFP());
        de.setNative(mods.isNative());
        de.setSynchronized(mods.isSynchronized());
        de.setTransient(mods.isTransient());
        de.setVolatile(mods.isVolatile());
        de.setStrictFP(mods.isStrictFP());
    }
    
    /**
     * Resolves the throws clause in the method's staticness. Unnamed or unresolvable entries are
     * skipped silently. Interfaces and non-Throwable classes are reported and excluded, and each
     * accepted exception is linked to its node. The method's exceptions are set only when the
     * clause is non-empty.
     */
    private void resolveExceptions(final MethodDeclaration methodDecl, final Method method, final Clazz clazz) {
        final List throwList = methodDecl.getThrowList();
        final int throwCount = throwList.size();
        if (throwCount > 0) {
            final List exceptions = new ArrayList(throwCount);
            for (int j = 0; j < throwCount; j++) {
                final ClassOrInterfaceType decl = (ClassOrInterfaceType)throwList.get(j);
                final NameNode nameNode = decl.getName();
                if (nameNode.getID() == null) {
                    continue;
                }
                final ITypeInfo t = _inner.resolveType(nameNode, staticness(method.isStatic()),
                        16);
                if (t == null) {
                    continue;
                }
                
                final IClass exception =
                    JavaResolver.resolveType(clazz, t, 2, this);
                if (exception.isInterface()) {
                    _locator.addDiagnostic(decl, "java.member.method.throws.not-class");
                }
                else if (!exception.isSubclassOf(Name.THROWABLE)) {
                    _locator.addDiagnostic(decl, "java.member.method.throws.not-throwable");
                }
                else {
                    exceptions.add(exception);
                    _locator.setDeclaredEntity((IAstNode)decl, (ITypeInfo)exception);
                }
            }
            final IClass[] exc = (IClass[])exceptions.toArray(new IClass[exceptions.size()]);
            method.setExceptions(exc);
        }
    }
    
    /**
     * Staticness code passed to scope resolution: 1 for static context, 3 for instance context.
     */
    private static int staticness(boolean isStatic) {
        return isStatic ?
            1 : 3;
    }
    
    /**
     * For a class declaration this is the extends clause. For a class instance creation (node type
     * 46), the created type counts as the superclass only when its recorded entity is a class; an
     * interface yields null and is picked up by getInterfaceTypes instead. Other nodes, such as
     * enum constants, yield null.
     */
    private ClassOrInterfaceType getSuperClassType() {
        assert _classDecl != null: "ast node is null for type: " + _prevType.getDisplayName();
        if (_classDecl.getNodeType() == 8) {
            return ((ClassDeclaration)_classDecl).getSuperClassType();
        } else if (_classDecl.getNodeType() == 46) {
            final ClassInstanceCreationExpression classDecl = (ClassInstanceCreationExpression)_classDecl;
            final IClass newType = (IClass) _locator.getDeclaredEntity(classDecl.getType());
            if (newType.isReferenceType() && newType.isClass()) {
                return classDecl.getType();
            }
        }
        return null;
    }
    
    /**
     * Mirrors getSuperClassType: a class instance creation whose created type is an interface gets
     * that type as its only super-interface.
     */
    private List getInterfaceTypes() {
        if (_classDecl.getNodeType() == 8) {
            return ((ClassDeclaration)_classDecl).getInterfaceTypes();
        } else if (_classDecl.getNodeType() == 46) {
            final ClassInstanceCreationExpression classDecl = (ClassInstanceCreationExpression)_classDecl;
            final IClass newType = (IClass) _locator.getDeclaredEntity(classDecl.getType());
            if (newType.isReferenceType() && newType.isInterface()) {
                return Collections.singletonList(classDecl.getType());
            }
        }
        return Collections.EMPTY_LIST;
    }
    
    /**
     * Any node other than a class declaration is read as a class instance creation expression.
     */
    private List getBodyDeclarations() {
        if (_classDecl.getNodeType() == 8) {
            return ((ClassDeclaration)_classDecl).getBodyDeclarations();
        } else {
            return ((IClassInstanceCreationExpression)_classDecl).getBodyDeclarations();
        }
    }
    
    /**
     * Only class declarations carry enum constants; every other node yields an empty list.
     */
    private List getEnumConsts() {
        if (_classDecl.getNodeType() == 8) {
            return ((ClassDeclaration)_classDecl).getEnumConstants();
        }
        return Collections.EMPTY_LIST;
    }
}
