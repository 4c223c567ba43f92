package javelin.java;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILocator;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;
import com.bea.languages.java.ast.IJavaAstNode;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.languages.java.ast.IModifiers;
import com.bea.languages.java.ast.IName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.CPL;
import javelin.java.ast.AnnotationInstance;
import javelin.java.ast.ClassBodyDeclaration;
import javelin.java.ast.ClassDeclaration;
import javelin.java.ast.CompilationUnit;
import javelin.java.ast.ConstructorInvocation;
import javelin.java.ast.EnumConstant;
import javelin.java.ast.FieldDeclaration;
import javelin.java.ast.ImportDeclaration;
import javelin.java.ast.InitializerBlock;
import javelin.java.ast.MethodDeclaration;
import javelin.java.ast.NameNode;
import javelin.java.typesystem.AnnotationImpl;
import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IAnnotationValue;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.Name;

/**
 * Performs semantic checks on a Java compilation unit and reports
 * diagnostics through its locator.
 */
public class JavaChecker
{   
    private boolean _resolvingConstants = false;
    private JavaLocator _locator;
    private CompilationUnit _unit;
    private CPL _cpl;
    private JavaSourceFile _file;
    private JavaScope _scope;
    private final Set _markers;
    private final boolean _checkJavaDoc;
    
    
    /**
     * Constructs a new JavaChecker for the given AST.
     */
    JavaChecker(JavaLocator locator, JavaSourceFile file)
    {
        _locator = locator;
        _cpl = file.getCPL();
        _file = file;
        IAst ast = _locator.getAst();
        _unit = (CompilationUnit) ast.getRoot();
        
        // Any other AST gets an empty marker set, so no scope is ever recorded for it.
        if (ast instanceof ExtendedAst)
            _markers = ((ExtendedAst) ast).getMarkers();
        else 
            _markers = Collections.EMPTY_SET;
        
        IJavelin j = _cpl.getApplication().getJavelin();
        // Javadoc checks are always on outside the command line. On the command line they follow
        // the Java language setting.
        _checkJavaDoc = !j.isCommandline() || 
            j.getJavaLanguage().getCheckJavaDoc();
    }
    
    /**
     * Constructs a new JavaChecker for the given AST.
     */
    JavaChecker(JavaLocator locator, JavaScope scope, JavaSourceFile file)
    {
        _locator = locator;
        _scope = scope;
        _file = file;
        _cpl = file.getCPL();
        IAst ast = _locator.getAst();
        _unit = (CompilationUnit) ast.getRoot();
        
        if (ast instanceof ExtendedAst)
            _markers = ((ExtendedAst) ast).getMarkers();
        else 
            _markers = Collections.EMPTY_SET;
        
        IJavelin j = _cpl.getApplication().getJavelin();
        _checkJavaDoc = !j.isCommandline() || 
            j.getJavaLanguage().getCheckJavaDoc();
    }
    
    protected JavaScope getScope()
    {
        return _scope;
    }
    
    protected JavaLocator getLocator()
    {
        return _locator;
    }

    /**
     * Recurses to the outermost type first, so blank finals are added from the outermost type
     * inward. The innermost type itself is never added; a type with no outer type gets an empty
     * StatementInfo.
     */
    private StatementInfo addOuterBlankFinals(ITypeInfo type)
    {
        type = (ITypeInfo) type.getOuterType();
        StatementInfo si;
        if (type == null) {
            si = new StatementInfo();
        }
        else {
            si = addOuterBlankFinals(type);
            addBlankFinals(getBodyDeclarations(_locator.getAstNode(type)), si);
        }
        return si;
    }

    private List getBodyDeclarations()
    {
        return getBodyDeclarations(_locator.getAstNode
            ((ITypeInfo) getEnclosingClass()));
    }
    
    /**
     * Anything that is not a ClassDeclaration is treated as an anonymous class body. Any other
     * source fails the cast.
     */
    private List getBodyDeclarations(Object source)
    {
        if (source instanceof ClassDeclaration)
        {
            return ((ClassDeclaration) source).getBodyDeclarations();
        } 
        else 
        {
            return ((IClassInstanceCreationExpression) source).
                getBodyDeclarations();
        }
    }

    /**
     * Checks the package declaration, the classes and the imports of the
     * compilation unit in which this checker is working.
     */
    public void check()
    {
        if (_unit == null) return;
        
        JavaScope.UnitScope unitScope = _locator.getOuterScope();
        JavaScope.TopLevelScope topScope = (JavaScope.TopLevelScope)
            unitScope._outer;
        // The package name is resolved in the top-level scope, outside the unit's imports. A
        // package name that also resolves as a type is reported as a collision.
        _scope = topScope;
        // The scope is recorded on the locator only when the AST carries markers, which happens
        // only for an ExtendedAst.
        if (!_markers.isEmpty())
            _locator.setScope(_scope);
        
        IPackage pkg = _scope.resolvePackage(_unit.getPackage());
        if (_unit.getPackage() != null && _unit.getPackage().getID() != null)
        {
            NameNode pkgName = _unit.getPackage();
            ITypeInfo pkgType = _scope.resolveType
                (pkgName, getStaticness(), 0);
            if (_unit.getPackage() != null && pkgType != null) {
                _locator.addDiagnostic(pkgName, "java.pkg.name.collision");
            }
        }
        
        // Classes are checked in the unit scope, and imports only after all classes.
        _scope = unitScope;
        List classes = _unit.getClasses();
        int len = classes.size();
        for (int i = 0; i < len; i++)
        {
            ClassDeclaration d = (ClassDeclaration) classes.get(i);
            checkClassDeclaration(d, new StatementInfo());
        }
        
        checkImports(_unit.getImports(), pkg);
    }
    
    private void checkImports(List decls, IPackage pkg)
    {
        int i;
        // Top-level types of this unit, by simple name, to detect clashes
        // with single imports.
        Map<String, ITypeInfo> topLevelTypes = new HashMap<String, ITypeInfo>();
        
        IClass[] topLevelClasses = _locator.getTopLevelClasses();
        int topLevelCount = topLevelClasses.length;
        for (int topLevelIndex = 0; topLevelIndex < topLevelCount; topLevelIndex++)
        {
            ITypeInfo type = topLevelClasses[topLevelIndex];
            topLevelTypes.put(type.getLocalName(), type);
        }
        Map<String, ITypeInfo> typeImports = new HashMap<String, ITypeInfo>();
        Map<String, IField> fieldImports = new HashMap<String, IField>();
        for (i = 0; i < decls.size(); i++)
        {
            ImportDeclaration decl = (ImportDeclaration) decls.get(i);
            NameNode name = decl.getName();
            if (name != null)
            {
                if (decl.isMultiple())
                {
                    if (decl.isStatic())
                        _scope.resolveType(name, getStaticness(), 16);
                    else
                    {
                        Object o = _scope.resolvePackageOrType(name);
                        if (o instanceof javelin.java.typesystem.Package)
                            exists((javelin.java.typesystem.Package)o, name);
                    }
                    checkNoInheritance(name);
                }
                else if (!decl.isStatic())
                {
                    ITypeInfo result = _scope.resolveType(name, 1, 144);
                    checkTypeRefDeprecation(result, name.getLastToken());
                    if (result == null)
                        _scope.resolve(JavaScope.getParts(name), 6, 3);
                    else
                    {
                        // A second single import of the same simple name is accepted only if it
                        // resolves to the same type. A different type under that name is reported,
                        // and the first import stays in the map.
                        ITypeInfo current = (ITypeInfo) typeImports.get(name.getID());
                        if (current != null && !current.equals(result))
                            _locator.addDiagnostic(name, "java.import.name-in-use.import");
                        else
                        {
                            typeImports.put(name.getID(), result);
                            // A single import that names a different type than a top-level type of
                            // this unit with the same simple name is reported.
                            if (topLevelTypes.containsKey(name.getID()) &&
                                !((ITypeInfo) topLevelTypes.get(name.getID())).equals(result))
                                _locator.addDiagnostic(name, "java.import.name-in-use.type");
                            checkNoInheritance(name);
                        }
                    }
                }
                
                // Single static import: the member must be a static,
                // accessible member of the named type.
                else
                {
                    int staticness = getStaticness();
                    NameNode typeName = name.getNext();
                    String id = name.getID();
                    ITypeInfo t = _scope.resolveType(typeName, staticness, 16);
                    if (t == null)
                        _scope.resolve(JavaScope.getParts(name), 6, 1);
                    else
                        checkTypeRefDeprecation(t, typeName.getLastToken());
                    checkNoInheritance(typeName);
                    IClass c = resolveToPhase(t, 5);
                    if (c != null)
                    {
                        List<IMethod> tmp = c.getMethods(id);
                        List<IMethod> mmembers = new ArrayList<IMethod>(tmp.size());
                        for (IMethod m : tmp)
                        {
                            m = (IMethod) checkStaticImportMember(m, pkg);
                            if (m != null) 
                            {
                                mmembers.add(m);
                                checkMethodInvocationDeprecation(m, name.getLastToken());
                            }
                        }
                        IField fmember = c.getField(id);
                        fmember = checkStaticImportMember(fmember, pkg);
                        checkFieldAccessDeprecation(fmember, name.getLastToken());
                        // Single static imports are keyed by the last name node: name.getID() is
                        // the member's simple name and name.getNext() is the qualifying type.
                        // Methods, a field and a member type of that name are each kept only if
                        // static and accessible from this package.
                        IClass cmember = c.getType(id);
                        cmember = checkStaticImportMember(cmember, pkg);
                        checkTypeRefDeprecation(cmember, name.getLastToken());
                        // The name is bound only when exactly one kind matches, or several methods
                        // are not in play. For example, one field and no methods or types gives
                        // true, while two overloads of the method give false.
                        boolean hasExactlyOneMatch = (fmember != null && (cmember == null) && (mmembers.isEmpty()))
                                                || (fmember == null && (cmember != null) && (mmembers.isEmpty()))
                                                || (fmember == null && (cmember == null) && (mmembers.size() == 1));

                        if (mmembers.isEmpty() && fmember == null && cmember == null)
                        {
                            _locator.addDiagnostic(name, "java.static-import.not-found", c, id);
                            hasExactlyOneMatch = false;
                        }
                        if (fmember != null)
                        {
                            IField current = (IField)fieldImports.get(id);
                            if (current != null && !fmember.equals(current))
                            {
                                _locator.addDiagnostic(name, "java.import.name-in-use.field");
                                hasExactlyOneMatch = false;
                            }
                            else
                                fieldImports.put(id, fmember);
                        }
                        if (cmember != null)
                        {
                            ITypeInfo current = (ITypeInfo) typeImports.get(name.getID());
                            if (current != null && !current.equals(cmember))
                            {
                                _locator.addDiagnostic(name, "java.import.name-in-use.import");
                                hasExactlyOneMatch = false;
                                // A clash with an earlier type import skips the rest of this
                                // declaration, so no name info is recorded for it.
                                continue;
                            }
                            else
                            {
                                typeImports.put(id, cmember);
                                if (topLevelTypes.containsKey(name.getID()) &&
                                    !((ITypeInfo) topLevelTypes.get(name.getID())).equals(cmember))
                                {
                                    _locator.addDiagnostic(name, "java.import.name-in-use.type");
                                    hasExactlyOneMatch = false;
                                }
                            }
                        }
                        if (hasExactlyOneMatch)
                        {
                            Object match = null;
                            int type;
                            if (cmember != null)
                            {
                                match = cmember;
                                type = 2;
                            }
                            else if (fmember != null)
                            {
                                match = new JavaScope.Variable(fmember);
                                type = 3;
                            }
                            else
                            {
                                match = (IDeclaredEntity) mmembers.get(0);
                                type = 5;
                            }
                            // Type codes 2, 3 and 5 go with a member type, a field wrapped as a
                            // JavaScope.Variable, and a single method respectively.
                            _locator.setNameInfo(name, JavaScope.toNameInfo
                                (type, match));
                        }
                    }
                }
            }
        }
    }
    
    private void exists(javelin.java.typesystem.Package p, NameNode name)
    {
        boolean exists = p.exists();
        // A package unknown to the type system is reported only when no matching directory exists
        // either. Otherwise it is marked as existing for later lookups.
        if (!exists && !_cpl.doesDirectoryExist(name.getNameParts()))
        {
            _locator.addDiagnostic(name, "java.package.not-exists", name.toString());
        }
        else if (!exists)
        {
            p.setExists();
        }
    }
    
    /**
     * Null passes through as null, so callers may feed in a missing member directly.
     */
    private static <T extends IDeclaredEntity>T checkStaticImportMember(T d, IPackage pkg)
    {
        if(d != null && d.isStatic() && d.isAccessibleFrom(pkg)) return d;
        return null;
    }
    
    
    private static boolean eq(IName n1, IName n2)
    {
        if (!n1.getID().equals(n2.getID())) return false;
        if (n1.getNext() == null && n2.getNext() == null) return true;
        if (n1.getNext() == null || n2.getNext() == null) return false;
        return eq(n1.getNext(), n2.getNext());
    }
    
    // Reports a qualified import whose inner class is not declared by the
    // class that qualifies it, but only inherited.
    private IClass checkNoInheritance(NameNode name)
    {
        // Walks the chain from the imported name through its qualifiers (getNext), so the
        // outermost qualifier is handled first. For a.B.C: "a" has type code 1 and yields null,
        // "B" has no outer to compare and yields B, and "C" is reported at "B" if C's outer class
        // is not named like B.
        if (name == null) return null;
        ILocator.INameInfo ni = _locator.getNameInfo(name);
        if (ni == null || ni.get() == null) return null;
        IClass outer = checkNoInheritance(name.getNext());

        // A qualifier with type code 1 stops the chain, so the name after it gets no outer class
        // to compare against.
        if (ni.getType() == 1)
            return null;
        
        IClass inner = (IClass) ni.get();
        if (outer != null &&
            !inner.getOuterClass().getName().equals(outer.getName()))
            _locator.addDiagnostic(name.getNext(),
             "java.import.inner-class.inherited");
        
        return inner;
    }
        
    private StatementInfo checkClassDeclaration(ClassDeclaration clazz, 
                                                StatementInfo si)
    {
        Clazz info = (Clazz) _locator.getDeclaredEntity(clazz);
        // Classes with no declared entity or no package are skipped and return si unchanged.
        if (info == null || info.getPackage() == null) return si;

        checkClassDeprecation(info, clazz);
        
        // This runs before the class's own scope is pushed, so allowsStaticMembers() looks at the
        // enclosing class, not at this one.
        if (info.isStatic() && !allowsStaticMembers())
        {
            _locator.addDiagnostic(clazz.getNameNode(),
                "java.inner-class.member.static-type");
        }
        
        // Pushed here and popped at the end. Every path between must reach the pop, or later
        // checks run inside this class's scope.
        _scope = new JavaScope.UserTypeScope(_scope, info, clazz);
        if (_markers.contains(clazz))
            _locator.setScope(_scope);
        
        checkAnnotations(clazz.getAnnotations(), clazz);
        checkEnumConstants(clazz, info, si);
        checkTypeParameters(info.getTypeParameters());

        checkClassBodyDeclarations(clazz, si);
        checkConstructors(clazz);
        
        _scope = _scope._outer;
        return si;
    }
    
    private void checkTypeParameters(List<ITypeVariable> tvars)
    {
        for (ITypeVariable tv : tvars)
        {
            // No two bounds of a type variable may have the same erasure.
            Set<IClass> erasures = new HashSet<IClass>();
            // Each type variable gets its own set. For example, bounds List<String> &
            // List<Integer> both erase to List, so the second one is reported at the type
            // variable.
            for (IClass bound : tv.getBounds())
            {
                IClass erasure = TypeUtils.erasure(bound);
                if (erasures.contains(erasure))
                {
                    _locator.addDiagnostic(_locator.getAstNode(tv),
                        "java.bound.erasure-clash");
                }
                else
                    erasures.add(erasure);
            }
        }
    }

    private void checkEnumConstants(ClassDeclaration clazz, Clazz info,
        StatementInfo si)
    {
        List enumConstants = clazz.getEnumConstants();
        for (int i = 0; i < enumConstants.size(); i++)
        {
            EnumConstant enumConst = (EnumConstant) enumConstants.get(i);
            checkAnnotations(enumConst.getAnnotations(), enumConst);
            checkClassInstanceCreationExpression
                (enumConst, info, si, null);
        }
    }
    
    Map<IClass, IAnnotation> checkAnnotations(List anns, IAstNode node, 
        IDeclaredEntity entity, boolean checkTarget)
    {
        Map<IClass, IAnnotation> result = new LinkedHashMap<IClass, IAnnotation>();
        for (int i = 0; i < anns.size(); i++)
        {
            AnnotationInstance ai = (AnnotationInstance) anns.get(i);
            AnnotationImpl ann = null;

            // Target checking resolves the annotation type one phase further (7 instead of 6),
            // because @Target has to be readable on it.
            int resolutionState = checkTarget? 7 : 6;
            
            IClass annType = JavaScope.resolveToPhase
                (_scope.resolveType(ai.getType(), getStaticness()),
                    resolutionState);
            _locator.setDeclaredEntity((IAstNode) ai.getType(),
                                       (ITypeInfo) annType);
            ann = resolveAnnotation(ai, annType, entity);
            
            if (ann != null)
            {
                // Only resolved annotations count. The first occurrence is kept and each later one
                // of the same type is reported. The LinkedHashMap keeps source order.
                if (result.containsKey(annType))
                    _locator.addDiagnostic(ai.getType(),
                                           "java.annotations.duplicate-annotation",
                                           annType.getDisplayName());
                else
                {
                    result.put(annType, ann);

                    if (checkTarget)
                    {
                        IAnnotation target = annType.getAnnotation(Name.TARGET);
                        if (target != null)
                            checkTargetApplicability(ai, target, node);
                        if (annType.getName().equals(Name.TARGET))
                            checkTargetForDuplicates(ai, ann);
                        _locator.setDeclaredEntity(ai.getType(), annType);
                    }
                }
            }
        }
        return result;
    }
    
    private void checkAnnotations(List anns, IJavaAstNode node)
    {
        for (int i = 0; i < anns.size(); i++)
        {
            AnnotationInstance ai = (AnnotationInstance) anns.get(i);
            // Uses the annotation already bound on the locator. Unbound instances are skipped
            // without any diagnostic.
            IAnnotation ann = _locator.getAnnotation(ai);
            
        	if (ann != null)
            {
                IClass annType = ann.getAnnotationType();
                annType = resolveToPhase(annType, 7);
                IAnnotation target = annType.getAnnotation(Name.TARGET);
                if (target != null)
                    checkTargetApplicability(ai, target, node);
                if (annType.getName().equals(Name.TARGET))
                    checkTargetForDuplicates(ai, ann);
                _locator.setDeclaredEntity(ai.getType(), annType);
                
                checkAnnotationDeprecation(ann, ai);
            }
        }
    }
    
    private void checkTargetForDuplicates(AnnotationInstance ai, 
        IAnnotation target)
    {
        // The target annotation is assumed to carry a "value" member holding a list of enum
        // constant fields.
        IAnnotationValue value = target.getAnnotationMember("value");
        List elementTypes = (List) value.getValue();
        // A repeated element type shrinks the set. For example, {FIELD, METHOD, FIELD} gives list
        // size 3 against set size 2 and is reported.
        Set elementSet = new HashSet(elementTypes);
        if (elementTypes.size() != elementSet.size())
        {
            _locator.addDiagnostic(ai,
                "java.annotations.repeated-target");
        }
    }
    
    private void checkTargetApplicability(AnnotationInstance ai, 
        IAnnotation target, IAstNode node)
    {
        IAnnotationValue value = target.getAnnotationMember("value");
        List elementTypes = (List) value.getValue();
        String elementType;
        boolean isAnnotation = false;
        // Maps the annotated node kind to an ElementType constant name. Any node kind not listed
        // here throws IllegalStateException.
        switch (node.getNodeType())
        {
            case 8:
            {
                if (((IClassDeclaration) node).isAnnotation())
                {
                    elementType = "ANNOTATION_TYPE";
                    isAnnotation = true;
                }
                else
                    elementType = "TYPE";
                break;
            }
                
            case 10:
            case 107:
                elementType = "FIELD";
                break;
                
            case 11:
                elementType = "METHOD";
                break;
                
            case 12:
                elementType = "PARAMETER";
                break;
                
            case 14:
                elementType = "CONSTRUCTOR";
                break;
                
            case 21:
                elementType = "LOCAL_VARIABLE";
                break;
                
            default:
                throw new IllegalStateException("Illegal ast node type for annotation: " +
                    node.getNodeType()); 
        }
        
        // An annotation type is also accepted where the target lists TYPE, not only
        // ANNOTATION_TYPE.
        if (!containsElementType(elementType, elementTypes) &&
            (!isAnnotation || !containsElementType("TYPE", elementTypes)))
            _locator.addDiagnostic(ai,
                "java.annotations.invalid-target");
    }
    
    private boolean containsElementType(String enumName, List elementTypes)
    {
        for (int i = 0; i < elementTypes.size(); i++)
        {
            IField enumValue = (IField) elementTypes.get(i);
            // Element types are matched by the enum constant's simple name.
            if (enumValue.getID().equals(enumName))
                return true;
        }
        return false;
    }

    private int getStaticness()
    {
        return getStaticness(_scope, _locator);
    }
    
    /**
     * The innermost method, constructor or class scope decides the result, and other scopes are
     * passed over. An instance method, an instance field initializer or an instance initializer
     * block gives STATIC_ALL. A static method or static context gives STATIC_NONE. Code inside an
     * explicit constructor invocation gives STATIC_OUTER. With no deciding scope the result is
     * STATIC_NONE.
     */
    public static int getStaticness(JavaScope javaScope, JavaLocator locator)
    {
        for (JavaScope current = javaScope;
            current != null; current = current._outer)
        {
            int scopeType = current.getScopeType();
            if (scopeType == 0)
            {
                IAstNode node = current._definingNode;
                assert node != null;
                switch (node.getNodeType())
                {
                    case 11:
                        IMethodDeclaration decl = (IMethodDeclaration) node;
                        IModifiers mods = decl.getModifiers();
                        if (mods != null && mods.isStatic())
                            return STATIC_NONE;
                        return STATIC_ALL;
                    case 14:
                        if (current.isInsideCtrInvoc())
                           return STATIC_OUTER;
                        return STATIC_ALL;
                    // Other defining nodes do not decide, so the walk continues outward.
                    default:
                        break;
                }
            }
            else if (scopeType == 1)
            {
                JavaScope.UserTypeScope scope =
                    (JavaScope.UserTypeScope) current;
                IAstNode node = scope.getInitializer();
                
                if (node == null)
                {
                    if (scope.isInsideCtrInvoc())
                       return STATIC_OUTER;
                    return STATIC_NONE;
                }
                if (node.getNodeType() == 10)
                {
                    FieldDeclaration fd = (FieldDeclaration) node;
                    IDeclaredEntity de = locator.getDeclaredEntity(fd);
                    // Without a declared entity, the field counts as non-static.
                    if (de == null) {
                        // Without a declared entity the field counts as non-static.
                        return STATIC_ALL;
                    }
                    return de.isStatic()? STATIC_NONE : STATIC_ALL;
                }
                if (node.getNodeType() == 13)
                {
                    InitializerBlock ib = (InitializerBlock) node;
                    return ib.isStatic()? STATIC_NONE : STATIC_ALL;
                }
                return STATIC_NONE;
            }
        }
        return STATIC_NONE;
    }
    
    private JavaScope getEnclosingClassScope()
    {
        for (JavaScope cur = _scope; cur != null; 
             cur = cur._outer)
            if (cur.getScopeType() == 1)
                return cur;
        return null;
    }
    
    private Clazz getEnclosingClass(JavaScope scope)
    {
        for (JavaScope current = scope;
             current != null; current = current._outer)
        {
            if (current.getScopeType() == 1)
                return (Clazz)current.getLocation();
        }
        return null;
    }
    
    private Clazz getEnclosingClass()
    {
        return getEnclosingClass(_scope);
    }    
    
    private boolean allowsStaticMembers()
    {
        Clazz clazz = getEnclosingClass();
        // Static members are allowed at top level and in static nested classes, but not in inner,
        // local or anonymous classes.
        return clazz == null ||
          !(clazz.isInnerClass() ||
            clazz.isLocal() ||
            clazz.isAnonymous());
    }

    private void checkConstructors(ClassDeclaration clazz)
    {
        boolean found = false;
        List invocations = null;
        List decls = clazz.getBodyDeclarations();
        for (int i = 0; i < decls.size(); i++)
        {
            ClassBodyDeclaration decl = (ClassBodyDeclaration) decls.get(i);
            if (decl.getNodeType() == 14)
            {
                MethodDeclaration constr = (MethodDeclaration) decl;
                found = true;
                
                ConstructorInvocation invoc = getConstructorInvocation(constr);
                // Only this(...) calls bound to a method (type code 5) are collected, because
                // super(...) calls cannot form a cycle within the class.
                if (invoc != null && !invoc.isSuper())
                {
                    ILocator.INameInfo ni = _locator.getNameInfo
                        (invoc.getThisNode());
                    if (ni != null && ni.getType() == 5)
                    {
                        if (invocations == null)
                            invocations = new ArrayList();
                    
                        invocations.add(new InvocRecord(constr, invoc));
                    }
                }
            }
        }
        
        if (invocations != null)
            checkConstructorInvocationCycles(invocations);

        // A class with no declared constructor is checked as if its implicit constructor called
        // the superclass constructor with no arguments.
        if (!found)
        {
            IClass current = (IClass) _locator.getDeclaredEntity(clazz);
            IClass superclass = current.getSuperclass();
            // Enums are not checked against an implicit default constructor.
            if (!current.isEnum())
                checkConstructorInvocation(true, null, superclass,
                                           Collections.EMPTY_LIST,
                                           Collections.EMPTY_LIST,
                                           clazz.getNameNode(),
                                           true);
        }
    }

    private class InvocRecord
    {
        public javelin.java.typesystem.Method source;
        public ConstructorInvocation invoc;
        public int mark;
        
        public InvocRecord(MethodDeclaration constr, ConstructorInvocation invoc)
        {
            source = (javelin.java.typesystem.Method)
                _locator.getDeclaredEntity(constr);
            this.invoc = invoc;
            // Every record starts with mark -1.
            mark = -1;
        }
        
        /**
         * Records are equal only when they share the same constructor object, so one constructor
         * yields at most one distinct record.
         */
        public boolean equals(Object o)
        {
            if(!(o instanceof InvocRecord)) return false;
            InvocRecord r = (InvocRecord) o;
            return source == r.source;
        }
        
        public int hashCode()
        {
            return source.hashCode();
        }
    }
    
    private static final int REF_NONE = 0;
    private static final int REF_READ = 1;
    private static final int REF_WRITE = 2;
    
    /**
     * These values are what getStaticness returns and are passed as the staticness argument of
     * resolveType.
     */
    static final int STATIC_NONE = 1;
    static final int STATIC_OUTER = 2;
    static final int STATIC_ALL = 3;
}
