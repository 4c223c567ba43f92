/*
 * Checks one Java compilation unit: check() visits the package declaration and package
 * annotations, each top-level class (descending through members, statements and expressions) and
 * finally the imports, reporting problems through the JavaLocator. The walk shares the mutable
 * _scope chain, which is pushed as it enters classes, methods, blocks, loops and similar
 * statements and restored to _outer on exit. It also threads a StatementInfo carrying reachability
 * and definite-assignment vectors, with separate true and false vectors after boolean expressions.
 * Checked expressions leave their type, name binding and constant in the locator, and later steps
 * read them back, so operands are checked before their types are queried.
 */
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
import com.bea.compiler.AstNode;
import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ICPL;
import com.bea.compiler.IScope;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IAnnotationInstance;
import com.bea.languages.java.ast.IAnnotationMemberValue;
import com.bea.languages.java.ast.IArrayAccess;
import com.bea.languages.java.ast.IArrayCreationExpression;
import com.bea.languages.java.ast.IArrayInitializer;
import com.bea.languages.java.ast.IBinaryExpression;
import com.bea.languages.java.ast.ICastExpression;
import com.bea.languages.java.ast.IClassLiteral;
import com.bea.languages.java.ast.IConstructorInvocation;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldAccess;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.IJavaDocComment;
import com.bea.languages.java.ast.ILiteral;
import com.bea.languages.java.ast.ILocalVariableDeclaration;
import com.bea.languages.java.ast.IMethodInvocation;
import com.bea.languages.java.ast.INameExpression;
import com.bea.languages.java.ast.ITernaryExpression;
import com.bea.languages.java.ast.IThisExpression;
import com.bea.languages.java.ast.IType;
import com.bea.languages.java.ast.ITypeExpression;
import com.bea.languages.java.ast.IUnaryExpression;
import com.bea.languages.java.ast.IVariableInitializer;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import javelin.java.ast.AnnotationMemberValuePair;
import javelin.java.ast.ArrayCreationExpression;
import javelin.java.ast.ArrayType;
import javelin.java.ast.AssertStatement;
import javelin.java.ast.Block;
import javelin.java.ast.BreakStatement;
import javelin.java.ast.Catch;
import javelin.java.ast.ClassDeclarationStatement;
import javelin.java.ast.ClassInstanceCreationExpression;
import javelin.java.ast.ClassLiteral;
import javelin.java.ast.ClassOrInterfaceType;
import javelin.java.ast.ContinueStatement;
import javelin.java.ast.DoStatement;
import javelin.java.ast.EnhancedForStatement;
import javelin.java.ast.Expression;
import javelin.java.ast.FieldAccess;
import javelin.java.ast.Finally;
import javelin.java.ast.ForStatement;
import javelin.java.ast.FormalParameter;
import javelin.java.ast.IfThenElseStatement;
import javelin.java.ast.JavaNode;
import javelin.java.ast.LabeledStatement;
import javelin.java.ast.Literal;
import javelin.java.ast.LocalVariableDeclaration;
import javelin.java.ast.LocalVariableDeclarationStatement;
import javelin.java.ast.MemberValueArrayInitializer;
import javelin.java.ast.MethodInvocation;
import javelin.java.ast.NameExpression;
import javelin.java.ast.ReturnStatement;
import javelin.java.ast.Statement;
import javelin.java.ast.StatementExpression;
import javelin.java.ast.SwitchBlockStatementGroup;
import javelin.java.ast.SwitchLabel;
import javelin.java.ast.SwitchStatement;
import javelin.java.ast.SynchronizedStatement;
import javelin.java.ast.ThisExpression;
import javelin.java.ast.ThrowStatement;
import javelin.java.ast.TryStatement;
import javelin.java.ast.Type;
import javelin.java.ast.VariableInitializer;
import javelin.java.ast.WhileStatement;
import javelin.java.javadoc.ast.JavaDocComment;
import javelin.java.typesystem.AnnotationValueImpl;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.IWildcardType;
import javelin.java.typesystem.Method;
import javelin.java.typesystem.WildcardType;

/**
 * Performs semantic checks on a Java compilation unit and reports
 * diagnostics through its locator.
 *
 * Checks statements for reachability and definite assignment (DA), carried in a StatementInfo, and
 * keeps a stack of scopes in _scope. Each method that pushes a scope pops it back to _outer before
 * returning.
 *
 * Semantic checks for a compilation unit that cannot be made during parsing.
 */
public class JavaChecker
{   
    /**
     * Only checkFieldInitializer writes this flag, setting it to true. While it is true, read and
     * write reference checks return at once, and an anonymous class is resolved to a lower phase
     * and its body is not checked.
     */
    private boolean _resolvingConstants = false;
    /**
     * Source of the AST, the outer scope and the stored type and name information. It also
     * receives every diagnostic, resolved type, name binding and constant that the checker
     * records.
     */
    private JavaLocator _locator;
    /**
     * Root of the locator's AST; check() does nothing when it is null.
     */
    private CompilationUnit _unit;
    /**
     * Class-path access used for conversion tests, for building names of local and anonymous
     * classes, and for the directory test in exists().
     */
    private CPL _cpl;
    /**
     * The file being checked. Deprecation checks skip entities whose declaring file is this one,
     * and local classes are created through it.
     */
    private JavaSourceFile _file;
    /**
     * Scope in which to continue operation.
     */
    private JavaScope _scope;
    /**
     * AST nodes at which the checker hands its current scope to the locator through setScope when
     * it enters them. The set is taken from an ExtendedAst and is empty for any other AST, so with
     * a plain AST no scope is ever recorded.
     */
    private final Set _markers;
    /**
     * Whether doc comments of methods and constructors are checked. It is true outside the command
     * line, and on the command line only when the Java language settings enable Javadoc checking.
     */
    private final boolean _checkJavaDoc;
    
    
    /**
     * Constructs a new JavaChecker for the given AST.
     */
    JavaChecker(JavaLocator locator, JavaSourceFile file)
    {
        // _scope stays null here until check() sets it from the locator's outer scope, so with
        // this constructor check() must run before any method that reads _scope.
        _locator = locator;
        _cpl = file.getCPL();
        _file = file;
        IAst ast = _locator.getAst();
        // The cast requires the AST root to be a CompilationUnit or null; check() tolerates null.
        _unit = (CompilationUnit) ast.getRoot();
        
        if (ast instanceof ExtendedAst)
            _markers = ((ExtendedAst) ast).getMarkers();
        else 
            _markers = Collections.EMPTY_SET;
        
        IJavelin j = _cpl.getApplication().getJavelin();
        _checkJavaDoc = !j.isCommandline() || 
            j.getJavaLanguage().getCheckJavaDoc();
    }
    
    /**
     * Constructs a new JavaChecker for the given AST.
     */
    JavaChecker(JavaLocator locator, JavaScope scope, JavaSourceFile file)
    {
        _locator = locator;
        // Unlike the first constructor, this one sets _scope at once. Methods such as
        // checkFieldInitializer, which casts _scope to a user-type scope, can therefore run
        // without going through check().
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
    
    /**
     * Current innermost scope. It changes as the checker enters and leaves declarations, so a
     * caller sees the scope of whatever node is being checked at that moment.
     */
    protected JavaScope getScope()
    {
        return _scope;
    }
    
    protected JavaLocator getLocator()
    {
        return _locator;
    }

    /**
     * Builds a StatementInfo holding the blank finals of the enclosing types of the given type,
     * outermost first. The recursion climbs to the top-level type, starts an empty info there, and
     * each level appends its class's blank final fields on the way back. For C nested in B nested
     * in A, called with C, the info holds A's blank finals and then B's; checkFieldInitializer
     * appends C's own afterwards.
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

    /**
     * Body declarations of the class that owns the current scope, found through the locator's AST
     * node for getEnclosingClass().
     */
    private List getBodyDeclarations()
    {
        return getBodyDeclarations(_locator.getAstNode
            ((ITypeInfo) getEnclosingClass()));
    }
    
    /**
     * A named class has a ClassDeclaration; any other node is taken to be a class instance
     * creation expression with a body, and the cast fails for other node kinds.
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
        // Without a compilation unit there is nothing to check.
        if (_unit == null) return;
        
        // The top-level scope is the unit scope's outer scope. The package name and its collision
        // with a type are resolved there, before _scope moves to the unit scope for annotations
        // and classes.
        JavaScope.UnitScope unitScope = _locator.getOuterScope();
        JavaScope.TopLevelScope topScope = (JavaScope.TopLevelScope)
            unitScope._outer;
        _scope = topScope;
        // When any marker exists, the top-level scope is handed to the locator first; marked nodes
        // met during the walk call setScope again.
        if (!_markers.isEmpty())
            _locator.setScope(_scope);
        
        // The resolved package is passed to checkImports, where single static import members must
        // be accessible from it.
        IPackage pkg = _scope.resolvePackage(_unit.getPackage());
        // A package name that also resolves to a type is reported as a name collision at the
        // package name.
        if (_unit.getPackage() != null && _unit.getPackage().getID() != null)
        {
            NameNode pkgName = _unit.getPackage();
            ITypeInfo pkgType = _scope.resolveType
                (pkgName, getStaticness(), 0);
            if (_unit.getPackage() != null && pkgType != null) {
                _locator.addDiagnostic(pkgName, "java.pkg.name.collision");
            }
        }
        
        // Package annotations (which belong to package-info.java) and classes are checked in the
        // unit scope, and imports only after all classes.
        _scope = unitScope;
        List<AnnotationInstance> pkgAnns = _unit.getPackageAnnotations();
        // Package annotations outside package-info.java are reported once, at the first
        // annotation, and none of them is checked. In package-info.java they are built and checked
        // against their @Target.
        if (!pkgAnns.isEmpty() && !"package-info.java".equals(_locator.getSourceFile().getIFile().getName()))
            _locator.addDiagnostic(pkgAnns.get(0), "java.annotations.invalid-target");
        else
            checkAnnotations(pkgAnns, _unit, null, true);
        List classes = _unit.getClasses();
        int len = classes.size();
        // Each top-level class starts from a fresh StatementInfo, so definite-assignment slots of
        // one class never reach another.
        for (int i = 0; i < len; i++)
        {
            ClassDeclaration d = (ClassDeclaration) classes.get(i);
            checkClassDeclaration(d, new StatementInfo());
        }
        
        // Imports are checked last, after all classes of the unit.
        checkImports(_unit.getImports(), pkg);
    }
    
    /**
     * Checks each import in source order. typeImports and fieldImports remember the entity bound
     * to each simple name, so a later import of the same name bound to something else is reported.
     * Single-type and static member-type imports that clash with a top-level type of this unit are
     * reported too. On-demand imports only resolve their name; single static imports gather the
     * static, accessible methods, field and member type of that name, and bind the name when
     * exactly one of them matches.
     */
    private void checkImports(List decls, IPackage pkg)
    {
        int i;
        // Top-level types of this unit, by simple name, to detect clashes
        // with single imports.
        Map<String, ITypeInfo> topLevelTypes = new HashMap<String, ITypeInfo>();
        
        // Maps each simple name to the top-level type of this unit with that name. It is used only
        // to spot single imports that bring in a different type under one of these names.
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
                    // A static on-demand import only needs its qualifier to resolve as a type; the
                    // resolved type is not kept.
                    if (decl.isStatic())
                        _scope.resolveType(name, getStaticness(), 16);
                    else
                    {
                        // A non-static on-demand import may name a package or a type; only a
                        // package is tested for existence.
                        Object o = _scope.resolvePackageOrType(name);
                        if (o instanceof javelin.java.typesystem.Package)
                            exists((javelin.java.typesystem.Package)o, name);
                    }
                    // Every part of an on-demand name is also checked for member classes reached
                    // only by inheritance.
                    checkNoInheritance(name);
                }
                else if (!decl.isStatic())
                {
                    // If the name does not resolve as a type, it is resolved once more through the
                    // general resolve with its parts, and nothing else is checked for this import.
                    ITypeInfo result = _scope.resolveType(name, 1, 144);
                    checkTypeRefDeprecation(result, name.getLastToken());
                    if (result == null)
                        _scope.resolve(JavaScope.getParts(name), 6, 3);
                    else
                    {
                        // Importing the same type twice is allowed. Importing a.List after b.List
                        // reports name-in-use on the second import, which is then not recorded.
                        ITypeInfo current = (ITypeInfo) typeImports.get(name.getID());
                        if (current != null && !current.equals(result))
                            _locator.addDiagnostic(name, "java.import.name-in-use.import");
                        else
                        {
                            typeImports.put(name.getID(), result);
                            // A different type with the same simple name as a top-level type of
                            // this unit is reported, although the import stays recorded.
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
                    // For a single static import, name points at the member's simple name, and
                    // name.getNext() at the qualifying type name.
                    int staticness = getStaticness();
                    NameNode typeName = name.getNext();
                    String id = name.getID();
                    ITypeInfo t = _scope.resolveType(typeName, staticness, 16);
                    // An unresolved type gets one more general resolution attempt with the whole
                    // name.
                    if (t == null)
                        _scope.resolve(JavaScope.getParts(name), 6, 1);
                    else
                        checkTypeRefDeprecation(t, typeName.getLastToken());
                    checkNoInheritance(typeName);
                    // Members are read only after the type is resolved to phase 5.
                    IClass c = resolveToPhase(t, 5);
                    if (c != null)
                    {
                        // Each overload named id is kept only when it is static and accessible
                        // from the unit's package, and each kept overload is checked for
                        // deprecation.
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
                        // The field and the member type of that name are filtered the same way.
                        // The deprecation helpers accept null and then report nothing.
                        IField fmember = c.getField(id);
                        fmember = checkStaticImportMember(fmember, pkg);
                        checkFieldAccessDeprecation(fmember, name.getLastToken());
                        IClass cmember = c.getType(id);
                        cmember = checkStaticImportMember(cmember, pkg);
                        checkTypeRefDeprecation(cmember, name.getLastToken());
                        // True when exactly one kind of member matched and, for methods, just one
                        // overload. A static field and a static method both named x, or two
                        // overloads of x, leave it false, and then no name info is recorded.
                        boolean hasExactlyOneMatch = (fmember != null && (cmember == null) && (mmembers.isEmpty()))
                                                || (fmember == null && (cmember != null) && (mmembers.isEmpty()))
                                                || (fmember == null && (cmember == null) && (mmembers.size() == 1));

                        // The type has no static, accessible member of that name at all; this is
                        // reported with the type and the id.
                        if (mmembers.isEmpty() && fmember == null && cmember == null)
                        {
                            _locator.addDiagnostic(name, "java.static-import.not-found", c, id);
                            hasExactlyOneMatch = false;
                        }
                        if (fmember != null)
                        {
                            // A field import of the same id that was bound earlier to a different
                            // field is reported; otherwise this field is recorded.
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
                            // A member type that clashes with an earlier type import is reported,
                            // and the rest of this import, including the name binding, is skipped.
                            if (current != null && !current.equals(cmember))
                            {
                                _locator.addDiagnostic(name, "java.import.name-in-use.import");
                                hasExactlyOneMatch = false;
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
                        // The binding uses the same kind codes that this class passes to
                        // toNameInfo elsewhere: 2 with a type, 3 with a variable wrapping the
                        // field, and 5 with the method.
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
                            _locator.setNameInfo(name, JavaScope.toNameInfo
                                (type, match));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reports an on-demand import of a package that is not known and has no matching directory in
     * the class path. When only the directory exists, the package is marked as existing instead.
     */
    private void exists(javelin.java.typesystem.Package p, NameNode name)
    {
        boolean exists = p.exists();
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
     * Returns the member only when it is non-null, static and accessible from pkg, and null
     * otherwise. Callers therefore treat a non-static or inaccessible member as absent.
     */
    private static <T extends IDeclaredEntity>T checkStaticImportMember(T d, IPackage pkg)
    {
        if(d != null && d.isStatic() && d.isAccessibleFrom(pkg)) return d;
        return null;
    }
    
    
    /**
     * True when both names have the same parts in the same order. The ids are compared part by
     * part along getNext(), and names of different length are not equal.
     */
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
        if (name == null) return null;
        ILocator.INameInfo ni = _locator.getNameInfo(name);
        if (ni == null || ni.get() == null) return null;
        // The qualifier is processed first, so outer is the class that the prefix resolved to, or
        // null when the prefix is not a class.
        IClass outer = checkNoInheritance(name.getNext());

        // For a name of kind 1 the method returns null, so the part to its right is compared with
        // no outer class.
        if (ni.getType() == 1)
            return null;
        
        IClass inner = (IClass) ni.get();
        // The inner class's declared outer class must carry the prefix's name. For import
        // p.Sub.Inner, where Inner is declared in Base and only inherited by Sub, the diagnostic
        // goes on the Sub part.
        if (outer != null &&
            !inner.getOuterClass().getName().equals(outer.getName()))
            _locator.addDiagnostic(name.getNext(),
             "java.import.inner-class.inherited");
        
        return inner;
    }
        
    /**
     * Checks one class declaration with the statement info of its context, and returns at once
     * when the class has no declared entity or no package. Otherwise it warns about deprecated
     * supertypes and reports a static member type where static members are not allowed. It then
     * pushes a UserTypeScope and checks annotations, enum constants, type parameters, body
     * declarations and this(...) cycles inside it, before popping the scope. The StatementInfo
     * passed in is returned.
     */
    private StatementInfo checkClassDeclaration(ClassDeclaration clazz, 
                                                StatementInfo si)
    {
        Clazz info = (Clazz) _locator.getDeclaredEntity(clazz);
        if (info == null || info.getPackage() == null) return si;

        checkClassDeprecation(info, clazz);
        
        // allowsStaticMembers runs before the class's own scope is pushed, so it judges the
        // enclosing class, not this one.
        if (info.isStatic() && !allowsStaticMembers())
        {
            _locator.addDiagnostic(clazz.getNameNode(),
                "java.inner-class.member.static-type");
        }
        
        _scope = new JavaScope.UserTypeScope(_scope, info, clazz);
        // A marked class hands its new scope to the locator.
        if (_markers.contains(clazz))
            _locator.setScope(_scope);
        
        checkAnnotations(clazz.getAnnotations(), clazz);
        checkEnumConstants(clazz, info, si);
        checkTypeParameters(info.getTypeParameters());

        // Body declarations are checked before checkConstructors, because checkConstructors reads
        // the this(...) bindings that checking the constructor bodies stores.
        checkClassBodyDeclarations(clazz, si);
        checkConstructors(clazz);
        
        _scope = _scope._outer;
        return si;
    }
    
    /**
     * Reports a type variable whose bounds share an erasure; each variable gets its own set. For T
     * extends List<String> & List<Integer>, both bounds erase to List, and the second bound is
     * reported at the type variable's node.
     */
    private void checkTypeParameters(List<ITypeVariable> tvars)
    {
        for (ITypeVariable tv : tvars)
        {
            // No two bounds of a type variable may have the same erasure.
            Set<IClass> erasures = new HashSet<IClass>();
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

    /**
     * Each enum constant is checked as an instance creation of the enum class itself, since
     * locType is passed in. Argument matching against the enum's constructors, and any constant
     * body, therefore use the enclosing class.
     */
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

            int resolutionState = checkTarget? 7 : 6;
            
            IClass annType = JavaScope.resolveToPhase
                (_scope.resolveType(ai.getType(), getStaticness()),
                    resolutionState);
            // The resolved type is stored on the type node before the annotation is built, so it
            // is recorded even when building fails.
            _locator.setDeclaredEntity((IAstNode) ai.getType(),
                                       (ITypeInfo) annType);
            ann = resolveAnnotation(ai, annType, entity);
            
            if (ann != null)
            {
                if (result.containsKey(annType))
                    _locator.addDiagnostic(ai.getType(),
                                           "java.annotations.duplicate-annotation",
                                           annType.getDisplayName());
                else
                {
                    result.put(annType, ann);

                    if (checkTarget)
                    {
                        // An annotation type without @Target is accepted on any node.
                        IAnnotation target = annType.getAnnotation(Name.TARGET);
                        if (target != null)
                            checkTargetApplicability(ai, target, node);
                        // An @Target annotation is itself checked for repeated element types.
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
            IAnnotation ann = _locator.getAnnotation(ai);
            
        	if (ann != null)
            {
                IClass annType = ann.getAnnotationType();
                // The annotation type is resolved to phase 7 before its own @Target annotation is
                // read.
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
        IAnnotationValue value = target.getAnnotationMember("value");
        List elementTypes = (List) value.getValue();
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
        switch (node.getNodeType())
        {
            case 5:
                elementType = "PACKAGE";
                break;
                
            // An annotation type declaration maps to ANNOTATION_TYPE and, through the test below,
            // also accepts TYPE.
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
                
            // Both 10 and 107 map to FIELD; 107 is also the node type this checker treats as an
            // enum constant when it creates a constant's body class.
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
                
            // Only the node types listed above may carry annotations here; anything else throws
            // instead of being reported.
            default:
                throw new IllegalStateException("Illegal ast node type for annotation: " +
                    node.getNodeType()); 
        }
        
        // An annotation type declaration whose annotation allows only TYPE passes through the
        // second clause. A method annotated with an annotation whose @Target is FIELD is reported.
        if (!containsElementType(elementType, elementTypes) &&
            (!isAnnotation || !containsElementType("TYPE", elementTypes)))
            _locator.addDiagnostic(ai,
                "java.annotations.invalid-target");
    }
    
    /**
     * Compares the simple ids of the listed enum constants with the element type name, so FIELD
     * matches the constant whose id is "FIELD".
     */
    private boolean containsElementType(String enumName, List elementTypes)
    {
        for (int i = 0; i < elementTypes.size(); i++)
        {
            IField enumValue = (IField) elementTypes.get(i);
            if (enumValue.getID().equals(enumName))
                return true;
        }
        return false;
    }

    /**
     * Staticness of the current position, found by walking outward from _scope.
     */
    private int getStaticness()
    {
        return getStaticness(_scope, _locator);
    }
    
    /**
     * Walks outward from the scope to the first scope that decides the staticness. A method block
     * decides by the method's static modifier. A constructor block decides by whether a
     * constructor call's arguments are being checked. A class scope decides by its current
     * initializer. Any other block scope is skipped, and running out of scopes gives STATIC_NONE.
     */
    public static int getStaticness(JavaScope javaScope, JavaLocator locator)
    {
        for (JavaScope current = javaScope;
            current != null; current = current._outer)
        {
            int scopeType = current.getScopeType();
            // Block scopes decide only when a method or constructor defines them; any other block
            // scope, such as a loop or an inner block, defers to the scopes outside it.
            if (scopeType == 0)
            {
                IAstNode node = current._definingNode;
                assert node != null;
                switch (node.getNodeType())
                {
                    case 11:
                        IMethodDeclaration decl = (IMethodDeclaration) node;
                        IModifiers mods = decl.getModifiers();
                        // A static method has no this of any class; an instance method has this
                        // and every outer instance.
                        if (mods != null && mods.isStatic())
                            return STATIC_NONE;
                        return STATIC_ALL;
                    case 14:
                        // Inside this(...) or super(...) arguments only outer instances exist, so
                        // the level drops to STATIC_OUTER.
                        if (current.isInsideCtrInvoc())
                           return STATIC_OUTER;
                        return STATIC_ALL;
                    default:
                        break;
                }
            }
            else if (scopeType == 1)
            {
                JavaScope.UserTypeScope scope =
                    (JavaScope.UserTypeScope) current;
                IAstNode node = scope.getInitializer();
                
                // When no block scope decided and the class has no current initializer, the result
                // is STATIC_NONE, or STATIC_OUTER while a constructor call is being checked.
                if (node == null)
                {
                    if (scope.isInsideCtrInvoc())
                       return STATIC_OUTER;
                    return STATIC_NONE;
                }
                // A field initializer takes the staticness of its field.
                if (node.getNodeType() == 10)
                {
                    FieldDeclaration fd = (FieldDeclaration) node;
                    IDeclaredEntity de = locator.getDeclaredEntity(fd);
                    if (de == null) {
                        // Without a declared entity the field counts as non-static.
                        return STATIC_ALL;
                    }
                    return de.isStatic()? STATIC_NONE : STATIC_ALL;
                }
                // An initializer block, cast here, is static or not as declared.
                if (node.getNodeType() == 13)
                {
                    InitializerBlock ib = (InitializerBlock) node;
                    return ib.isStatic()? STATIC_NONE : STATIC_ALL;
                }
                // Any other kind of initializer node gives STATIC_NONE.
                return STATIC_NONE;
            }
        }
        // Without any deciding scope the result is STATIC_NONE too.
        return STATIC_NONE;
    }
    
    /**
     * Innermost scope of type 1. It is the class scope whose current initializer the
     * forward-reference check in checkVariableReadReference reads.
     */
    private JavaScope getEnclosingClassScope()
    {
        for (JavaScope cur = _scope; cur != null; 
             cur = cur._outer)
            if (cur.getScopeType() == 1)
                return cur;
        return null;
    }
    
    /**
     * The location of the innermost class scope, cast to Clazz; it is null when no class scope
     * exists on the chain.
     */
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
    
    /**
     * Static members are allowed at top level, where there is no enclosing class, and in classes
     * that are neither inner, local nor anonymous.
     */
    private boolean allowsStaticMembers()
    {
        Clazz clazz = getEnclosingClass();
        return clazz == null ||
          !(clazz.isInnerClass() ||
            clazz.isLocal() ||
            clazz.isAnonymous());
    }

    /**
     * Gathers each constructor whose first statement is a resolved this(...) call and checks those
     * calls for cycles. When the class declares no constructor and is not an enum, the implicit
     * no-argument superclass constructor call is checked and its result stored on the class's name
     * node.
     */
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
                // Only this(...) calls whose name resolved to a constructor (kind 5) take part;
                // super(...) calls and unresolved calls cannot close a cycle among this class's
                // constructors.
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
        // the superclass constructor with no arguments. The constructor found is kept for the
        // code generator under the class's name node.
        if (!found)
        {
            IClass current = (IClass) _locator.getDeclaredEntity(clazz);
            IClass superclass = current.getSuperclass();
            // Enums are not checked against an implicit default constructor.
            if (!current.isEnum())
                _locator.setCookie(clazz.getNameNode(), checkConstructorInvocation(true, null, superclass,
                                           Collections.EMPTY_LIST,
                                           Collections.EMPTY_LIST,
                                           clazz.getNameNode(),
                                           true));
        }
    }

    /**
     * One this(...) edge: the calling constructor, its invocation, and the number of the walk that
     * first reached it (-1 while unvisited). equals and hashCode use the calling constructor only.
     */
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
            mark = -1;
        }
        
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
    
    /**
     * Reference kinds, which the code uses as plain numbers. getReadType gives 0 for opcode 0 and
     * 1 otherwise, getWriteType gives 2 for operators that also write their operand, and a ref
     * other than 0 asks for capture conversion of the type read.
     */
    private static final int REF_NONE = 0;
    private static final int REF_READ = 1;
    private static final int REF_WRITE = 2;
    
    /**
     * Staticness levels from getStaticness, as read by hasThis. The current class's this exists
     * only at STATIC_ALL, an outer class's this exists at STATIC_OUTER or above, and STATIC_NONE
     * has neither.
     */
    static final int STATIC_NONE = 1;
    static final int STATIC_OUTER = 2;
    static final int STATIC_ALL = 3;

    /**
     * Reports constructors whose explicit constructor invocations form a cycle.
     * @param invocations the invocation records
     */
    private void checkConstructorInvocationCycles(final List invocations) {
        // Maps each calling constructor to its record, so each this(...) can be followed to the
        // record of the constructor it calls.
        final Map map = new HashMap();
        Iterator iter = invocations.iterator();
        while (iter.hasNext()) {
            final InvocRecord record = (InvocRecord) iter.next();
            map.put(record.source, record);
        }
        iter = invocations.iterator();
        // Walk number. Each outer step takes the next number, even when its record was already
        // marked by an earlier walk and is skipped.
        int mark = 0;
        while (iter.hasNext()) {
            final InvocRecord record = (InvocRecord) iter.next();
            // From an unvisited record the walk follows this(...) calls, stamping each record with
            // the current walk number. It stops at a constructor without a this(...) call, which
            // is not in the map, or at an already marked record. Meeting the current number means
            // the walk came back into its own path. For A() calling this(1) and A(int) calling
            // this(), walk 0 marks both, meets A() again with mark 0, and reports at the
            // invocation where the walk began.
            if (record.mark == -1) {
                InvocRecord current = record;
                while (true) {
                    assert current.mark == -1 : "already marked";
                    current.mark = mark;
                    final ILocator.INameInfo ni = _locator.getNameInfo(current.invoc.getThisNode());
                    IMethod ctr = (IMethod) ni.get();
                    // A parameterized constructor is mapped back to its declaration so that the
                    // map, keyed by declared constructors, finds its record.
                    if (ctr.isParameterizedMethod())
                        ctr = ((IMethod.IParamMethod) ctr).getDeclaredMethod();
                    final InvocRecord next = (InvocRecord) map.get(ctr);
                    if (next == null)
                        break;
                    if (next.mark == -1)
                        current = next;
                    else {
                        if (next.mark == mark)
                            _locator.addDiagnostic(record.invoc, "java.constructor-call.cycle");
                        break;
                    }
                }
            }
            mark++;
        }
    }

    /**
     * Checks a class body in the order that definite assignment requires. Blank finals get slots,
     * then field initializers and initializer blocks, static and instance alike, are checked in
     * source order on one state, after which static blank finals must be assigned. Each
     * constructor starts from a copy of the state after the initializers and must assign every
     * instance blank final; with no constructor, the initializer state is used for that test.
     * Methods and member classes each start from a copy of the state left by the last constructor,
     * with reachability reset.
     */
    private void checkClassBodyDeclarations(final IAstNode classDecl, StatementInfo si) {
        final List body = getBodyDeclarations(classDecl);
        final int oldDavSize = si.getSize();
        addBlankFinals(body, si);
        for (int i = 0; i < body.size(); i++) {
            final ClassBodyDeclaration d = (ClassBodyDeclaration) body.get(i);
            switch (d.getNodeType()) {
                // Only fields and initializer blocks are handled in this first pass; other members
                // wait for the later loops.
                case 10:
                    checkFieldDeclaration((FieldDeclaration) d, si);
                    break;
                case 13:
                    checkInitializerBlock((InitializerBlock) d, si);
                    break;
                default:
                    break;
            }
        } // for each body declaration
          // check blank finals
        checkBlankFinals(body, true, si);
        // Static blank finals have just been checked against the state after all initializers, and
        // afterInit is the starting state of every constructor.
        final StatementInfo afterInit = si.copy();
        boolean foundConstructors = false;
        for (int i = 0; i < body.size(); i++) {
            final ClassBodyDeclaration d = (ClassBodyDeclaration) body.get(i);
            if (d.getNodeType() == 14) {
                final MethodDeclaration decl = (MethodDeclaration) d;
                foundConstructors = true;
                // Each constructor gets its own copy, so an assignment made in one constructor
                // does not count for another.
                si = afterInit.copy();
                checkConstructorDeclaration(decl, si);
                checkBlankFinals(body, false, si);
            }
        } // for each constructor
        // With no explicit constructor, the instance blank finals must be assigned by the
        // initializers alone.
        if (!foundConstructors)
            checkBlankFinals(body, false, si);
        // Methods and member classes begin as reachable, whatever the last constructor body left.
        si.setReachable(true);
        final StatementInfo afterConstr = si.copy();
        for (int i = 0; i < body.size(); i++) {
            final ClassBodyDeclaration d = (ClassBodyDeclaration) body.get(i);
            si = afterConstr.copy();
            switch (d.getNodeType()) {
                case 11:
                    checkMethodDeclaration((MethodDeclaration) d, si);
                    break;
                case 8:
                    checkClassDeclaration((ClassDeclaration) d, si);
                    break;
                // fields and initializers have been checked already
                default:
                    break;
            }
        }
        // shrink removes the slots that addBlankFinals added for this class, so the caller's info
        // keeps its own size.
        si.shrink(oldDavSize);
    } // checkClassBodyDeclarations

    /**
     * Appends one definite-assignment slot for each final field in the list that has no
     * initializer; fields without a declared entity are ignored.
     */
    private void addBlankFinals(final List decls, final StatementInfo si) {
        // initialize blank finals
        for (int i = 0; i < decls.size(); i++) {
            final ClassBodyDeclaration decl = (ClassBodyDeclaration) decls.get(i);
            if (decl.getNodeType() == 10) {
                final FieldDeclaration field = (FieldDeclaration) decl;
                final IField info = (IField) _locator.getDeclaredEntity(field);
                if (info != null && info.isFinal() && field.getInitializer() == null) {
                    si.add(field);
                }
            }
        }
    }

    /**
     * Reports each blank final of the given staticness that si does not show as definitely
     * assigned, naming the field at its name node.
     */
    private void checkBlankFinals(final List decls, final boolean isStatic, final StatementInfo si) {
        for (int i = 0; i < decls.size(); i++) {
            final ClassBodyDeclaration decl = (ClassBodyDeclaration) decls.get(i);
            if (decl.getNodeType() == 10) {
                final FieldDeclaration field = (FieldDeclaration) decl;
                final IField info = (IField) _locator.getDeclaredEntity(field);
                if (info != null && info.isFinal() && field.getInitializer() == null && field.isStatic() == isStatic) {
                    if (!si.isAssigned(field)) {
                        // not initialized!
                        final IAstNode fieldName = field.getNameNode();
                        _locator.addDiagnostic(fieldName, isStatic ? "java.blank-final.static.not-initialized"
                                : "java.blank-final.non-static.not-initialized", field.getName());
                    }
                }
            }
        }
    }

    /**
     * Marks every blank final in the list as assigned. It is used for a this(...) call, since the
     * invoked constructor is itself checked to assign them.
     */
    private void assignBlankFinals(final List decls, final StatementInfo si) {
        for (int i = 0; i < decls.size(); i++) {
            final ClassBodyDeclaration decl = (ClassBodyDeclaration) decls.get(i);
            if (decl.getNodeType() == 10) {
                final FieldDeclaration field = (FieldDeclaration) decl;
                final IField fieldInfo = (IField) _locator.getDeclaredEntity(field);
                if (fieldInfo != null && fieldInfo.isFinal() && field.getInitializer() == null) {
                    // a blank final
                    si.assign(field);
                }
            }
        }
    }

    /**
     * @param field field declaration
     * @param si the statement info
     */
    private void checkFieldDeclaration(final FieldDeclaration field, final StatementInfo si) {
        // A field without a declared entity is not checked. When its declared type is an error
        // type or an array of one, the user type name is resolved once more as an expression.
        final IField info = (IField) _locator.getDeclaredEntity(field);
        if (info == null && field.getType() != null) {
            final ITypeInfo fieldType = (ITypeInfo) _locator.getDeclaredEntity(field.getType());
            if (fieldType != null) {
                if (fieldType.isErrorType()
                        || (fieldType.isArray() && ((IClass) fieldType).getElementType().isErrorType())) {
                    // resolve again the user type
                    final ClassOrInterfaceType userType = getUserType(field.getType());
                    if (userType != null)
                        _scope.resolveExpression(userType.getName(), 3, false);
                }
            }
            return;
        }
        if (info == null)
            return;
        // The field's type is checked for deprecation at the declared type node.
        checkTypeRefDeprecation(info.getType(), field.getType());
        checkAnnotations(field.getAnnotations(), field);

        // set current initializer
        final JavaScope.UserTypeScope scope = (JavaScope.UserTypeScope) _scope;
        // Setting the field as current initializer makes getStaticness follow the field's
        // staticness, and lets checkVariableReadReference detect forward references made from its
        // initializer.
        scope.setInitializer(field);
        // Only the definite-assignment pass runs here. It works from the types and name bindings
        // already stored for the initializer, and names with no binding are skipped.
        checkVariablesInInitializer(field.getInitializer(), si);
        scope.setInitializer(null);
        // A static field in a class that disallows static members is reported unless it is a final
        // constant.
        if (info.isStatic() && !allowsStaticMembers()
                && (!(info.isConstant() && info.isFinal())))
            _locator.addDiagnostic(field.getNameNode(), "java.inner-class.member.static-field");
    }

    /**
     * Checks the field initializer of the given field. For static variables, the
     * information about blank finals may be empty.
     * @param field field declaration
     * @param si blank finals calculated for the outer class of 'field'
     * @return field constant
     */
    IConstant checkFieldInitializer(final FieldDeclaration field, StatementInfo si) {
        // The flag is set before the initializer is checked; while it is set, reference checks and
        // anonymous class bodies are skipped.
        _resolvingConstants = true;
        final IField info = (IField) _locator.getDeclaredEntity(field);
        // When the caller passes no info, the blank finals of the field's enclosing types are
        // collected first, and this class's own are appended next.
        if (si == null)
            si = addOuterBlankFinals(info.getOuterClass());
        addBlankFinals(getBodyDeclarations(), si);
        final JavaScope.UserTypeScope scope = (JavaScope.UserTypeScope) _scope;
        scope.setInitializer(field);
        // Like an instance initializer block, an instance field initializer may throw the
        // exceptions every constructor declares.
        if (!info.isStatic())
            _scope = new JavaScope.BlockScope(scope, field, getEnclosingClass().getHandledForInit());
        // The initializer is checked against the field's type. The result is its constant, cast to
        // the field's primitive type when they differ, or null.
        final IConstant constVal = checkVariableInitializer(field.getInitializer(), info.getType(), si);
        // _scope returns to the user-type scope, which drops the block scope pushed for an
        // instance field, and the current initializer is cleared.
        _scope = scope;
        scope.setInitializer(null);
        return constVal;
    }

    /**
     * Checks annotation member value.
     * @param memberType member value type
     * @param value the annotatation member value
     * @param entity the annotated entity
     * @return annotation member value
     */
    Object checkAnnotationMemberValue(ITypeInfo memberType, final IAnnotationMemberValue value, final IDeclaredEntity entity) {
        // Returns the member's value in the form stored on the annotation: a list for array
        // members, an AnnotationImpl for a nested annotation, a boxed constant for primitives and
        // strings, a type for class literals, or an IField for enum constants. The result is null
        // after any diagnostic, and null without one for an error member type or a missing value.
        if (memberType.isErrorType() || value == null)
            return null;
        IClass memberClazz = resolveToPhase(memberType, 1);
        // For a braced list, each element is checked against the array's element type, failing
        // elements are left out, and the list is returned unmodifiable.
        if (value.isArray()) {
            // array
            if (!memberType.isArray()) {
                // bad member type
                _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
                return null;
            }
            // check array members
            final List memberValues = ((MemberValueArrayInitializer) value).getMemberValues();
            final List listValue = new ArrayList();
            for (int i = 0; i < memberValues.size(); i++) {
                final IAnnotationMemberValue v = (IAnnotationMemberValue) memberValues.get(i);
                final Object memberVal = checkAnnotationMemberValue(((IClass) memberType).getElementType(), v, entity);
                if (memberVal != null)
                    listValue.add(memberVal);
            }
            return Collections.unmodifiableList(listValue);
        }
        boolean needsArray = false;
        // single value
        if (memberType.isArray()) {
            // A single value for an array member is checked against the element type and wrapped
            // in a singleton list below, so @A(x) and @A({x}) give the same shape.
            memberType = ((IClass) memberType).getElementType();
            memberClazz = resolveSuperTypes(memberType);
            needsArray = true;
        }
        // An element type that is an array, the null type or void is refused without a diagnostic.
        if (memberType.isArray() || memberType.isNullType() || memberType.isVoidType()) {
            // not allowed
            return null;
        }
        if (memberClazz.isAnnotation()) {
            if (!value.isAnnotationInstance()) {
                // not an annotation instance
                _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
                return null;
            }
            // check nested annotation instance
            final AnnotationInstance ann = (AnnotationInstance) value;
            // The instance's written type must equal the member's annotation type; otherwise the
            // value is reported as not convertible.
            final ITypeInfo instanceType = _scope.resolveType(ann.getType(), getStaticness());
            if (instanceType.isErrorType())
                return null;
            final IClass annType = JavaScope.resolveToPhase(memberClazz, 6);
            // store the resolved type
            _locator.setDeclaredEntity(ann.getType(), (ITypeInfo)annType);
            final AnnotationImpl annotation = resolveAnnotation(ann, annType, entity);
            if (annotation == null)
                return null;
            if (instanceType.equals(annotation.getAnnotationType())) {
                // annotation instances are AST nodes
                _locator.setAstNode(ann, annotation);
                _locator.setAnnotation(ann, annotation);
                return needsArray ? Collections.singletonList(annotation)
                        : (Object) annotation;
            }
            _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
            return null;
        }
        if (value.isAnnotationInstance()) {
            // not convertible
            _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
            return null;
        }
        // an expression
        checkExpression((Expression) value, new StatementInfo());
        // The expression above was checked with a fresh StatementInfo, since annotation values
        // take no part in the surrounding definite assignment.
        final IClass exprType = (IClass) _locator.getDeclaredEntity(value);
        if (exprType.isErrorType())
            return null;
        final IConstant constValue = _locator.getConstant(value);
        // Primitive and String members need a compile-time constant that is assignment
        // convertible. A primitive value is cast to the member's type, so 5 given for a long
        // member is stored as a long.
        if (memberType.isPrimitive() || memberType.getName().equals(Name.STRING)) {
            // primitive types and string
            if (constValue == null) {
                _locator.addDiagnostic(value, "java.annotations.value.not-constant");
                return null;
            }
            if (!ConversionUtils.isAssignmentConvertible(exprType, (IClass) memberType, constValue, _cpl).isOk()) {
                _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
                return null;
            }
            final Object objectValue = memberType.isPrimitive() ? constValue.cast(memberType.getTypeCode())
                    .getValue() : constValue.getValue();
            return needsArray ? Collections.singletonList(objectValue)
                    : objectValue;
        }
        // Class members need class literal syntax (node type 44, which checkExpression sends to
        // checkClassLiteral). The literal's type must be subtype convertible to the member type,
        // and the stored value is the literal's class type.
        if (memberType.getName().equals(Name.CLASS)) {
            // class literal
            if (value.getNodeType() != 44) {
                _locator.addDiagnostic(value, "java.annotations.class-value.not-literal");
                return null;
            }
            if (ConversionUtils.isSubtypeConvertible(exprType, (IClass) memberType).isOk()) {
                final ClassLiteral cl = (ClassLiteral) value;
                final ITypeInfo typeValue = (ITypeInfo) _locator.getDeclaredEntity(cl.getClassType());
                return needsArray ? Collections.singletonList(typeValue)
                        : (Object) typeValue;
            }
            _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
            return null;
        }
        // Enum members need a plain name expression of the same enum type that resolved to a
        // variable; the stored value is the constant's field.
        if (memberClazz.isEnum() && memberClazz.equals(exprType) && value.getNodeType() == 58) {
            // enum constant
            final IName name = ((INameExpression) value).getName();
            final ILocator.INameInfo ni = _locator.getNameInfo(name);
            if (ni.getType() == 3) {
                final IField f = ((IScope.IVariable) ni.get()).getField();
                return needsArray ? Collections.singletonList(f)
                        : (Object) f;
            }
        }
        // any other is not allowed
        _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
        return null;
    }

    /**
     * @param method method declaration
     * @param si the statement info
     */
    private void checkMethodDeclaration(final MethodDeclaration method, final StatementInfo si) {
        // Methods without a declared entity are skipped.
        final Method methodInfo = (Method) _locator.getDeclaredEntity(method);
        if (methodInfo == null)
            return;
        checkTypeRefDeprecation(methodInfo.getReturnType(), method.getReturnType());
        // A static method in an inner, local or anonymous class is reported.
        if (methodInfo.isStatic() && !allowsStaticMembers())
            _locator.addDiagnostic(method.getNameNode(), "java.inner-class.member.static-method");
        checkAnnotations(method.getAnnotations(), method);
        final List exceptions = methodInfo.getExceptionTypes();
        // The block scope carries the declared exception types, against which exceptions thrown in
        // the body are checked.
        _scope = new JavaScope.BlockScope(_scope, method, exceptions);
        if (_markers.contains(method)) {
            _locator.setScope(_scope);
        }
        if (methodInfo.getOuterClass().isAnnotation())
            checkAnnotationMethodDeclaration(method, methodInfo);
        // type parameters
        final List typeParams = methodInfo.getTypeParameters();
        // Method type parameters are added to the method scope before the parameters and body are
        // resolved.
        for (int i = 0; i < typeParams.size(); i++) {
            final ITypeVariable tp = (ITypeVariable) typeParams.get(i);
            ((JavaScope.BlockScope) _scope).addType(tp.getLocalName(), tp);
        }
        checkTypeParameters(typeParams);
        final List params = method.getParameters();
        // Parameters are declared with duplicate reporting, and one without a name or resolved
        // type is skipped. Their annotations are built and stored for the parameter.
        for (int i = 0; i < params.size(); i++) {
            final FormalParameter param = (FormalParameter) params.get(i);
            final ITypeInfo paramType = (ITypeInfo) _locator.getDeclaredEntity(param.getParamType());
            if (param.getNameNode() != null && paramType != null) {
                declareVariable(param, true, param.getNameNode(), si, paramType);
                final Map<IClass, IAnnotation> annosMap = checkAnnotations(param.getAnnotations(), param, null, true);
                _locator.setFormalParameterAnnotations(param, annosMap.values());
                checkTypeRefDeprecation(paramType, param.getParamType());
            }
        }
        boolean hasBody = method.getBody() != null;
        // A body is required unless the method is abstract or native; a body on an abstract or
        // native method is reported at the name.
        final boolean needsBody = !methodInfo.isAbstract() && !methodInfo.isNative();
        if (hasBody && !needsBody)
            _locator.addDiagnostic(method.getNameNode(), "java.method.body.unexpected");
        else if (!hasBody && needsBody)
            _locator.addDiagnostic(method.getNameNode(), "java.method.body.missing");
        if (hasBody) {
            // The body reuses the method scope, so its locals share that scope with the
            // parameters, and a local that reuses a parameter's name is reported.
            checkBlock(method.getBody(), si, true);

            if (!methodInfo.getReturnType().isErrorType()) {
                // If the end of the body is still reachable, a non-void method can fall off its
                // end; this is reported at the method's last token. Error return types skip the
                // check.
                if (methodInfo.getReturnType() != IClass.Types.VOID) {
                    // no-return check for methods with body
                    if (si.isReachable())
                        _locator.addDiagnostic(method.getLastToken(), "java.method.no-return");
                }
            }
        }
        checkJavaDoc(method, methodInfo);
        // Reachability is reset for the caller before the method scope is popped.
        si.setReachable(true);
        _scope = _scope._outer;
    }

    /**
     * Checks the doc comment of a method or constructor against its declaration.
     */
    private void checkJavaDoc(final MethodDeclaration method, final Method methodInfo) {
        // Runs only when Javadoc checking is on and the method has a doc comment with a parsed
        // root. Its diagnostics go to a separate list, which is added to the locator as a nested
        // list.
        if (_checkJavaDoc) {
            final IJavaDocComment comment = (IJavaDocComment) method.getJavaDocComment();
            if (comment != null) {
                final IAst nestedTree = comment.getNestedAst();
                final JavaDocComment jdoc = (JavaDocComment)nestedTree.getRoot();
                if (jdoc != null) {
                    final DiagnosticList jdocDL = _locator.createJavaDocDiagnosticList(nestedTree.getLanguage());
                    jdoc.check(jdocDL, _scope, _locator, methodInfo);
                    _locator.addNestedDiagnosticList(jdocDL);
                }
            }
        }
    }

    private void checkAnnotationMethodDeclaration(final MethodDeclaration method, final Method methodInfo) {
        // An annotation member may return a primitive, String, Class, an enum, an annotation type,
        // or a one-level array of these. An array is unwrapped once, so int[][] becomes int[],
        // which is still an array and is reported. A null or error return type is not checked.
        IClass returnType = (IClass) methodInfo.getReturnType();
        if (returnType == null)
            return;
        if (returnType.isArray()) {
            returnType = (IClass) returnType.getElementType();
        }
        if (returnType.isPrimitive() || returnType.isErrorType())
            return;
        if (returnType.isReferenceType() && !returnType.isArray()
                && (returnType.isAnnotation() || returnType.isEnum() || returnType.getName().equals(Name.STRING) || returnType
                        .getName().equals(Name.CLASS)))
            return;
        _locator.addDiagnostic(method.getReturnType(), "java.annotations.method.bad-return-type");
    }

    /**
     * @param constructor constructor declaration
     * @param si the statement info
     */
    private void checkConstructorDeclaration(final MethodDeclaration constructor, final StatementInfo si) {
        // Constructors without a declared entity are skipped.
        final Method constructorInfo = (Method) _locator.getDeclaredEntity(constructor);
        if (constructorInfo == null)
            return;
        final Clazz enclosingClass = getEnclosingClass();
        // The expected name is the class declaration's name, or the class's local name when the
        // enclosing type's AST node is not a class declaration.
        String id = enclosingClass.getLocalName();
        final JavaNode node = (JavaNode) _locator.getAstNode((ITypeInfo)getEnclosingClass());
        if (node.getNodeType() == 8)
            id = ((ClassDeclaration)node).getName();
        if (!constructor.getName().toString().equals(id)) {
            _locator.addDiagnostic(constructor.getNameNode(), "java.constructor.wrong-name");
        }
        checkAnnotations(constructor.getAnnotations(), constructor);
        // As for methods, the constructor scope carries the declared exceptions and then receives
        // the type parameters.
        _scope = new JavaScope.BlockScope(_scope, constructor, constructorInfo.getExceptionTypes());
        if (_markers.contains(constructor)) {
            _locator.setScope(_scope);
        }
        // type parameters
        final List<ITypeVariable> typeParams = constructorInfo.getTypeParameters();
        for (int i = 0; i < typeParams.size(); i++) {
            final ITypeVariable tp = typeParams.get(i);
            ((JavaScope.BlockScope) _scope).addType(tp.getLocalName(), tp);
        }
        checkTypeParameters(typeParams);

        final List params = constructor.getParameters();
        final List paramTypes = constructorInfo.getParameterTypes();
        // Parameters are paired with their resolved types by position and declared without
        // duplicate reporting; the loop runs over the resolved parameter types.
        for (int i = 0; i < paramTypes.size(); i++) {
            final FormalParameter param = (FormalParameter) params.get(i);
            final ITypeInfo paramType = (ITypeInfo) paramTypes.get(i);
            declareVariable(param, false, param.getNameNode(), si, paramType);
            final Map<IClass, IAnnotation> annosMap = checkAnnotations(param.getAnnotations(), param, null, true);
            _locator.setFormalParameterAnnotations(param, annosMap.values());
            checkTypeRefDeprecation(paramType, param.getParamType());
        }
        // first statement can be a constructor-call
        final IConstructorInvocation invoc = getConstructorInvocation(constructor);
        // Without an explicit this(...) or super(...), an implicit no-argument superclass
        // constructor call is checked and reported at the constructor name, and the constructor
        // found is kept for the code generator under that name node. Enums skip this check.
        if (invoc != null)
            checkConstructorInvocation(invoc, si);
        else if (!enclosingClass.isEnum())
            _locator.setCookie(constructor.getNameNode(), checkConstructorInvocation(true, null,
                    enclosingClass.getSuperclass(), Collections.EMPTY_LIST, Collections.EMPTY_LIST,
                    constructor.getNameNode(), false));
        // Every return records its state here, so blank finals must be assigned at each return too.
        ((JavaScope.BlockScope) _scope).setDavCatch(si.getDefiniteAssignment().copy().fill(true));
        if (constructor.getBody() != null)
            checkBlock(constructor.getBody(), si, true);
        // The end state keeps an assignment only if every return path also made it, so
        // checkBlankFinals in the caller reports a blank final left unassigned on any path.
        si.getDefiniteAssignment().andas(((JavaScope.BlockScope) _scope).getDavCatch());
        checkJavaDoc(constructor, constructorInfo);
        _scope = _scope._outer;
    }

    /**
     * Returns the first statement's expression when that statement is a statement expression (type
     * 25) holding a constructor invocation (type 15). An empty body, or any other first statement,
     * gives null.
     */
    private ConstructorInvocation getConstructorInvocation(final MethodDeclaration decl) {
        final List sl = decl.getBody().getStatementList();
        if (sl.isEmpty())
            return null;
        final IAstNode first = (IAstNode) sl.get(0);
        if (first.getNodeType() != 25)
            return null;
        final StatementExpression expr = (StatementExpression) first;
        if (expr.getExpression().getNodeType() != 15)
            return null;
        return (ConstructorInvocation) expr.getExpression();
    }

    /**
     * @param initBlock initalizer block
     * @param si the statement info
     */
    private void checkInitializerBlock(final InitializerBlock initBlock, final StatementInfo si) {
        // A static initializer in a class that disallows static members is reported, and its body
        // is not checked.
        if (initBlock.isStatic() && !allowsStaticMembers()) {
            _locator.addDiagnostic(initBlock, "java.inner-class.member.static-initializer");
            return;
        }
        // Each initializer starts reachable, even after one that cannot complete normally.
        si.setReachable(true);
        final JavaScope.UserTypeScope scope = (JavaScope.UserTypeScope) _scope;
        // set current initializer
        scope.setInitializer(initBlock);
        if (!initBlock.isStatic()) {
            // view nested scopes as per-instance scope, when initializer is non-static
            // otherwise use static scope of user type
            _scope = new JavaScope.BlockScope(scope, initBlock, getEnclosingClass().getHandledForInit());
            if (_markers.contains(initBlock)) {
                _locator.setScope(_scope);
            }
        }
        // The body gets its own block scope inside the initializer's scope.
        checkBlock(initBlock.getBody(), si, false);
        // unset current initializer
        scope.setInitializer(null);
        // can complete normally is reachable
        if (si.needsUnreachableDiagnostic()) {
            _locator.addDiagnostic(initBlock, "java.initializer.cannot-complete-normally");
            si.setUnreachableDiagnosticNeeded(false);
        }
        // Only the instance case pushed a block scope, so only it pops one.
        if (!initBlock.isStatic())
            _scope = _scope._outer;
    }

    /**
     * Checks a block, in a new scope unless one was created already.
     * @param block the block
     * @param info the statement info
     * @param scopeCreated true if the block is already associated with a scope
     */
    private void checkBlock(final Block block, final StatementInfo info, final boolean scopeCreated) {
        // check for left-overs from previous statement
        if (info.needsUnreachableDiagnostic()) {
            // report on the whole block
            _locator.addDiagnostic(block, "java.block.unreachable");
            info.setUnreachableDiagnosticNeeded(false);
        }
        // Slot count before the block. Shrinking back to it afterwards drops the slots of locals
        // declared inside, so they stop taking part in definite assignment.
        final int origSize = info.getSize();
        // if scope wasn't created prior to invoking checkBlock
        // we add a new BlockScope (and will remove it later)
        if (!scopeCreated) {
            // A block not already tied to a scope gets its own, so names declared inside are not
            // visible after it.
            _scope = new JavaScope.BlockScope(_scope, block);
            if (_markers.contains(block)) {
                _locator.setScope(_scope);
            }
        }
        // ****** Check nested statements ******
        final List statements = block.getChildren();
        final int len = statements.size();
        for (int i = 0; i < len; i++) {
            final Statement statement = (Statement) statements.get(i);
            // Statements nested here get their own scope when they are blocks, since createdScope
            // is false.
            checkStatement(statement, info, false);
        }
        info.shrink(origSize);
        if (!scopeCreated) {
            _scope = _scope._outer;
        }
    }

  // ===============================================
  // BASIC STATEMENTS
  // ===============================================

  private StatementInfo checkStatement(Statement statement, StatementInfo si,
      boolean createdScope) {

    // A null statement is accepted, and nothing is checked for it.
    if (statement == null) {
      // nothing to check
      return si;
    }

    // A statement after one that cannot complete normally is reported, and the flag is cleared so
    // the statements after it are not reported again.
    if (si.needsUnreachableDiagnostic()) {
      _locator.addDiagnostic(statement, "java.statement.unreachable");
      si.setUnreachableDiagnosticNeeded(false);
    }

    // createdScope is passed on only to blocks and synchronized statements, so a loop or label
    // that already pushed a scope for its body does not get a second one.
    switch (statement.getNodeType()) {
      case 18:
        checkBlock((Block) statement, si, createdScope);
        break;

      case 19:
        checkClassDeclarationStatement(
                (ClassDeclarationStatement) statement, si);
        break;

      case 20:
        checkLocalVariableDeclarationStatement(
            (LocalVariableDeclarationStatement) statement, si);
        break;

      // Node type 23 needs no check.
      case 23:
        break;

      case 24:
        checkLabeledStatement((LabeledStatement) statement, si);
        break;

      case 25:
        checkStatementExpression((StatementExpression) statement, si);
        break;

      case 26:
        checkIfThenElseStatement((IfThenElseStatement) statement, si);
        break;

      case 27:
        checkSwitchStatement((SwitchStatement) statement, null, si);
        break;

      case 30:
        checkWhileStatement((WhileStatement) statement, null, si);
        break;

      case 31:
        checkDoStatement((DoStatement) statement, null, si);
        break;

      case 32:
        checkForStatement((ForStatement) statement, null, si);
        break;

      case 108:
        checkEnhancedForStatement((EnhancedForStatement) statement, null, si);
        break;

      case 34:
        checkBreakStatement((BreakStatement) statement, si);
        break;

      case 35:
        checkContinueStatement((ContinueStatement) statement, si);
        break;

      case 36:
        checkReturnStatement((ReturnStatement) statement, si);
        break;

      case 37:
        checkThrowStatement((ThrowStatement) statement, si);
        break;

      case 38:
        checkSynchronizedStatement((SynchronizedStatement) statement, si, createdScope);
        break;

      case 39:
        checkTryStatement((TryStatement) statement, si);
        break;

      case 42:
        checkAssertStatement((AssertStatement) statement, si);
        break;

      // Unknown statement kinds throw rather than being skipped.
      default:
        throw new IllegalStateException("unknown AST node type: " + statement.getNodeType());
    }

    return si;
  }

  // ==========================================
  // CLASS AS STATEMENT IN A BLOCK
  // ==========================================

  private void checkClassDeclarationStatement(
          ClassDeclarationStatement stmt,
          StatementInfo si) {

    // first, try to create a new local type
    Clazz topType = (Clazz) getEnclosingClass().getTopType();

    // The class scope's Clazz becomes the new local class's outer type.
    Clazz enclosing = getEnclosingClass();
    ClassDeclaration cd = (ClassDeclaration) stmt.getClassDeclaration();
    // A local class declaration without a name is not checked further.
    if (cd.getNameNode() == null) {
      // unnamed declaration, nothing more to check
      return;
    }

    // The local class's full name is a generated local name placed under the top-level type's
    // name, taken from that type's name generator.
    String localname = _locator.getNameGenerator(topType).getLocalName(cd.getName());
    Name name = _cpl.getApplication().toName(localname, topType.getName());
    Clazz type = _file.createClazz(cd, name, _locator, false);

    // The local class is static unless the current context has this (STATIC_ALL), so a local class
    // in a static method has no enclosing instance.
    type.setStatic(getStaticness() != 3);
    type.setOuterType(enclosing);
    type.setLocal(true);

    // The class is declared in the current block before resolution, and a local class name already
    // used in this block is reported.
    declareType(type, cd.getNameNode());

    // resolve the local class
    JavaSourceResolver sourceResolver = new JavaSourceResolver(
            type, _locator, cd, _scope, si);
    // The class is resolved fully with the current scope and statement info, stored back in the
    // block scope under its name, and its body is checked with the same StatementInfo, so the
    // enclosing locals' slots are still present inside it.
    type = (Clazz) JavaResolver.resolve(sourceResolver,
            8, type, null);

    // replace the type in the block scope with the resolved one
    ((JavaScope.BlockScope) _scope).updateType(cd.getName(), type);

    // enter the body of this class
    checkClassDeclaration(cd, si);
  }

  // ==========================================
  // VARIABLES
  // ==========================================

  private void checkLocalVariableDeclarationStatement(
      LocalVariableDeclarationStatement stmt, StatementInfo si) {

    List decls = stmt.getDeclarations();
    for (int i = 0; i < decls.size(); i++) {
      LocalVariableDeclaration d =
          (LocalVariableDeclaration) decls.get(i);
      checkLocalVariableDeclaration(d, si);
    }
  }

  private void checkLocalVariableDeclaration(
      LocalVariableDeclaration decl, StatementInfo si) {

    // The declared type is taken from the locator when it is present, and otherwise resolved and
    // stored.
    ITypeInfo type = (ITypeInfo) _locator.getDeclaredEntity(decl.getVarType());
    if (type == null) {
      type = _scope.resolveType(decl.getVarType(), getStaticness());
      _locator.setDeclaredEntity(decl.getVarType(), type);
    }

    checkTypeRefDeprecation(type, decl.getVarType());

    // Declaring the local adds its definite-assignment slot, and a name already declared in this
    // block is reported.
    declareVariable(decl, true, decl.getNameNode(), si, type);

    checkAnnotations(decl.getAnnotations(), decl, null, true);

    VariableInitializer init = decl.getInitializer();
    if (init != null) {
      // The initializer's constant, or null, is recorded against the declaration.
      IConstant constValue = checkVariableInitializer(init, type, si);

      // record assignment as constant
      _locator.markAsConstant(decl, constValue);

      // mark assignment in DA
      if (decl.getName() != null) // for errors
        si.assign(decl);
    }
  }

  /**
   * Strips array dimensions until a class or interface type (type code 9, cast below) remains; any
   * other type gives null. For List<String>[][] the result is the List<String> type node.
   */
  private ClassOrInterfaceType getUserType(Type type) {
    while (true) {
      switch (type.typeCode) {
        case 9:
          return (ClassOrInterfaceType) type;

        case 10:
          type = ((ArrayType) type).getElementType();
          break;

        default:
          return null;
      }
    }
  }

  private IConstant checkVariableInitializer(
      IVariableInitializer init, ITypeInfo expType,
      StatementInfo si) {

    // An array initializer is checked against the expected array type, and the element type it
    // produced is copied onto the initializer node. Arrays are never constants, so null is
    // returned.
    if (init.isArray()) {
      IArrayInitializer arrayInitializer = init.getArrayInitializer();
      if (arrayInitializer == null) {
        return null;
      }

      checkArrayInitializer(arrayInitializer, expType, si);

      _locator.setDeclaredEntity(init, _locator.getDeclaredEntity(arrayInitializer));
      return null;
    }

    // A missing expression gives null, and nothing is recorded for it.
    IExpression initExpr = init.getInitializerExpression();
    if (initExpr == null) {
      return null;
    }

    expType = resolveSuperTypes(expType);

    // The expected type is passed as assignment context. Generic method inference uses it for type
    // variables that only the return type determines.
    checkExpression(initExpr,
        1,
        si, (IClass) expType);

    ITypeInfo initExprType = (ITypeInfo) _locator.getDeclaredEntity(initExpr);
    initExprType = resolveSuperTypes(initExprType);

    _locator.setDeclaredEntity(init, initExprType);

    IConstant constValue = _locator.getConstant(initExpr);
    // The constant is passed so that narrowing of constants can succeed: byte b = 10 is accepted
    // because 10 fits a byte. NO is reported as inconvertible types, and UNCHECKED gives a
    // warning.
    ConversionUtils.ConversionResult result = ConversionUtils.isAssignmentConvertible((IClass) initExprType, (IClass) expType, constValue, _cpl);

    if (result == ConversionUtils.ConversionResult.NO) {
      _locator.addDiagnostic(init, "java.types.inconvertible",
          initExprType.getDisplayName(),
          expType.getDisplayName());
    } else if (result == ConversionUtils.ConversionResult.UNCHECKED) {
      _locator.addDiagnostic(init, "java.warn.unchecked-conversion", Diagnostic.Severity.WARNING, new Object[0]);
    }

    if (constValue == null)
      return null;

    // convert the constant to the primitive target type
    if (!expType.equals(initExprType) && expType.isPrimitive()) {
      // A constant of another primitive type is cast to the target, so long x = 5 turns the int
      // constant 5 into a long.
      constValue = constValue.cast(expType.getTypeCode());
    }

    return constValue;
  }

  /**
   * Definite-assignment counterpart of checkVariableInitializer. It only visits array elements or
   * the expression, and records nothing about types.
   */
  private void checkVariablesInInitializer(
      VariableInitializer init,
      StatementInfo si) {

    if (init == null)
      return;

    if (init.isArray()) {
      checkVariablesInArrayInitializer(init.getArrayInitializer(), si);
    } else {
      checkVariablesInExpression(init.getInitializerExpression(), si);
    }
  }

  private void checkArrayInitializer(
      IArrayInitializer init, ITypeInfo expType, StatementInfo si) {

    ITypeInfo varType;

    // A non-array expected type is reported once for the whole initializer, and its elements are
    // then checked against that type itself.
    IClass expClass = resolveSuperTypes(expType);

    if (expClass.isArray()) {
      varType = resolveSuperTypes(expClass.getElementType());
    } else {
      _locator.addDiagnostic(init, "java.intializer.not-array");
      varType = expType;
    }

    List initList = init.getInitializerList();

    ITypeInfo arrayInitType = null;
    int size = initList.size();
    for (int i = 0; i < size; i++) {
      IVariableInitializer varInit =
          (IVariableInitializer) initList.get(i);

      checkVariableInitializer(varInit, varType, si);

      // Only the last element's type survives, and an empty initializer records null.
      arrayInitType = (ITypeInfo) _locator.getDeclaredEntity(varInit);
    }

    // the type of the last element is recorded for the initializer
    _locator.setDeclaredEntity(init, arrayInitType);
  }

  private void checkVariablesInArrayInitializer(
      IArrayInitializer init,
      StatementInfo si) {

    List list = init.getInitializerList();
    for (int i = 0; i < list.size(); i++) {
      VariableInitializer vi = (VariableInitializer) list.get(i);
      checkVariablesInInitializer(vi, si);
    }
  }

  // ==========================================
  // LABELED STATEMENT
  // ==========================================

  private void checkLabeledStatement(LabeledStatement stmt,
      StatementInfo si) {

    // A label is refused when an enclosing breakable statement in the same class already carries
    // it.
    if (isLabelInUse(stmt.getLabel())) {
      _locator.addDiagnostic(stmt.getLabelNode(), "java.label.name-in-use");
    }

    Statement target = stmt.getStatement();
    if (target == null) {
      return;
    }

    // loops and switches take the label themselves; any other
    // statement gets its own break scope
    switch (target.getNodeType()) {
      case 27:
        checkSwitchStatement((SwitchStatement) target, stmt.getLabel(), si);
        break;

      case 30:
        checkWhileStatement((WhileStatement) target, stmt.getLabel(), si);
        break;

      case 31:
        checkDoStatement((DoStatement) target, stmt.getLabel(), si);
        break;

      case 32:
        checkForStatement((ForStatement) target, stmt.getLabel(), si);
        break;

      case 108:
        checkEnhancedForStatement((EnhancedForStatement) target, stmt.getLabel(), si);
        break;

      default:

        // if the statement is not a loop statement, it is only
        // useful for breaking
        StatementInfo.DefAssign davBreak = si.getDefiniteAssignment().copy();
        // davBreak starts with every slot assigned, which is neutral for intersection; each break
        // out of this statement ANDs its own state into it.
        davBreak.fill(true);
        JavaScope.BlockScope scope = new JavaScope.BlockScope(_scope, stmt,
            stmt.getLabel(), davBreak, null);

        _scope = scope;
        if (_markers.contains(stmt)) {
          _locator.setScope(_scope);
        }

        checkStatement(target, si, true);

        // After the statement, its normal end and every break must agree. In l: { if (c) { x = 1;
        // break l; } x = 2; } x is assigned on both ways out, so it is definitely assigned.
        _scope = _scope._outer;

        // stuff that got broken out of this labeled statement
        si.getDefiniteAssignment().and(davBreak);
        // A break from inside makes the statement after the label reachable, even when the
        // labelled statement cannot complete normally.
        if (scope.breakHit()) {
          si.setReachable(true);
        }

        break;
    }
  }

  // ==========================================
  // STATEMENT EXPRESSION
  // ==========================================

  private void checkStatementExpression(
          StatementExpression stmt, StatementInfo si) {

    if (stmt.getExpression() != null)
      checkExpression(stmt.getExpression(), si);
  }

  // ==========================================
  // IF - THEN - ELSE
  // ==========================================

  private void checkIfThenElseStatement(IfThenElseStatement stmt,
      StatementInfo si) {

    Expression condition = stmt.getCondition();
    if (condition == null) {
      // A missing condition is replaced by the literal true so that the branches are still
      // checked, and the gap is reported.
      condition = new Literal(8, "true");
      _locator.addDiagnostic(stmt.getFirstToken(), "java.statement.no-condition");
    }

    // reachability before either branch
    boolean isReachable = si.isReachable();

    checkExpression(condition, si);
    IClass type = (IClass) _locator.getDeclaredEntity(condition);
    // The condition's type is reported only when it is known, is not ERROR, and is not a boolean
    // type according to TypeUtils.
    if (type != null && !type.isErrorType()
            && !TypeUtils.isBooleanType(type)) {
      _locator.addDiagnostic(stmt.getCondition(), "java.if-else.condition-not-boolean");
    }

    // keep the DA state for the false branch and continue with
    // the DA state for the true branch
    StatementInfo.DefAssign afterEFalse = si.getDaFalse();
    // In if (p != null && (v = f()) > 0) use(v); the true state has v assigned, so the then branch
    // may read v.
    si.setDefiniteAssignment(si.getDaTrue());

    Statement trueStatement = stmt.getTrueStatement();

    if (trueStatement != null) {
      checkStatement(trueStatement, si, false);
    }

    StatementInfo.DefAssign afterS = si.getDefiniteAssignment();
    boolean sisReachable = si.isReachable();

    Statement falseStatement = stmt.getFalseStatement();

    if (falseStatement != null) {
      si.setReachable(isReachable);
      si.setDefiniteAssignment(afterEFalse);
      checkStatement(falseStatement, si, false);
    }

    // merge the reachability and DA state of both branches
    if (falseStatement == null) {
      // Without else, the end is reachable whenever the if was. A variable is then assigned only
      // if both the then branch and the false condition assign it.
      si.setReachable(isReachable);
      si.getDefiniteAssignment().and(afterEFalse);
    } else {
      // With else, the end is reachable if either branch can complete, and the states of both
      // branches are intersected.
      si.setReachable(si.isReachable() || sisReachable);
      si.getDefiniteAssignment().and(afterS);
    }
  }

  private void checkSwitchStatement(SwitchStatement stmt,
      String label, StatementInfo si) {

    IClass exprType;

    Expression switchExpression = (Expression) stmt.getSwitchExpression();

    checkExpression(switchExpression, si);
    exprType = (IClass) _locator.getDeclaredEntity(switchExpression);
    // A switch expression left untyped is treated as ERROR, so no further message follows.
    if (exprType == null)
      exprType = IClass.Types.ERROR;

    // An enum switch type is resolved to phase 5 and stored, so checkSwitchBlockLabels can look
    // its constants up.
    if (exprType.isEnum()) {
      exprType = resolveToPhase(exprType, 5);
      _locator.setDeclaredEntity((IAstNode) switchExpression, (ITypeInfo) exprType);
    }

    // unbox wrapper types; the case labels are checked against the type before unboxing, so an
    // Integer switch refuses a char label
    IClass labelType = exprType;
    exprType = ConversionUtils.getUnboxedType(exprType);
    // After unboxing, only byte, char, short, int and enum types may be switched on; error types
    // are not reported again.
    if (!exprType.equals(IClass.Types.BYTE) &&
            !exprType.equals(IClass.Types.CHAR) &&
            !exprType.equals(IClass.Types.SHORT) &&
            !exprType.equals(IClass.Types.INT) &&
            !exprType.isEnum() && !exprType.isErrorType()) {
      _locator.addDiagnostic(switchExpression, "java.switch.expr.bad-type");
      // After a bad switch type, the labels are checked against the unboxed type instead.
      labelType = exprType;
    }

    // we need a after-expression copy of the DA; this is
    // used as the start of each group of case statements
    StatementInfo.DefAssign afterE = si.getDefiniteAssignment().copy();

    StatementInfo.DefAssign davBreak = afterE.copy();
    // With a default, every path leaves through a group or a break, so davBreak starts
    // all-assigned and only real exits narrow it. Without one, the path where no label matches
    // carries the after-expression state.
    if (hasDefault(stmt)) {
      davBreak.fill(true);
    }

    JavaScope.BlockScope scope = new JavaScope.BlockScope(_scope, stmt,
        label, davBreak, null);

    _scope = scope;
    if (_markers.contains(stmt)) {
      _locator.setScope(_scope);
    }

    boolean seenDefault = false;

    Set seen = new HashSet();

    int size = afterE.getSize();
    List switchBlocks = stmt.getSwitchBlocks();
    for (int i = 0; i < switchBlocks.size(); i++) {
      SwitchBlockStatementGroup group =
          (SwitchBlockStatementGroup) switchBlocks.get(i);

      // start each case statement group with the after-expression DA info
      si.getDefiniteAssignment().and(afterE);
      // Every group can be entered by a jump from the switch, so its state is the fall-through
      // state ANDed with the after-expression state. If that leaves fewer slots than the previous
      // group reached, slots are added back, so locals declared in earlier groups keep one.
      while (si.getDefiniteAssignment().getSize() < size) {
        si.getDefiniteAssignment().add();
      }

      seenDefault = checkSwitchBlockLabels(group, labelType, seenDefault, seen, si);
      // Each group is reachable through its labels, whatever the previous group left.
      si.setReachable(true);
      checkSwitchBlockStatementGroup(group, si);
      size = si.getDefiniteAssignment().getSize();
    }

    // The switch completes normally when it has no default or a break targets it; otherwise
    // reachability stays as the last group left it.
    if (!seenDefault || scope.breakHit()) {
      si.setReachable(true);
    }

    // The last group's fall-through state joins the breaks; an empty switch keeps davBreak alone.
    if (switchBlocks.size() != 0) {
      davBreak.and(si.getDefiniteAssignment());
    }

    _scope = _scope._outer;
    // Slots for locals declared in the switch block are dropped before its state becomes the
    // statement's result.
    si.shrink(davBreak.getSize());
    si.setDefiniteAssignment(davBreak);
  }

  /**
   * True when any label in any group has no case expression, which is how default is represented.
   */
  private boolean hasDefault(SwitchStatement stmt) {
    List switchBlocks = stmt.getSwitchBlocks();
    for (int i = 0; i < switchBlocks.size(); i++) {
      SwitchBlockStatementGroup g =
              (SwitchBlockStatementGroup) switchBlocks.get(i);
      List labels = g.getLabels();
      for (int j = 0; j < labels.size(); j++) {
        SwitchLabel l = (SwitchLabel) labels.get(j);
        if (l.getCaseExpression() == null) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Checks the labels of one group and returns whether a default has been seen so far. Enum
   * switches take plain constant names resolved against the switch's enum, and repeats are found
   * by field. Other switches check each label as an expression that must be constant and
   * assignment convertible, and repeats are found by value. seen is shared by all groups of the
   * switch.
   */
  private boolean checkSwitchBlockLabels(SwitchBlockStatementGroup group, IClass switchType, boolean seenDefault, Set seen, StatementInfo si) {
    List switchLabels = group.getLabels();
    for (int i = 0; i < switchLabels.size(); i++) {

      SwitchLabel l = (SwitchLabel) switchLabels.get(i);
      Expression expr = l.getCaseExpression();
      if (expr == null) {
        // default case
        if (seenDefault) {
          _locator.addDiagnostic(l, "java.switch.multiple-default");
        }
        seenDefault = true;
      } else {
        if (switchType.isEnum()) {

          // Only a simple name such as RED is accepted. Other expressions are refused here, and a
          // qualified name like Color.RED is refused below.
          if (expr.getNodeType() != 58) {
            // an enum case label must be a plain name
            _locator.addDiagnostic(expr, "java.switch.case.not-enum-constant");
            continue;
          }

          // resolve the enum constant against the switch type; the name
          // may only have one part
          NameExpression ne = (NameExpression) expr;
          IName name = ne.getName();

          IField f = switchType.getField(name.getID());
          if (name.getNext() != null || f == null || !f.isEnumConstant()) {
            _locator.addDiagnostic(expr, "java.switch.case.not-enum-constant");
            continue;
          }

          // record the resolved constant
          _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) switchType);
          // The label is typed as the switch's enum, and its name is bound to the constant as a
          // variable (kind 3).
          _locator.setNameInfo((NameNode) name, JavaScope.toNameInfo(3,
              new JavaScope.Variable(f)));

          if (!seen.contains(f)) {
            seen.add(f);
          } else {
            _locator.addDiagnostic(expr, "java.switch.case.value-repeated", f.getID());
          }

          continue;
        }

        checkExpression(expr, si);
        IClass exprType = (IClass) _locator.getDeclaredEntity(expr);
        IConstant exprConstValue = _locator.getConstant(expr);

        // The switch type is resolved to phase 2 before the conversion test.
        switchType = resolveToPhase(switchType, 2);

        ConversionUtils.ConversionResult result = ConversionUtils.isAssignmentConvertible(exprType,
            switchType,
            exprConstValue, _cpl);
        // A label that converts but is not constant gets its own message, for example case x: with
        // a non-final local x.
        if (result == ConversionUtils.ConversionResult.NO) {
          _locator.addDiagnostic(expr,
              "java.switch.case.not-convertable");
        } else if (exprConstValue == null) {
          _locator.addDiagnostic(expr,
              "java.switch.case.not-constant");
        } else {
          // Labels are compared by value in the switch's type, so 'a' and 97 are the same label.
          Object value = exprConstValue.getValue();
          if (!seen.add(value instanceof Character ? Integer.valueOf(((Character) value).charValue()) : value)) {
            _locator.addDiagnostic(expr,
                "java.switch.case.value-repeated",
                value.toString());
          }
        }
      }
    }

    return seenDefault;
  }

  private void checkSwitchBlockStatementGroup(SwitchBlockStatementGroup group, StatementInfo si) {
    List statements = group.getStatements();
    for (int i = 0; i < statements.size(); i++) {
      Statement s = (Statement) statements.get(i);
      checkStatement(s, si, false);
    }
  }

  // =============================================
  // WHILE LOOP
  // =============================================

  private void checkWhileStatement(WhileStatement stmt,
      String label, StatementInfo si) {

    // keep a copy of the DA state at the beginning of the while statement
    StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();

    // the condition is always evaluated when entering
    // the while statement
    Expression condition = stmt.getCondition();
    // The condition runs before the first entry, so it is checked on the state before the loop.
    checkExpression(condition, si);

    IClass conditionType = (IClass) _locator.getDeclaredEntity(condition);
    if (conditionType == null)
      conditionType = IClass.Types.ERROR;

    if (!TypeUtils.isBooleanType(conditionType) && !conditionType.isErrorType()) {
      _locator.addDiagnostic(condition, "java.while.condition-not-boolean");
    }

    // the state after the loop starts from the state when the
    // condition is false; breaks are merged into it
    StatementInfo.DefAssign davBreak = si.getDaFalse();

    // davContinue collects the state at each continue. Combined with the body's end state, it
    // gives the state flowing back to the condition.
    StatementInfo.DefAssign davContinue = davBefore.copy();
    JavaScope.BlockScope scope = new JavaScope.BlockScope(_scope, stmt,
        label, davBreak, davContinue);

    _scope = scope;
    if (_markers.contains(stmt)) {
      _locator.setScope(_scope);
    }

    // only if the condition is true do we enter the loop body
    si.setDefiniteAssignment(si.getDaTrue());

    boolean whileIsReachable = si.isReachable();

    // the body is unreachable if the condition is constant false
    si.setReachable(!isFalse(condition));
    checkStatement(stmt.getStatement(), si, true);

    // the statement after the loop is reachable if the loop is
    // reachable and either the condition is not constant true
    // or a break leaves the loop
    if (whileIsReachable && (!isTrue(condition) || scope.breakHit())) {
      si.setReachable(true);
    } else {
      si.setReachable(false);
    }

    _scope = _scope._outer;

    // The state returned to the loop head is compared with the state before the loop. A final
    // variable whose status differs, as x in final int x; while (c) x = 1;, is reported as
    // assigned in a loop.
    davContinue.andun(si.getDefiniteAssignment());
    checkLoopAssumption(stmt, davBefore, davContinue, si);

    // the state after the while loop is the state when the condition
    // is false combined with the break branches
    si.setDefiniteAssignment(davBreak);
  }

  private void checkDoStatement(DoStatement stmt,
      String label, StatementInfo si) {

    // keep a copy of the DA state at the beginning of the do statement
    StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();

    // as with while loops, we need to set up a code block scope
    // for analyzing the body of the loop
    StatementInfo.DefAssign davBreak = si.getDefiniteAssignment().copy();
    // Break and continue states start all-assigned, a neutral value, because the body runs at
    // least once and only actual breaks and continues should narrow them.
    davBreak.fill(true);
    StatementInfo.DefAssign davContinue = davBreak.copy();
    JavaScope.BlockScope scope = new JavaScope.BlockScope(_scope, stmt,
        label, davBreak, davContinue);

    _scope = scope;
    if (_markers.contains(stmt)) {
      _locator.setScope(_scope);
    }

    checkStatement(stmt.getStatement(), si, true);

    _scope = _scope._outer;

    // continues lead to the condition
    si.getDefiniteAssignment().and(davContinue);

    // The condition is reached from the body's end and from every continue; their states were
    // intersected just above.
    Expression cond = stmt.getCondition();

    // check condition
    checkExpression(cond, si);
    ITypeInfo type = (ITypeInfo) _locator.getDeclaredEntity(cond);
    if (type == null)
      type = IClass.Types.ERROR;

    if (!TypeUtils.isBooleanType(type) && !type.isErrorType()) {
      _locator.addDiagnostic(cond, "java.do-while.condition-not-boolean");
    }

    // the statement after the do loop is reachable if the condition
    // is not constant true and the condition can be reached (by the
    // body or a continue), or if a break leaves the loop
    if (!isTrue(cond) && (si.isReachable() || scope.continueHit())
        || scope.breakHit()) {
      si.setReachable(true);
    } else {
      si.setReachable(false);
    }

    // the outgoing DA is the false-condition state combined with the breaks
    si.setDefiniteAssignment(si.getDaFalse().and(davBreak));
    // The state after the loop is the false-condition state ANDed with the breaks. The back edge
    // is the true-condition state, merged with andun onto a copy of the pre-loop state for the
    // loop check.
    checkLoopAssumption(stmt, davBefore, davBefore.copy().andun(
                si.getDaTrue()), si);
  }

	private void checkForStatement(ForStatement stmt, String label, StatementInfo si)
	{
		// Slot count before the loop; shrinking back to it at the end drops the loop's init
		// locals.
		int oldDavSize = si.getSize();

		// Outer scope for the init statements, so variables declared there are visible in the
		// test, body and updates but not after the loop. A second scope for the body and label
		// follows, and both are popped at the end.
		_scope = new JavaScope.BlockScope(_scope, stmt);
		if (_markers.contains(stmt))
			_locator.setScope(_scope);

		// Initial statement. Create a sub scope so we can declare variables.
		List initStmts = stmt.getInitStatements();
		for (int i = 0; i < initStmts.size(); i++)
			checkStatement((Statement)initStmts.get(i), si, true);

		// si now has after-initialization state
		StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();

		// Test expression.
		Expression e = stmt.getTestExpression();
		if (e != null)
		{
			checkExpression(e, si);

			ITypeInfo ti = (ITypeInfo)_locator.getDeclaredEntity(e);
			if (!TypeUtils.isBooleanType(ti) && !ti.isErrorType()) {
				_locator.addDiagnostic(e, "java.for.condition-not-boolean");
			}
		}

		// With a body, a constant false test makes the body unreachable.
		if (stmt.getBody() != null) {
			// let the test condition reach the body only when it is not value "false"
			si.setReachable(si.isReachable() && (e == null || !isFalse(e)));
		}

		// si now has true/false states
		// separate true/false states, In the body use true state
		// after the loop use false state
		StatementInfo.DefAssign afterEFalse = (e != null) ? si.getDaFalse() : si.getDefiniteAssignment().copy().fill(true);
		// Without a test, the loop can leave only through break, so the false state is
		// all-assigned and the true state is the post-init state.
		StatementInfo.DefAssign afterETrue = (e != null) ? si.getDaTrue() :   davBefore.copy();

		si.setDefiniteAssignment(afterETrue);

		// data flow assumption for "infinite loop" for, fill all "unassigned"
		StatementInfo.DefAssign davInit = davBefore.copy().fill(true);

		// Body.
		JavaScope.BlockScope scope = new JavaScope.BlockScope(_scope, stmt, label, afterEFalse, davBefore.copy());
		_scope = scope;
		if (_markers.contains(stmt))
			_locator.setScope(_scope);
		// davInit starts all-assigned. Continues to this loop AND their states into it (see
		// findContinueTarget), and the body's end state is ANDed with it below, giving the state
		// that reaches the updates.
		scope.setDavInit(davInit);
		checkStatement(stmt.getBody(), si, true);
		_scope = _scope._outer;
		si.getDefiniteAssignment().and(davInit); // data flow is the least of the false and the "infinite loop assumptions"
		si.setReachable(true);

		// update statements
		List update = stmt.getUpdateStatements();
		// The updates are checked as reachable, whatever the body left.
		for (int i = 0; i < update.size(); i++)
			checkStatement((Statement)update.get(i), si, true);

		// Only true loops that didn't use break actually terminate
		if (scope.breakHit() || e != null && !isTrue(e)) {
			// The loop completes normally if a break targets it, or if it has a test that is not
			// constant true; for (;;) without a break does not complete.
			si.setReachable(true);
		}
		else {
			si.setReachable(false);
		}

		// Merge AND beforeCondition, afterBreak, with updates, and loop back
		// to condition for check again. If difference detected for final variable, 
		// loop is considered a real loop. 
		scope.getDavContinue().andun(si.getDefiniteAssignment());
		// As for while, the state returned to the test is compared with the post-init state to
		// find finals assigned in the loop.
		checkLoopAssumption(stmt, davBefore, scope.getDavContinue(), si);

		// After: AND falseBranch, afterBreak
		afterEFalse.and(scope.getDavBreak());
		// After the loop, the state is the false-test state ANDed with the break states.
		si.setDefiniteAssignment(afterEFalse);
		_scope = _scope._outer;

		si.shrink(oldDavSize);
	}

	private void checkEnhancedForStatement(EnhancedForStatement stmt, String label, StatementInfo si)
	{
		// Set for a missing or ill-typed iterable expression; it skips only the element conversion
		// check.
		boolean error = false;

		// Check the iterable expression.
		Expression e = stmt.getExpression();
		IClass eType = IClass.Types.ERROR;
		if (e != null) {
			checkExpression(e, si);
			eType = resolveToPhase((ITypeInfo)_locator.getDeclaredEntity(e), 5);
			_locator.setDeclaredEntity(e, eType);
			if (eType.isErrorType()) {
				error = true;
			} 
			else if (!(eType.isArray() || eType.isImplementorOf(Name.ITERABLE))) {
				_locator.addDiagnostic(e, "java.enhanced-for.condition-type");
				error = true;
			}
		}
		else {
			error = true;
		}

		// Create the scope for the body.
		int oldDavSize = si.getSize();
		StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();
		// Break and continue states start as copies of the pre-loop state, not all-assigned,
		// because the body may run zero times.
		StatementInfo.DefAssign davBreak = davBefore.copy();
		StatementInfo.DefAssign davContinue = davBefore.copy();
		_scope = new JavaScope.BlockScope(_scope, stmt, label, davBreak, davContinue);
		if (_markers.contains(stmt))
			_locator.setScope(_scope);

		boolean isReachable = si.isReachable();

		// Resolve the variable type
		LocalVariableDeclaration lvd = stmt.getLocalVariableDeclaration();
		// The loop variable's declared type is resolved in the new scope and stored.
		IClass vType = resolveSuperTypes(_scope.resolveType(lvd.getVarType(), getStaticness()));
		_locator.setDeclaredEntity(lvd.getVarType(), vType);

		// Declare the loop variable and mark it assigned
		if (lvd.getName() != null) {
			declareVariable(lvd, true, lvd.getNameNode(), si, vType);
			si.assign(lvd);
		}

		if (!error) {
			// Check that the expression element type is assignment convertable to the
			// loop variable type.
			IClass et;
			if (eType.isArray())
				et = resolveSuperTypes(eType.getElementType());
			else {
				IClass iterable = TypeUtils.getSuperTypeByName(eType, Name.ITERABLE);
				assert iterable != null && iterable.isParameterizedClass();
				ITypeInfo arg = (ITypeInfo)((IParamType)iterable).getTypeArguments().get(0);
				et = resolveSuperTypes(arg);
			}
			if (!ConversionUtils.isAssignmentConvertible(et, vType, null, _cpl).isOk())
				_locator.addDiagnostic(e, "java.foreach.not-convertable");
		}

		// Body.
		checkStatement(stmt.getBody(), si, true);
		_scope = _scope._outer;
		si.setReachable(isReachable);

		// Merge AND beforeCondition, afterBreak, with updates, and loop back
		// to condition for check again. If difference detected for final variable, 
		// loop is considered a real loop. 
		davContinue.andun(si.getDefiniteAssignment());
		checkLoopAssumption(stmt, davBefore, davContinue, si);

	    si.shrink(oldDavSize);
		si.setDefiniteAssignment(davBreak);
	}

	private void checkLoopAssumption(IJavaAstNode stmt, StatementInfo.DefAssign davBefore, StatementInfo.DefAssign davAfter, StatementInfo si) {
		int size = davBefore.getSize();
		for (int i = 0; i < size; i++) {
			IAstNode n = si.getVariable(i);
			if (ConstantUtils.isFinal(n)
				&& (davBefore.isAssigned(i) != davAfter.isAssigned(i) || davBefore.isUnassigned(i) != davAfter.isUnassigned(i))) {
				_locator.addDiagnostic(stmt.getFirstToken(), "java.loop.final-assignment");
			}
		}
	}

	private void checkBreakStatement(BreakStatement stmt, StatementInfo si)
	{
		StatementInfo.DefAssign dav = si.getDefiniteAssignment(); 
		JavaScope.BlockScope b = findBreakTarget(stmt, dav);
		if (b != null && si.isReachable()) {
			b.setBreakHit(true);
		}
		si.setReachable(false);
		si.getDefiniteAssignment().fill(true);
	}

	private void checkContinueStatement(ContinueStatement stmt, StatementInfo si)
	{
		JavaScope.BlockScope bs = findContinueTarget(stmt, si);
		IAstNode target = (bs == null)? null: bs._definingNode;

		if (target != null) {
			// labeled statement
			if (target.getNodeType() == 24) {
				LabeledStatement stm = (LabeledStatement)target;
		
				// only loop statements may be continued
				switch (stm.getStatement().getNodeType()) {
					case 30:
					case 31:
					case 32:
					case 108:
						break;
					default:
						_locator.addDiagnostic(stmt, "java.continue.illegal-statement");
						break;
				}
			}
			if (si.isReachable()) {
				bs.setContinueHit(true);
			}
		}
		si.setReachable(false);
		si.getDefiniteAssignment().fill(true);
	}

	private JavaScope.BlockScope findBreakTarget(BreakStatement stmt, StatementInfo.DefAssign dav) {
		JavaScope.BlockScope b = findLabelTarget(stmt.getLabel(), false);
		if (b == null) {
			if (stmt.getLabel() == null) {
				_locator.addDiagnostic(stmt, "java.break.illegal-context");
			} else {
				_locator.addDiagnostic(stmt, "java.label.not-found");
			}
			return null;
		}
		StatementInfo.DefAssign copy = b.getDavBreak(); 
		copy.and(dav);
		andBranches(b, dav);
		return b;
	}

	private boolean isLabelInUse(String label) {
		return findLabelTarget(label, false) != null;
	}

	private JavaScope.BlockScope findLabelTarget(String label, boolean forContinue) {
		for (JavaScope scope = _scope; scope.getScopeType() == 0; scope = scope._outer) {
			JavaScope.BlockScope b = (JavaScope.BlockScope)scope;
			if (b.isBreakable()) {
				if (label != null) {
					if (label.equals(b.getLabel()))
						return b;
				}
				else {
					// continue need go up until target is loop
					if (forContinue || b._definingNode.getNodeType() == 24)
						if (!b.isContinuable()) continue;
					return b;
				}				
			}
		}
		return null;
	}

	private JavaScope.BlockScope findContinueTarget(ContinueStatement stmt, StatementInfo si) {
		JavaScope.BlockScope b = findLabelTarget(stmt.getLabel(), true);

		if (b == null) {
			if (stmt.getLabel() == null) {
				_locator.addDiagnostic(stmt, "java.continue.illegal-context");
			} else {
				_locator.addDiagnostic(stmt, "java.label.not-found");
			}
			return null;
		}

		StatementInfo.DefAssign copy = b.getDavContinue();

		IAstNode target = b._definingNode;
		switch (target.getNodeType()) {
			case 32:
				copy.andun(si.getDefiniteAssignment());
				b.getDavInit().and(si.getDefiniteAssignment());
				break;
			case 30:
				copy.andun(si.getDefiniteAssignment());
				break;
			case 31:
				copy.and(si.getDefiniteAssignment());
				break;
			case 108:
				copy.andun(si.getDefiniteAssignment());  
				break;
			default:
				_locator.addDiagnostic(stmt, "java.continue.illegal-statement"); 
				return null;
		}
		andBranches(b, si.getDefiniteAssignment());
		return b;
	}

	private void andBranches(JavaScope bottomMost, StatementInfo.DefAssign dav) {
		JavaScope scope = _scope;
		while (scope != bottomMost) {
			IAstNode node = scope._definingNode;
			
			// try and catch scopes collect the definite assignment of every jump out of them
			if (node != null && (node.getNodeType() == 39 || node.getNodeType() == 40)) {
				JavaScope.BlockScope b = (JavaScope.BlockScope)scope;
				b.getDavCatch().andun(dav);
			}
			
			scope = scope._outer;
		}
	}

	private IClass getAllowableReturnType()
	{
		JavaScope scope = _scope;
		while (scope.getScopeType() != 1)
		{
			IAstNode n = scope._definingNode;
			if (n.getNodeType() == 14)
				return IClass.Types.VOID;

			if (n.getNodeType() == 11)
			{
				IMethod m = (IMethod)_locator.getDeclaredEntity(n);
				return JavaScope.resolveToPhase(m.getReturnType(), 2);
			}

			scope = scope._outer;
		}

		return null;
	}

	private void checkReturnStatement(ReturnStatement stmt, StatementInfo si)
	{
		IClass methodReturnType = getAllowableReturnType();
		if (methodReturnType == null)
		{
			_locator.addDiagnostic(stmt, "java.return.unexpected");
		}
		else if (stmt.getExpression() != null)
		{
			IClass assignmentContext = (!methodReturnType.isVoidType() && !methodReturnType.isErrorType()) ? methodReturnType : null;
			checkExpression(stmt.getExpression(), 1, si, assignmentContext);
			IConstant constValue  = _locator.getConstant(stmt.getExpression());

			IClass expressionType = (IClass)_locator.getDeclaredEntity(stmt.getExpression());

			if (methodReturnType.equals(IClass.Types.VOID))
			{
				_locator.addDiagnostic(stmt, "java.return.argument.unexpected");
			}
			else
			{
				expressionType = JavaScope.resolveToPhase(expressionType, 2);

				// Check assignment conversion.
				ConversionUtils.ConversionResult result = ConversionUtils.isAssignmentConvertible(expressionType, methodReturnType, constValue, _cpl);
				if (result == ConversionUtils.ConversionResult.NO)
				{
					_locator.addDiagnostic(stmt, "java.return.argument.not-convertable");
				} else if (result == ConversionUtils.ConversionResult.UNCHECKED)
				{
					_locator.addDiagnostic(stmt.getExpression(), "java.warn.unchecked-conversion", Diagnostic.Severity.WARNING, new Object[0]);
				}
			}
		}
		else if (!methodReturnType.equals(IClass.Types.VOID) && !methodReturnType.isErrorType())
		{
			_locator.addDiagnostic(stmt, "java.return.argument.missing");
		}
		// A return leaves every enclosing scope, so its state is recorded in every try and catch
		// scope up to the outermost, and in the constructor it returns from.
		andBranches(null, si.getDefiniteAssignment());
		for (JavaScope s = _scope; s.getScopeType() != 1 && s._definingNode.getNodeType() != 11; s = s._outer)
		{
			if (s._definingNode.getNodeType() == 14)
			{
				((JavaScope.BlockScope) s).getDavCatch().andas(si.getDefiniteAssignment());
				break;
			}
		}
		si.setReachable(false);
		si.getDefiniteAssignment().fill(true);
	}

	private void checkThrowStatement(ThrowStatement stmt, StatementInfo si)
	{
		checkExpression(stmt.getExpression(), si);
		ITypeInfo exprType = (ITypeInfo)_locator.getDeclaredEntity(stmt.getExpression());
		if (exprType == null)
			exprType = IClass.Types.ERROR;

		if (exprType.isErrorType() || exprType.isNullType())
		{
			// Don't display an error.
		}
		else if (!exprType.isReferenceType())
		{
			_locator.addDiagnostic(stmt, "java.throw.not-reference-type");
		}
		else
		{
			IClass tmp = (IClass)exprType;
			IClass exceptionType = resolveToPhase(tmp, 2);
			if (!exceptionType.isSubclassOf(Name.THROWABLE))
				_locator.addDiagnostic(stmt.getExpression(), "java.throw.not-throwable");
			else
				handleException(stmt.getExpression(), exceptionType);
		}
		andBranches(null, si.getDefiniteAssignment());

		si.setReachable(false);
		si.getDefiniteAssignment().fill(true);
	}

	private void handleException(IAstNode node, IClass exceptionType)
	{
		// Unchecked exceptions and those handled by an enclosing scope need no report.
		if (!exceptionType.isSubclassOf(Name.RUNTIME_EXCEPTION) && !exceptionType.isSubclassOf(Name.ERROR) && !_scope.processThrownException(exceptionType))
		{
			_locator.addDiagnostic(node, "java.throw.not-handled", exceptionType.getDisplayName());
		}
	}

	private void checkSynchronizedStatement(SynchronizedStatement stmt, StatementInfo si, boolean createdScope)
	{
		// Check the expression type.
		Expression e = stmt.getExpression();
		checkExpression(e, si);
		IClass eType = (IClass)_locator.getDeclaredEntity(e);
		if (eType == null)
			eType = IClass.Types.ERROR;

		if (eType.isErrorType())
		{
			// Do not display an error.
		}
		else if (!eType.isReferenceType() || eType.isNullType())
		{
			_locator.addDiagnostic(e, "java.synchronized.not-reference-type");
		}

		// Check the body.
		checkBlock(stmt.getBody(), si, createdScope);
	}

	private void checkTryStatement(TryStatement stmt, StatementInfo si)
	{
		// Do some initial checking of the catch clauses.
		List acceptedExceptions = new ArrayList();
		List catchers = stmt.getCatchClause();
		int len = catchers.size();
		for (int i = 0; i < len; i++)
		{
			Catch c =(Catch)catchers.get(i);

			// Resolve the top class/type of the parameter. The type may be missing
			// for argument-less catches left by lexer/parser recovery.
			IType astType = c.getParameter().getParamType();
			ITypeInfo ti = (astType == null) ? null : _scope.resolveType(astType, getStaticness());

			if (ti == null || ti.isErrorType())
			{
				// If it is an ERROR, don't display an error.
				_locator.setDeclaredEntity((IAstNode)astType, (ITypeInfo)IClass.Types.ERROR);
			}
			else if (!ti.isReferenceType())
			{
				_locator.addDiagnostic(astType, "java.catch.not-reference-type");
				_locator.setDeclaredEntity((IAstNode)astType, (ITypeInfo)IClass.Types.ERROR);
			}
			else
			{
				IClass ei = JavaScope.resolveToPhase(ti, 2);
				if (!ei.isSubclassOf(Name.THROWABLE))
				{
					_locator.addDiagnostic(astType, "java.catch.not-throwable");
					_locator.setDeclaredEntity((IAstNode)astType, (ITypeInfo)IClass.Types.ERROR);
				}
				else
				{
					_locator.setDeclaredEntity((IAstNode)astType, (ITypeInfo)ei);

					// Ensure this is not a duplicate catch
					boolean dupe = false;
					int len2 = acceptedExceptions.size();
					for (int j = 0; j < len2; j++) {
						if (ei.isSubclassOf(((IClass)acceptedExceptions.get(j)).getName())) {
							dupe = true;
							_locator.addDiagnostic(astType, "java.catch.not-reachable");
							break;
						}
					}
					
					if (!dupe) {
						acceptedExceptions.add(ei);
					}
				}
			}
		}

		// Check the try body.
		StatementInfo.DefAssign davCatch = si.getDefiniteAssignment().copy();
		JavaScope.BlockScope tryBody = new JavaScope.BlockScope(_scope, (IAstNode)stmt, acceptedExceptions);
		tryBody.setDavCatch(davCatch); 

		_scope = tryBody;
		if (_markers.contains(stmt))
			_locator.setScope(_scope);
		checkBlock(stmt.getBody(), si, true);
		_scope = _scope._outer;

		// Check each catch.
		boolean isReachable = si.isReachable(); 
		davCatch.andun(si.getDefiniteAssignment());  
		StatementInfo.DefAssign afterTry = si.getDefiniteAssignment().copy();
		StatementInfo.DefAssign davFinally = davCatch.copy();
		for (int i = 0; i < len; i++)
		{
			Catch c =(Catch)catchers.get(i);
			ITypeInfo ti = (ITypeInfo)_locator.getDeclaredEntity(c.getParameter().getParamType());

			if (ti != null)
			{
				if (!tryBody.catchUsed(ti))
					_locator.addDiagnostic(c.getBody().getFirstToken(), "java.catch.not-reachable");

				JavaScope.BlockScope catchBody = new JavaScope.BlockScope(_scope, c.getBody());
				catchBody.setDavFinally(davFinally);
				_scope = catchBody;
				if (_markers.contains(c.getBody()))
					_locator.setScope(_scope);

				declareVariable(c.getParameter(), true, c.getParameter().getNameNode(), si, ti);

				si.setDefiniteAssignment(davCatch.copy());
				si.setReachable(true);
				checkBlock(c.getBody(), si, true);
				afterTry.and(si.getDefiniteAssignment());
				davFinally.andun(si.getDefiniteAssignment());
				isReachable = isReachable || si.isReachable();

				_scope = _scope._outer;
			}
		}

		// Check the finally block.
		Finally f = (Finally)stmt.getFinallyClause();
		if (f != null)
		{
			si.setDefiniteAssignment(davFinally);
			si.setReachable(true);
			checkBlock(f.getBody(), si, false);

			afterTry.oras(si.getDefiniteAssignment());
			afterTry.andun(si.getDefiniteAssignment());
			isReachable = isReachable && si.isReachable();
		}

		si.setDefiniteAssignment(afterTry);
		si.setReachable(isReachable);
	}

	private void checkAssertStatement(AssertStatement stmt, StatementInfo si)
	{
		// Compute normal paths and start condition DA.
		StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();

		// Test expression.
		Expression cond = stmt.getCondition();
		checkExpression(cond, si);
		ITypeInfo condType = (ITypeInfo)_locator.getDeclaredEntity(cond);
		if (condType != null && !TypeUtils.isBooleanType(condType) && !condType.isErrorType())
			_locator.addDiagnostic(cond, "java.assert.condition-not-boolean");

		// Detail.
		StatementInfo.DefAssign davFailure = si.getDaFalse();
		StatementInfo.DefAssign afterETrue = si.getDefiniteAssignment().copy();

		Expression detail = stmt.getDetail();
		if (detail != null)
		{
			si.setDefiniteAssignment(davFailure);
			checkExpression(detail, si);
			ITypeInfo detailType = (ITypeInfo)_locator.getDeclaredEntity(detail);
			davFailure = si.getDefiniteAssignment().copy();

			if (detailType.isVoidType())
				_locator.addDiagnostic(detail, "java.assert.detail-void");
		}

		// All failure paths end.
		if (!isTrue(cond)) {
			andBranches(null, davFailure);
		}
		
		// Normal path continues.
		si.setDefiniteAssignment(davBefore);
		si.getDefiniteAssignment().andun(afterETrue);
	}

	private void checkExpression(IExpression expression, StatementInfo statementInfo) {
		checkExpression(expression, 1, statementInfo, null);
	}

	private void checkExpression(IExpression expression, int usage, StatementInfo statementInfo) {
		checkExpression(expression, usage, statementInfo, null);
	}

    private class Applicable implements IApplicable {
        protected final boolean _allowProtected;
        protected final IClass _context;

        public Applicable(boolean allowProtected, IClass scopeClass) {
            _allowProtected = allowProtected;
            _context = scopeClass;
        }

        public boolean isApplicable(IMethod callable) {
            return isApplicable(callable, _allowProtected);
        }

        public boolean isApplicable(IMethod callable, boolean allowProtected) {
            int access = callable.getAccess();
            if (access == 1 && !allowProtected)
                access = 2;
            return callable.isAccessibleFrom(_context, access);
        }

        public String describe(String args) {
            return args;
        }
    }

    private static interface IApplicable {
        public boolean isApplicable(IMethod callable);

        public String describe(String args);
    }

    //--------------------------------------------------------------------------
    // Expressions
    //--------------------------------------------------------------------------
    /**
     * Check the expression, set its type and, if applicable, the constant
     * value, then update the definite assignment state.
     */
    private void checkExpression(IExpression expr, int ref, StatementInfo si, IClass assignmentContext) {
        if (expr == null)
            return;
        si.setDaFalse(null);
        si.setDaTrue(null);

        StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();

        switch (expr.getNodeType()) {
            case 0:
                checkLiteral((ILiteral) expr, false, si);
                break;
            case 15:
                break;
            case 44:
                checkClassLiteral((IClassLiteral) expr, si);
                break;
            case 45:
                checkThisExpression((ThisExpression) expr, si);
                break;
            case 46:
                checkClassInstanceCreationExpression((ClassInstanceCreationExpression) expr, null, si, assignmentContext);
                break;
            case 47:
                checkArrayCreationExpression((ArrayCreationExpression) expr, si);
                break;
            case 58:
                checkNameExpression((INameExpression) expr, ref, si);
                break;
            case 49:
                checkFieldAccess((IFieldAccess) expr, ref, si);
                break;

            case 50:
                checkMethodInvocation((MethodInvocation) expr, si, assignmentContext);
                break;
            case 51:
                checkArrayAccess((IArrayAccess) expr, ref, si);
                break;
            case 59:
                checkTypeExpression((ITypeExpression) expr);
                break;
            case 52:
                checkCastExpression((ICastExpression) expr, si);
                break;

            case 57:
                checkTernaryExpression((ITernaryExpression) expr, si);
                break;
            case 55:
                checkUnaryExpression((IUnaryExpression) expr, si);
                break;
            case 56:
                IBinaryExpression e = (IBinaryExpression) expr;
                IExpression operand0 = e.getFirst();
                IExpression operand1 = e.getSecond();
                int opcode = e.getOpcode();

                checkExpression(operand0, getReadType(opcode), si);

                StatementInfo.DefAssign da0False = si.getDaFalse();
                StatementInfo.DefAssign da0True = si.getDaTrue();
                si.setDaFalse(null);
                si.setDaTrue(null);

                ITypeInfo op0Type = getType((IAstNode) e.getFirst());
                if (op0Type == IClass.Types.BOOLEAN) {
                    if (e.getOpcode() == 13) { // &&
                        si.setDefiniteAssignment(da0True.copy());
                    } else if (e.getOpcode() == 12) { // ||
                        si.setDefiniteAssignment(da0False.copy());
                    }
                }

                assignmentContext = null;
                if (e.getOpcode() == 0) {
                    assignmentContext = resolveSuperTypes(op0Type);
                }

                checkExpression(operand1, 1, si, assignmentContext);

                StatementInfo.DefAssign da1False = si.getDaFalse();
                StatementInfo.DefAssign da1True = si.getDaTrue();
                si.setDaFalse(null);
                si.setDaTrue(null);

                checkBinaryExpression(e, si);

                if (da1False != null && da1True != null) {
                    setDavAfterBinaryExpression(e, si, da0True, da0False, da1True, da1False);
                }
                break;
            default:
                throw new IllegalStateException("unexpected AST node type: " + expr.getNodeType());
        }

        setDavAfterExpression(expr, davBefore, si);

        if (expr.getNodeType() != 15 && _locator.getDeclaredEntity(expr) == null) {
            _locator.setDeclaredEntity(expr, IClass.Types.ERROR);
        }
    }

    private void setDavAfterExpression(IExpression expr, StatementInfo.DefAssign davBefore, StatementInfo si) {

        // OK, now we have to detect situations such as: if (false) {}
        IConstant exprConst = _locator.getConstant(expr);
        ITypeInfo exprType = (ITypeInfo) _locator.getDeclaredEntity(expr);
        if (exprConst != null && exprType == IClass.Types.BOOLEAN && exprConst.getTypeCode() == 0) {
            if (((Boolean) exprConst.getValue()).booleanValue()) {
                si.setDefiniteAssignment(davBefore);
                si.setDaTrue(davBefore.copy());
                si.setDaFalse(davBefore.copy().fill(true));
            } else {
                si.setDefiniteAssignment(davBefore);
                si.setDaTrue(davBefore.copy().fill(true));
                si.setDaFalse(davBefore.copy());
            }

        } else {
            if (si.getDaTrue() == null) {
                si.setDaTrue(si.getDefiniteAssignment().copy());
            }
            if (si.getDaFalse() == null) {
                si.setDaFalse(si.getDefiniteAssignment().copy());
            }
        }
    }

    //--------------------------------------------------------------------------
    // Variable Checker
    //--------------------------------------------------------------------------
    private void checkVariablesInExpression(IExpression expr, StatementInfo si) {
        checkVariablesInExpression(expr, 1, si);
    }

    private void checkVariablesInExpression(IExpression expr, int ref, StatementInfo si) {
        if (expr == null)
            return;
        si.setDaFalse(null);
        si.setDaTrue(null);
        StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();

        switch (expr.getNodeType()) {

            case 46:
                checkVariablesInClassInstanceCreationExpr((IClassInstanceCreationExpression) expr, si);
                break;
            case 47:
                checkVariablesInArrayCreationExpression((IArrayCreationExpression) expr, si);
                break;

            case 58:
                checkVariablesInNameExpression((INameExpression) expr, ref, si);
                break;
            case 49:
                checkVariablesInFieldAccess((IFieldAccess) expr, ref, si);
                break;
            case 50:
                checkVariablesInMethodInvocation((IMethodInvocation) expr, si);
                break;
            case 51:
                checkVariablesInArrayAccess((IArrayAccess) expr, si);
                break;
            case 52:
                checkVariablesInCastExpression((ICastExpression) expr, si);
                break;

            case 57:
                checkVariablesInTernaryExpression((ITernaryExpression) expr, si);
                break;
            case 55:
                checkVariablesInUnaryExpression((IUnaryExpression) expr, si);
                break;

            case 56:

                IBinaryExpression binExpr = (IBinaryExpression) expr;
                checkVariablesInExpression(binExpr.getFirst(), getReadType(binExpr.getOpcode()), si);

                StatementInfo.DefAssign da0True = si.getDaTrue();
                StatementInfo.DefAssign da0False = si.getDaFalse();
                si.setDaFalse(null);
                si.setDaTrue(null);

                ITypeInfo op0Type = getType((IAstNode) binExpr.getFirst());
                if (op0Type == IClass.Types.BOOLEAN) {
                    if (binExpr.getOpcode() == 13) { // &&
                        si.setDefiniteAssignment(da0True.copy());
                    } else if (binExpr.getOpcode() == 12) { // ||
                        si.setDefiniteAssignment(da0False.copy());
                    }
                }

                checkVariablesInExpression(binExpr.getSecond(), 1, si);
                StatementInfo.DefAssign da1True = si.getDaTrue();
                StatementInfo.DefAssign da1False = si.getDaFalse();
                si.setDaFalse(null);
                si.setDaTrue(null);

                checkVariablesInBinaryExpression(binExpr, si);
                setDavAfterBinaryExpression(binExpr, si, da0True, da0False, da1True, da1False);
                break;
        }

        setDavAfterExpression(expr, davBefore, si);
    }

    private void setDavAfterBinaryExpression(IBinaryExpression expr, StatementInfo si, StatementInfo.DefAssign da0True, StatementInfo.DefAssign da0False, StatementInfo.DefAssign da1True, StatementInfo.DefAssign da1False) {
        assert expr != null : "'expr' was null";
        assert si != null : "'si' was null";

        ITypeInfo op0Type = getType((IAstNode) expr.getFirst());
        if (op0Type == IClass.Types.BOOLEAN) {
            if (expr.getOpcode() == 13) { // &&
                si.setDaTrue(da1True);
                si.setDaFalse(da0False.and(da1False));
                si.setDefiniteAssignment(si.getDaTrue().copy().and(si.getDaFalse()));
            } else if (expr.getOpcode() == 12) { // ||
                si.setDaFalse(da1False);
                si.setDaTrue(da0True.and(da1True));
                si.setDefiniteAssignment(si.getDaTrue().copy().and(si.getDaFalse()));
            } else {
                si.setDaFalse(null);
                si.setDaTrue(null);
            }
        }
    }

    //--------------------------------------------------------------------------
    // JLS3 15.8.1 Lexical Literals
    //--------------------------------------------------------------------------
    private void checkLiteral(ILiteral expr, boolean negative, StatementInfo si) {
        ITypeInfo literalType;
        switch (expr.getTypeCode()) {
            case 4:
                if (!expr.getValue().endsWith("l") && !expr.getValue().endsWith("L")) {
                    literalType = IClass.Types.INT;
                } else {
                    literalType = IClass.Types.LONG;
                }
                break;
            case 6:
                if (!expr.getValue().endsWith("f") && !expr.getValue().endsWith("F")) {
                    literalType = IClass.Types.DOUBLE;
                } else {
                    literalType = IClass.Types.FLOAT;
                }
                break;
            case 8:
                literalType = IClass.Types.BOOLEAN;
                break;
            case 2:
                literalType = IClass.Types.CHAR;
                break;
            case 11:
                literalType = _scope.resolveType(NameNode.STRING, getStaticness(), 128);
                if (literalType == null) {
                    _locator.addDiagnostic(expr, "java.type.not-exists", "java.lang.String");
                    literalType = IClass.Types.ERROR;
                }
                break;
            case 12:
                literalType = IClass.Types.NULL;
                break;
            default:
                throw new IllegalStateException("unexpected AST node type: " + expr.getNodeType());
        }

        IConstant constValue = ConstantUtils.getConstantValue(expr, negative, _locator);
        _locator.markAsConstant(expr, constValue);
        _locator.setDeclaredEntity(expr, literalType);
    }

    //--------------------------------------------------------------------------
    // JLS3 15.8.2 Class Literals
    //--------------------------------------------------------------------------
    private void checkClassLiteral(IClassLiteral expr, StatementInfo si) {
        ITypeInfo classType = _scope.resolveType(expr.getClassType(), getStaticness());
        IClass exprType = resolveModifiers(_scope.resolveTypeDeclaration(NameNode.CLASS, getStaticness(), 128));

        if (classType.isTypeVariable()) {
            _locator.addDiagnostic(expr.getClassType(), "java.type.not-reifiable");
            exprType = IClass.Types.ERROR;
        }

        if (exprType == null) {
            // no Class declared by the classpath
            _locator.addDiagnostic(expr, "java.resolved.namedtype.not-exists", NameNode.CLASS);
            exprType = IClass.Types.ERROR;
        }

        ITypeInfo typeArg;
        if (classType.isPrimitive()) {
            typeArg = ConversionUtils.getBoxedType((IClass) classType, _cpl);
        } else if (classType.isVoidType()) {
            typeArg = _scope.resolveType(NameNode.VOID, getStaticness(), 0);
        } else {
            typeArg = classType;
        }

        if (typeArg == null || typeArg.isErrorType() || exprType.isErrorType()) {
            exprType = IClass.Types.ERROR;
        } else {
            exprType = exprType.reify(false, typeArg);
        }

        _locator.setDeclaredEntity((IAstNode) expr.getClassType(), classType);
        _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) exprType);

        checkClassLiteralDeprecation(expr);
    }

    //--------------------------------------------------------------------------
    // JLS3 15.8.3 This
    //--------------------------------------------------------------------------
    private void checkThisExpression(ThisExpression expr, StatementInfo si) {
        IName name = expr.getClassName();
        IClass type = getInstanceType(name, false, (IAstNode) expr);
        if (type != null) {
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) type);
        } else {
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) IClass.Types.ERROR);
        }

        if (type == null && name != null) {

            _scope.resolveExpression((NameNode) name, 3, false);
        }
    }

    //--------------------------------------------------------------------------
    // JLS3 15.9 Class Instance Creation Expressions
    //--------------------------------------------------------------------------
    private void checkClassInstanceCreationExpression(IClassInstanceCreationExpression expr, IClass locType, StatementInfo si, IClass assignmentContext) {
        IName typeName = locType == null ? expr.getType().getName() : null;
        IName namenode = expr.getNameNode();
        IExpression qualifier = expr.getQualifier();
        IClass qualType = null;

        if (locType == null) {
            if (expr.getQualifier() == null) {
                // TODO Should fail if the expression is in a static context.
                locType = resolveAllMembers(typeName, _scope);
            } else {
                checkExpression(qualifier, si);

                qualType = resolveSuperTypes((ITypeInfo) _locator.getDeclaredEntity((IAstNode) qualifier));
                if (qualType.isReferenceType() && !qualType.isNullType()) {
                    IClass scopeClass = resolveSuperTypes(_scope.getUserType());
                    if (!qualType.isAccessibleFrom(scopeClass)) {
                        _locator.addDiagnostic((IAstNode) qualifier, "java.type.inaccessible", qualType.getName());
                    }

                    if (typeName == null) {
                        // error: bad syntax
                        locType = null;
                    } else {
                        qualType = resolveToPhase(qualType, 3);

                        IClass member = qualType.getType(typeName.getID());
                        // The member is mapped through its outer type as a field's type is: in class
                        // L<E>, l.new Node() with l of type L<E> gives the bare class Node.
                        if (member != null && member.isParameterizedClass() && !member.isRawType())
                            member = (IClass) TypeUtils.mapType(((IParamType) member).getTypeDeclaration(), (TypeUtils.ITypeMapper) member.getOuterType());
                        locType = resolveSuperTypes(member);
                        if (locType == null) {
                            _locator.addDiagnostic(expr.getType(), "java.member-type.not-exists", qualType.getDisplayName(), typeName.getID());
                        } else {

                            locType = _scope.checkType(locType, 3, true, expr.getType());
                        }
                        if (locType != null) {
                            locType = _scope.createParametricType((NameNode) typeName, locType, true, getStaticness());
                        }
                    }
                } else {
                    if (!qualType.isErrorType()) {
                        _locator.addDiagnostic((IAstNode) qualifier, "java.class-instance-creation.not-reference-type");
                    }
                    qualType = null;
                    locType = null;
                }
            }
        }

        ITypeInfo info = locType == null ? IClass.Types.ERROR : locType;
        _locator.setDeclaredEntity((IAstNode) expr.getType(), info);
        if (expr.getNodeType() != 107) {
            _locator.setDeclaredEntity((IAstNode) expr, info);
        }

        _locator.setNameInfo((NameNode) namenode, JavaScope.toNameInfo(2, locType));

        if (locType != null) {
            // Try to check JLS 8.1.3 on a best-effort basis.
            checkEnclosingInstance(qualType, locType, typeName);
        }

        List args = expr.getArguments();
        int argLen = args.size();
        List types = new ArrayList(argLen);
        Iterator i;
        boolean argErrors = false;

        for (i = args.iterator(); i.hasNext(); ) {
            IExpression arg = (IExpression) i.next();
            checkExpression(arg, si);

            ITypeInfo type = (ITypeInfo) _locator.getDeclaredEntity((IAstNode) arg);
            assert type != null;

            types.add(type);
            if (type == IClass.Types.ERROR)
                argErrors = true;
        }
        Clazz anonClass = null;
        IClass scopeClass = getEnclosingClass();
        if (expr.hasBody()) {
            // handle anonymous / enum instances with bodies
            Clazz topClass = (Clazz) scopeClass.getTopType();
            JavaNameGenerator ng = _locator.getNameGenerator(topClass);
            String localName = ng.getAnonymousName();
            Name name = _cpl.getApplication().toName(localName, topClass.getName());
            anonClass = new Clazz(name, _file, 1);

            _locator.setAstNode((IAstNode) expr, (ITypeInfo) anonClass);
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) anonClass);

            int staticness = getStaticness();
            // At staticness 2 (a super(...) or this(...) argument) the anonymous class is attached
            // one class further out, and the outer scope is used below to match; in a static class
            // there is no enclosing instance to pass.
            anonClass.setStatic(staticness == 1 || staticness == 2 && scopeClass.isStatic());
            anonClass.setFinal(true);
            anonClass.setOuterType(staticness == 2 ? scopeClass.getOuterClass() : scopeClass);
            anonClass.setAnonymous(true);
            anonClass.setEnum(expr.getNodeType() == 107);

            int resolutionState = _resolvingConstants ? 5 : 8;
            JavaScope scope = staticness == 2 ? _scope._outer : _scope;
            ITypeResolver srcResolver = new JavaSourceResolver(anonClass, _locator, expr, scope, si);
            anonClass = (Clazz) JavaResolver.resolve(srcResolver, resolutionState, anonClass, null);

            _locator.setAstNode((IAstNode) expr, (ITypeInfo) anonClass);
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) anonClass);

            if (!_resolvingConstants) {
                StatementInfo anonClassStmtInfo = si.copy();
                _scope = new JavaScope.UserTypeScope(_scope, anonClass, expr);
                if (_markers.contains(anonClass))
                    _locator.setScope(_scope);
                checkClassBodyDeclarations(expr, anonClassStmtInfo);
                _scope = _scope._outer;
            }
            scopeClass = anonClass;

        } else if (!argErrors && locType != null) {
            // check that the type can be instantiated
            if (locType.isAbstract()) {
                _locator.addDiagnostic(expr, "java.class-instance-creation.abstract");
                argErrors = true;

            } else if (locType.isEnum() && expr.getNodeType() != 107) {
                _locator.addDiagnostic(expr, "java.class-instance-creation.enum");
                argErrors = true;
            }
        }

        if (argErrors || locType == null || locType.isErrorType()) {
            // 1 or more node errors, can't match a constructor
            return;
        }

        if (locType.isInterface()) {
            // find the match with the superclass
            locType = locType.getSuperclass();
            if (locType == null) {
                return;
            }
        }

        boolean allowProtected = expr.hasBody();
        IApplicable applicable = new Applicable(allowProtected, scopeClass);

        locType = resolveToPhase(locType, 5);

        IMethod constructor = findMatchingCallable(locType, locType.getConstructors(argLen), types, expr.getTypeArguments(), applicable, false, (IAstNode) expr, assignmentContext);
        if (constructor != null) {
            // we found a matching constructor
            checkConstructorDeprecation(constructor, expr.getType());
            checkExternalUse(constructor, anonClass);
            ILocator.INameInfo methodInfo = JavaScope.toNameInfo(5, constructor);
            _locator.setNameInfo((NameNode) namenode, methodInfo);
        }
    }

    //--------------------------------------------------------------------------
    // Variable Checker
    //--------------------------------------------------------------------------
    private void checkVariablesInClassInstanceCreationExpr(IClassInstanceCreationExpression expr, StatementInfo si) {
        if (expr.getQualifier() != null) {
            checkVariablesInExpression(expr.getQualifier(), si);
        }
        List args = expr.getArguments();
        for (Iterator i = args.iterator(); i.hasNext(); ) {
            IExpression arg = (IExpression) i.next();
            checkVariablesInExpression(arg, si);
        }
        if (expr.hasBody()) {
            Clazz anonClass = (Clazz) _locator.getDeclaredEntity((IAstNode) expr);

            ITypeResolver srcResolver = new JavaSourceResolver(anonClass, _locator, expr, _scope, si);
            anonClass = (Clazz) JavaResolver.resolve(srcResolver, 8, anonClass, null);

            StatementInfo anonClassStmtInfo = si.copy();
            _scope = new JavaScope.UserTypeScope(_scope, anonClass, expr);
            if (_markers.contains(anonClass))
                _locator.setScope(_scope);
            checkClassBodyDeclarations(expr, anonClassStmtInfo);
            _scope = _scope._outer;
        }
    }

    //--------------------------------------------------------------------------
    // JLS3 15.10 Array Creation Expressions
    //--------------------------------------------------------------------------
    private void checkArrayCreationExpression(IArrayCreationExpression expr, StatementInfo si) {
        IClass elementType = resolveSuperTypes(_scope.resolveType(expr.getType(), getStaticness()));
        if (!TypeUtils.isReifiable(elementType)) {
            _locator.addDiagnostic(expr.getType(), "java.type.not-reifiable");
        }

        int dimCount = 0;
        List dimExprs = expr.getDimensionExpressions();

        // dimExprs contains IExpressions for each array dimension a user
        // wants.  These do not need to be "effectively constant", like
        // constant expressions.  The dimension size just needs to be
        // of type int.
        for (Iterator i = dimExprs.iterator(); i.hasNext(); ) {
            IExpression dimExpr = (IExpression) i.next();
            checkExpression(dimExpr, si);
            checkArrayDimension(dimExpr);
            dimCount++;
        }

        dimCount += expr.getExtraDimensions();

        IClass arrayType = createArray(elementType, dimCount);
        _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) arrayType);

        IArrayInitializer initializer = expr.getInitializer();
        if (expr.getInitializer() != null) {
            checkArrayInitializer(initializer, arrayType, si);
        }
    }

    private IClass createArray(IClass elementType, int dimension) {
        IClass arrayType = elementType;
        for (int i = 0; i < dimension; i++) {
            arrayType = _scope.createArrayType(arrayType, _cpl.getApplication());
        }
        return arrayType;
    }

    //--------------------------------------------------------------------------
    // Variable Checker
    //--------------------------------------------------------------------------
    private void checkVariablesInArrayCreationExpression(IArrayCreationExpression expr, StatementInfo si) {

        List dimExprs = expr.getDimensionExpressions();
        for (Iterator i = dimExprs.iterator(); i.hasNext(); ) {
            IExpression dimExpr = (IExpression) i.next();
            checkVariablesInExpression(dimExpr, si);
        }

        if (expr.getInitializer() != null) {
            checkVariablesInArrayInitializer(expr.getInitializer(), si);
        }
    }



    private void checkArrayDimension(IExpression expr) {
        IClass exprType = resolveSuperTypes((ITypeInfo) _locator.getDeclaredEntity(expr));

        if (exprType != null && exprType != IClass.Types.ERROR) {
            if (!TypeUtils.isConvertibleToIntegralType(exprType) || //
                    exprType == IClass.Types.LONG || exprType.getName().equals(javelin.java.typesystem.Name.LONG)) {
                _locator.addDiagnostic(expr, "java.array.bad-dimension");
            }
        }
    }

    private void checkFieldAccess(IFieldAccess expr, int ref, StatementInfo si) {
        IClass type;

        if (expr.isSuper()) {
            type = getInstanceType(expr.getClassName(), true, expr);

            if (type != null) {
                _locator.setNameInfo(((FieldAccess) expr).getSuperNode(), JavaScope.toNameInfo(2, type));
            }
        }
        else {
            IExpression classExpr = expr.getClassExpression();
            checkExpression(classExpr, 1, si);

            type = JavaScope.resolveToPhase((ITypeInfo) _locator.getDeclaredEntity(classExpr), 5);

            if (type.isPrimitive()) {
                _locator.addDiagnostic(expr, "java.expression.not-reference-type");
            }
        }

        if (type == null || !type.isAccessibleFrom(getEnclosingClass())) {
            if (type != null) {
                _locator.addDiagnostic(expr, "java.type.inaccessible", type.getDisplayName());
            }
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) IClass.Types.ERROR);
        }
        else if (expr.getFieldNameNode() == null) {
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) IClass.Types.ERROR);
        }
        else {
            IField field = type.getField(expr.getFieldName());
            field = _scope.resolveConstant(field, expr.getFieldNameNode());
            if (field == null && !type.isErrorType()) {
                _locator.addDiagnostic(expr, "java.type.field.not-exists", type.getDisplayName());
            }

            boolean allowProtected = true;
            if (field != null) {
                if (!expr.isSuper() && !field.isStatic()) {
                    allowProtected = isProtectedAccessible(type);
                }
            }

            field = _scope.checkField(field, false, true, allowProtected, 3, true, expr.getFieldNameNode());
            if (field != null) {
                checkExternalUse(field);
                IScope.IVariable var = new JavaScope.Variable(field);
                _locator.setNameInfo((NameNode) expr.getFieldNameNode(), JavaScope.toNameInfo(3, var));
            }

            ITypeInfo fieldType = field == null ? IClass.Types.ERROR : field.getType();
            if (ref != 0) {
                fieldType = ConversionUtils.capture(fieldType);
            }

            _locator.setDeclaredEntity(expr, fieldType);
            if (field != null) {
                IToken fieldNameToken = expr.getFieldNameNode().getLastToken();
                checkFieldAccessDeprecation(field, fieldNameToken);
            }
        }
    }

    private void checkVariablesInFieldAccess(IFieldAccess expr, int ref, StatementInfo si) {
        if (!expr.isSuper()) {
            IExpression classExpr = expr.getClassExpression();
            checkVariablesInExpression(classExpr, 1, si);
        }
    }

    private void checkAssignment(IExpression expr, StatementInfo si) {
        checkAssignment(expr, si, false);
    }

    /**
     * Checks only the variable write references of an assignment target.
     * 
     * @param expr
     * @param si
     */
    private void checkVariablesInAssignment(IExpression expr, StatementInfo si) {
        checkAssignment(expr, si, true);
    }

    private void checkAssignment(IExpression expr, StatementInfo si, boolean varOnly) {
        if (expr == null) {
            return;
        }

        switch (expr.getNodeType()) {
        case 49: {
            IFieldAccess access = (IFieldAccess) expr;
            ILocator.INameInfo nameInfo = _locator.getNameInfo(access.getFieldNameNode());

            if (nameInfo != null && nameInfo.getType() == 3) {
                IScope.IVariable var = (IScope.IVariable) nameInfo.get();

                if (!access.isSuper() && isSimpleThis(access.getClassExpression())) {
                    checkVariableWriteReference(var, si, access.getFieldNameNode());
                }
                else if (!varOnly) {
                    IField field = var.getField();
                    checkFieldWriteReference(field, access.getFieldNameNode());
                }
            }
            break;
        }
        case 58: {
            INameExpression nameExpr = (INameExpression) expr;
            if (_locator.getNameInfo(nameExpr.getName()) != null) {
                // skip names that were not resolved
                checkVariableWriteReferencesInName(nameExpr.getName(), si);
            }
            break;
        }
        default:
            break;
        }
    }

    private boolean isSimpleThis(IExpression expr) {
        if (expr.getNodeType() != 45) {
            return false;
        }
        IThisExpression thisExpr = (IThisExpression) expr;
        // no classname
        return thisExpr.getClassName() == null;
    }

    private void checkMethodInvocation(IMethodInvocation expr, StatementInfo si, IClass assignmentContext) {
        if (expr.getMethodName() == null) {
            _locator.setDeclaredEntity(expr, IClass.Types.ERROR);
            return;
        }

        List<IClass> methodClasses = null;
        IClass scopeClass = getEnclosingClass();

        if (expr.isSuper()) {
            if (scopeClass.isInterface() || scopeClass.getName() == Name.OBJECT) {
                _locator.addDiagnostic(expr, "java.method-call.no-super");
                _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) IClass.Types.ERROR);
                return;
            }
            ILocator.INameInfo nameInfo = JavaScope.toNameInfo(2, scopeClass.getSuperclass());
            _locator.setNameInfo((NameNode) ((MethodInvocation) expr).getSuperNode(), nameInfo);
            IClass methodClass = getInstanceType(expr.getClassName(), true, expr);
            if (methodClass != null) {
                methodClasses = Collections.singletonList(methodClass);
            }
        }
        else {

            if (expr.getClassExpression() != null) {
                IExpression classExpr = expr.getClassExpression();
                checkExpression(classExpr, si);

                IClass classExprType = resolveSuperTypes((ITypeInfo) _locator.getDeclaredEntity(classExpr));
                if (classExprType.isPrimitive()) {
                    if (classExprType != IClass.Types.ERROR) {
                        _locator.addDiagnostic(expr, "java.method-call.non-reference");
                    }
                    _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) IClass.Types.ERROR);
                    return;
                }

                IClass methodClass = classExprType;
                methodClass = JavaScope.resolveToPhase(methodClass, 5);
                if (methodClass != null) {
                    methodClasses = Collections.singletonList(methodClass);
                }
            }
            else {
                methodClasses = _scope.resolveMethod((NameNode) expr.getMethodName(), getStaticness());
                int size = methodClasses == null ? 0 : methodClasses.size();
                for (int i = 0; i < size; i++) {
                    IClass t = methodClasses.get(i);
                    methodClasses.set(i, JavaScope.resolveToPhase(t, 5));
                }

                if (methodClasses != null) {
                    checkVariableReadReferencesInName(expr.getMethodName(), false, si);
                }
                checkExternalUse(expr.getMethodName().getNext());
            }
        }

        String name = expr.getMethodName().getID();
        List args = expr.getArguments();
        int argLen = args.size();

        List argTypes = new ArrayList(argLen);
        for (int i = 0; i < argLen; i++) {
            IExpression argExpr = (IExpression) args.get(i);
            checkExpression(argExpr, si);
            ITypeInfo argType = (ITypeInfo) _locator.getDeclaredEntity(argExpr);
            assert argType != null : "Null expr type from node type: " + argExpr.getNodeType() + "\n AST Node: " + expr.toString()
                    + "\n arg index: " + i;
            argTypes.add(argType);

            if (argType == IClass.Types.ERROR) {
                methodClasses = null;
            }
        }

        if (methodClasses == null) {
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) IClass.Types.ERROR);
            return;
        }

        boolean allowProtected = true;

        if (!expr.isSuper()) {
            if (expr.getClassExpression() != null) {
                IClass methodClass = methodClasses.get(0);
                allowProtected = isProtectedAccessible(methodClass);
            }
            else {
                IName qualifier = expr.getMethodName().getNext();
                ILocator.INameInfo qNameInfo = _locator.getNameInfo(qualifier);

                if (qNameInfo != null && qNameInfo.getType() == 3) {
                    IScope.IVariable var = (IScope.IVariable) qNameInfo.get();
                    ITypeInfo varClass = var.getType();
                    varClass = JavaScope.resolveToPhase(varClass, 1);
                    allowProtected = isProtectedAccessible((IClass) varClass);
                }
            }
        }

        List methods = new ArrayList();

        for (int i = 0; i < methodClasses.size(); i++) {
            IClass methodClass = methodClasses.get(i);

            methodClass = JavaScope.resolveToPhase(methodClass, 5);

            methods.addAll(methodClass.getMethods(name, argLen, false));
        }

        IMethod method = findMatchingCallable(methodClasses, methods, argTypes, expr.getTypeArguments(), new ApplicableMethod(
                allowProtected, name, getEnclosingClass()), true, expr, assignmentContext);

        // check for super usage
        if (method != null) {
            if (expr.isSuper()) {
                if (method.isAbstract()) {
                    _locator.addDiagnostic(expr, "java.method-call.super.abstract");
                }
            }
            else {
                if (expr.getClassExpression() == null && !method.isStatic()) {
                    IName n = expr.getMethodName();
                    IName next = n.getNext();
                    ILocator.INameInfo ni = _locator.getNameInfo(next);
                    if (next != null) {
                        // a non-static method cannot be called on a type name
                        if (ni.getType() == 2) {
                            _locator.addDiagnostic(expr, "java.resolve.method.not-static");
                        }
                    } else if (!_scope.isNonStaticAccessible(method, getStaticness())) {
                        _locator.addDiagnostic(expr, "java.resolve.method.not-static");
                    }
                }
            }

        }

        ITypeInfo returnType;

        if (method != null) {
            checkExternalUse(method, null);
            if (methodClasses.size() == 1 && argLen == 0 && name.equals("getClass")) {
                IClass c = resolveSuperTypes(_scope.resolveTypeDeclaration(NameNode.CLASS, getStaticness(), 128));
                IClass arg = new WildcardType(IWildcardType.BoundKind.EXTENDS, TypeUtils.erasure(methodClasses.get(0)));
                returnType = ConversionUtils.capture(c.reify(false, arg));
            }
            else {
                returnType = ConversionUtils.capture(resolveSuperTypes(method.getReturnType()));
            }

            ILocator.INameInfo methodInfo = JavaScope.toNameInfo(5, method);
            _locator.setNameInfo((NameNode) expr.getMethodName(), methodInfo);
        }
        else {
            ILocator.INameInfo methodInfo = JavaScope.toNameInfo(4, methodClasses);
            _locator.setNameInfo((NameNode) expr.getMethodName(), methodInfo);
            returnType = IClass.Types.ERROR;
        }

        _locator.setDeclaredEntity(expr, returnType);

        if (method != null) {
            IToken methodName = expr.getMethodName().getLastToken();
            IName next = expr.getMethodName().getNext();
            ILocator.INameInfo ni = _locator.getNameInfo(next);
            if (ni != null && ni.getType() == 2) {
                checkTypeRefDeprecation((ITypeInfo) ni.get(), next.getLastToken());
            }
            checkMethodInvocationDeprecation(method, methodName);
        }
    }

    private void checkVariablesInMethodInvocation(IMethodInvocation expr, StatementInfo si) {
        if (!expr.isSuper()) {
            if (expr.getClassExpression() != null) {
                checkVariablesInExpression(expr.getClassExpression(), si);
            }
            else {
                ILocator.INameInfo nameInfo = _locator.getNameInfo(expr.getMethodName());
                if (nameInfo == null) {
                    return;
                }
                if (nameInfo.getType() == 5) {
                    checkVariableReadReferencesInName(expr.getMethodName(), false, si);
                }
            }
        }
        List args = expr.getArguments();
        int size = args.size();
        for (int i = 0; i < size; i++) {
            IExpression arg = ((IExpression) args.get(i));
            checkVariablesInExpression(arg, si);
        }
    }

    /**
     * Marks the fields referenced along a qualified name as accessed.
     * 
     * @param name
     */
    private void checkExternalUse(IName name) {
        for (; name != null; name = name.getNext()) {
            ILocator.INameInfo info = _locator.getNameInfo(name);
            if (info == null || info.getType() != 3) {
                break;
            }
            IScope.IVariable var = (IScope.IVariable) info.get();
            if (var == null) {
                break;
            }
            if (var.isField()) {
                checkExternalUse(var.getField());
            }
        }
    }

    /**
     * Marks a method as accessed when it belongs to another type declared in the same file as the enclosing class.
     * 
     * @param method
     */
    private void checkExternalUse(IMethod method, IClass enclosingClass) {
        ITypeInfo outerType = method.getOuterType();
        if (enclosingClass == null) {
            enclosingClass = getEnclosingClass();
        }
        if (outerType.isNoType() || outerType.equals(enclosingClass) || !outerType.getDeclaringFile().equals(enclosingClass.getDeclaringFile())) {
            return;
        }
        _locator.markAsAccessed(method);
    }

    private void checkExternalUse(IField field) {
        ITypeInfo outerType = field.getOuterType();
        IClass enclosingClass = getEnclosingClass();
        if (enclosingClass == null) {
            return;
        }
        if (outerType.isNoType() || outerType.equals(enclosingClass) || !outerType.getDeclaringFile().equals(enclosingClass.getDeclaringFile())) {
            return;
        }
        _locator.markAsAccessed(field);
    }

    private void checkConstructorInvocation(IConstructorInvocation expr, StatementInfo si) {
        ITypeInfo retType = IClass.Types.VOID;

        _scope.setInsideCtrInvoc(true);
        boolean errors = false;

        IClass enclosingClass = getEnclosingClass();
        IClass locType;

        if (expr.isSuper()) {
            if (enclosingClass.isEnum()) {
                _locator.addDiagnostic(expr, "java.enum.super-constructor-call");
            }
            locType = JavaScope.resolveToPhase(enclosingClass.getSuperclass(), 5);
        }
        else {
            locType = enclosingClass;
        }

        IClass qualType = null;
        if (expr.isSuper() && expr.getClassExpression() != null) {
            checkExpression(expr.getClassExpression(), si);
            ITypeInfo classExprType = (ITypeInfo) _locator.getDeclaredEntity(expr.getClassExpression());
            qualType = JavaScope.resolveToPhase(classExprType, 5);
            if (classExprType.isErrorType()) {
                errors = true;
            }
        }

        // make sure we have assigned blank finals
        if (!expr.isSuper()) {
            assignBlankFinals(getBodyDeclarations(), si);
        }

        List args = expr.getArguments();
        int argLen = args.size();
        List argTypes = new ArrayList(argLen);
        for (int i = 0; i < argLen; i++) {
            IExpression argExpr = (IExpression) args.get(i);
            checkExpression(argExpr, si);
            ITypeInfo argType = (ITypeInfo) _locator.getDeclaredEntity(argExpr);

            assert argType != null;
            argTypes.add(argType);

            if (argType == IClass.Types.ERROR) {
                errors = true;
            }
        }

        if (!errors) {
            IMethod constr = checkConstructorInvocation(expr.isSuper(), qualType, locType, argTypes, expr.getTypeArguments(), expr, false);
            _locator.setDeclaredEntity(expr, retType);

            ILocator.INameInfo nameInfo = JavaScope.toNameInfo(5, constr);
            NameNode superOrThisNode;
            if (expr.isSuper()) {
                superOrThisNode = ((ConstructorInvocation) expr).getSuperNode();
            }
            else {
                superOrThisNode = ((ConstructorInvocation) expr).getThisNode();
            }
            _locator.setNameInfo(superOrThisNode, nameInfo);
        }

        _scope.setInsideCtrInvoc(false);
    }

    /**
     * Finds and checks the constructor invoked with the given argument types.
     * 
     * @param checkQualifier
     * @param qualType
     * @param locType
     * @param argTypes
     * @param typeArgs
     * @param node
     * @param defaultConstructor
     * @return the matching constructor, or null
     */
    private IMethod checkConstructorInvocation(boolean checkQualifier, IClass qualType, IClass locType, List argTypes, List typeArgs, IAstNode node,
            boolean defaultConstructor) {
        if (locType == null || locType.isErrorType()) {
            return null;
        }
        
        _scope.setInsideCtrInvoc(true);
        
        if (checkQualifier) {
            checkEnclosingInstance(qualType, locType, node);
        }
        IMethod constructor = findMatchingCallable(locType, locType.getConstructors(), argTypes, typeArgs, new Applicable(true,
                getEnclosingClass()), false, node, null);

        if (constructor != null) {
            checkExternalUse(constructor, null);
        }

        if (constructor != null && !defaultConstructor) {
            checkConstructorDeprecation(constructor, node);
        }
        
        _scope.setInsideCtrInvoc(false);
        
        return constructor;
    }


    private void checkEnclosingInstance(IClass qualType, IClass locType, IAstNode node) {
        if (!locType.isInnerClass()) {
            if (qualType != null) {
                // a non-inner class cannot have a qualified instance creation
                _locator.addDiagnostic(node, "java.constructor-call.qualifier.unexpected", locType.getName());
            }
            return;
        }

        Name requiredOuter = locType.getOuterClass().getName();

        if (qualType != null) {
            if (!qualType.isSubclassOf(requiredOuter)) {
                _locator.addDiagnostic(node, "java.constructor-call.qualifier.not-subclass", locType.getName(), qualType.getName(), requiredOuter);
            }
            return;
        }

        // no qualifier, so search for an applicable outer instance
        IClass scopeClass = getEnclosingClass();
        IClass instance;
        for (instance = scopeClass; instance != null; instance = resolveSuperTypes(instance.getOuterClass())) {
            if (instance.isSubclassOf(requiredOuter)) {
                break;
            }
        }

        if (instance == null) {
            _locator.addDiagnostic(node, "java.constructor-call.qualifier.missing", locType.getName(), requiredOuter);
        }
        else if (!hasThis(scopeClass.equals(instance)) || !hasOuterThis(scopeClass, instance)) {
            _locator.addDiagnostic(node, "java.outer-this.static", locType.getName(), requiredOuter, instance.getName());
        }
    }

    /**
     * @param clazz
     *           the class from which the outer this is reached
     * @param outer
     *           outer being accessed
     * @return whether an outer this is accessible from a certain static scope
     */
    public static boolean hasOuterThis(IClass clazz, IClass outer) {
        for (; clazz != null; clazz = resolveSuperTypes(clazz.getOuterClass())) {
            if (clazz.equals(outer)) {
                return true;
            }
            if (clazz.isStatic()) {
                return false;
            }
        }
        assert false : "outer not found";
        return true;
    }

    /**
     * @param current
     * @return whether current this exists given a static scope
     */
    public static boolean hasThis(boolean current, int staticness) {
        return current ? staticness == 3 : staticness >= 2;
    }

    /**
     * @param current
     * @return whether a this is accessible in the current static scope
     */
    private boolean hasThis(boolean current) {
        int staticness = getStaticness();
        return hasThis(current, staticness);
    }

    private class ApplicableMethod extends Applicable {
        private String _name;

        private ApplicableMethod(boolean allowProtected, String name, IClass enclosingClass) {
            super(allowProtected, enclosingClass);
            _name = name;
        }

        @Override
        public boolean isApplicable(IMethod method) {
            if (!_name.equals(method.getID())) {
                return false;
            }
            boolean allowProtected = _allowProtected;
            if (method.isStatic()) {
                allowProtected = true;
            }
            return super.isApplicable(method, allowProtected);
        }

        @Override
        public String describe(String args) {
            return _name + args;
        }
    }




	/**
	 * Find the most specific applicable method or constructor in the given list
	 * for a list of argument types. Candidates are checked in three phases
	 * (JLS 15.12.2): by subtyping, by invocation conversion with boxing, and
	 * finally as variable arity methods. Type arguments are either taken from
	 * the explicit ast type arguments or inferred from the argument types.
	 *
	 * If no candidate matches, or the match is ambiguous, a diagnostic is
	 * reported and null is returned. Otherwise the exceptions thrown by the
	 * chosen callable are handled and the callable is returned.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private IMethod findMatchingCallable(Object locType, List callables, List argTypes, List astTypeArgs, IApplicable applicable, boolean isMethod, IAstNode node, IClass assignmentContext) {
		// Find the most applicable method for arg types.
		boolean accessibilityProblems = false;
		IMethod best = null;
		// Callables that are neither more nor less specific than best.
		// There can potentially be multiple maximally specific methods.
		ArrayList<IMethod> others = null;
		for(int phase = 1; phase <= 3 && best == null; phase++){
			boolean useVarArgs   = phase == 3;
			boolean useAutoBoxing = phase > 1;
			int size0 = callables.size();
			for(int k = 0; k < size0; k++){
				IMethod callable = (IMethod)callables.get(k);

				// In the varargs phase only variable arity methods are considered.
				if(!useVarArgs || callable.isVarArgs()){
					if(!applicable.isApplicable(callable)){
						// Accessibility is checked at this stage.
						accessibilityProblems = true;
						continue;
					}

					// 0. arg count checking:
					// ======================
					// For a vararg method, the arg count may be up to 1 less than
					// the parameter count; otherwise the counts must be equal.
					boolean valid = true;
					if(useVarArgs && callable.isVarArgs()){
						// -1 since the vararg array may receive no arguments
						valid = argTypes.size() >= callable.getParameterTypes().size()-1;
					} else
						valid = callable.getParameterTypes().size() == argTypes.size();
					if(!valid)
						continue;

					// 1. Explicit type argument checking
					// ==================================
					if(!astTypeArgs.isEmpty()){
						if(astTypeArgs.size() != callable.getTypeParameters().size())
							continue;

						// Resolve all ast type arguments.
						ITypeInfo[] resolveTypes = new ITypeInfo[astTypeArgs.size()];
						boolean argerrors = false;
						for(int i = 0; i < astTypeArgs.size(); i++){
							IType arg = (IType)astTypeArgs.get(i);
							resolveTypes[i] = _scope.resolveType(arg, getStaticness());
							if(resolveTypes[i].isErrorType()){
								argerrors = true;
							}
						}
						if(argerrors)
							return null;
						callable = callable.reify(false, resolveTypes);
					} else if(callable.getTypeParameters().size() > 0){
						// 2. Type inference checking
						// ==========================
						callable = inferTypeArguments(callable.getTypeParameters(), callable, argTypes, useVarArgs, useAutoBoxing, assignmentContext);
						if(callable == null)
							continue;
					}

					// Check the type arguments against the bounds of the
					// type parameters.
					if(callable.hasTypeParameters() && !callable.isRaw()){
						List<ITypeVariable> typeParams = callable.getTypeParameters();
						List<ITypeInfo>     typeArgs = ((IMethod.IParamMethod)callable).getTypeArguments();

						boolean error = TypeUtils.checkAgainstBounds(typeParams, typeArgs, typeArgs, (TypeUtils.ITypeMapper) callable) != -1;
						if(error)
							continue;
					}

					// 3. Check actual argument types against parameter types.
					List paramTypes = callable.getParameterTypes();
					int j = paramTypes.size() - (useVarArgs?1:0);
					for(int i = 0; i < j; i++){
						IClass paramType = resolveSuperTypes((ITypeInfo)paramTypes.get(i));
						IClass argType   = resolveSuperTypes((ITypeInfo)argTypes.get(i));
						assert paramType != null : "Null parameter #" + i + " for method "+callable.getID();
						assert argType != null : "Null arg type #" + i + " for ast node: " + node;

						ConversionUtils.ConversionResult result;
						if(useAutoBoxing){
							result = ConversionUtils.isInvocationConvertible(argType, paramType, _cpl);
						} else{
							result = ConversionUtils.isSubtypeConvertible(argType, paramType);
						}
						if(result == ConversionUtils.ConversionResult.NO){
							valid = false;
							break;
						}
					}
					if(!valid)
						continue;

					// 4. check vararg array against all trailing arguments.
					if(useVarArgs){
						// Get the vararg array's element type, and compare against
						// the remaining arguments.
						IClass paramType = resolveSuperTypes((ITypeInfo)paramTypes.get(j));
						if(paramType.isErrorType())
							continue;
						assert paramType.isArray();
						paramType = resolveSuperTypes(paramType.getElementType());

						for(int i = j; i < argTypes.size(); i++){
							IClass argType = resolveSuperTypes((ITypeInfo)argTypes.get(i));
							ConversionUtils.ConversionResult result = ConversionUtils.isInvocationConvertible(argType, paramType, _cpl);
							if(result == ConversionUtils.ConversionResult.NO){
								valid = false;
								break;
							}
						}
						if(!valid)
							continue;
					}

					// If best is null:
					// ================
					// Assign callable as the best match so far.
					if(best == null){
						best = callable;
						continue;
					}
					// Otherwise, if either one is more or less specific over the other:
					// =================================================================
					// 1. If callable is more specific than best, assign callable as the best match so far.
					// 2. If best is more specific than callable, do nothing.
					boolean bestIsMoreSpecific = isMoreSpecific(best, callable, useVarArgs);
					boolean callableIsMoreSpecific = isMoreSpecific(callable, best, useVarArgs);
					if(callableIsMoreSpecific && !bestIsMoreSpecific){
						best = callable;

						// Discard the previous methods that are less specific
						// than the new best match.
						if(others != null)
							others = removeLessSpecific(callable, others, useVarArgs);
						continue;
					}

					// Otherwise, if the best we've found so far is more specific than this
					// callable, ignore this callable.
					if(bestIsMoreSpecific && !callableIsMoreSpecific){
						continue;
					}

					// Otherwise, we'll add callable to the others list (if it's maximally
					// specific relative to others).
					if(others == null)
						others = new ArrayList<IMethod>();
					others = addMaximallySpecific(callable, others, _cpl, useVarArgs);
				}
			}
		}

		if(best == null){
			// Attempt to describe the source type.
			String displayName;
			if(locType instanceof ITypeInfo){
				displayName = ((ITypeInfo)locType).getDisplayName();
			} else{
				assert locType instanceof List : "locType of unexpected type " + locType.getClass().getName();
				List l = (List)locType;
				if(l == null || l.size() == 0){
					displayName = getEnclosingClass().getDisplayName();
				} else{
					displayName = ((ITypeInfo)l.get(0)).getDisplayName();
				}
			}

			Object[] args = new Object[]{ displayName, applicable.describe(describeArguments(argTypes)) };
			String suffix = accessibilityProblems ? "-access":"";
			if(isMethod){
				_locator.addDiagnostic(node, "java.method-call.no-match" + suffix, args);
			} else{
				_locator.addDiagnostic(node, "java.constructor-call.no-match" + suffix, args);
			}
			return null;
		}

		if(others != null && others.size() > 0){
			int otherMethodIndex = -1;
			for(int i = 0; i < others.size(); i++){
				if(!others.get(i).equals(best)){
					otherMethodIndex = i;
					break;
				}
			}

			if(otherMethodIndex != -1){
				IMethod m2 = others.get(otherMethodIndex);

				String type = isMethod ? "method":"constructor";
				_locator.addDiagnostic(node, "java.method-call.ambiguous", type, JavaResolver.describeID(best), JavaResolver.describeType(best), JavaResolver.describeID(m2), JavaResolver.describeType(m2));
				return null;
			}
		}

		// Handle exception propagation.
		List exceptions = best.getExceptionTypes();
		for(int i = 0; i < exceptions.size(); i++){
			IClass exception = (IClass)exceptions.get(i);
			exception = resolveToPhase(exception, 2);
			handleException(node, exception);
		}
		return best;
	}



	private String describeArguments(List types){
		StringBuilder buf = new StringBuilder();
		buf.append("(");
		int size = types.size();
		for(int i = 0; i < size; i++){
			if(i > 0)
				buf.append(", ");
			buf.append(((ITypeInfo)types.get(i)).getDisplayName());
		}
		buf.append(")");
		return buf.toString();
	}



	/**
	 * Returns whether the parameter types of first are subtype convertible to
	 * the parameter types of second.
	 */
	private boolean isMoreSpecific(IMethod first, IMethod second, boolean useVarArgs){
		if(first.hasTypeParameters()){
			// Remove all type parameters for the first method.
			first = first.reify(false);
		}

		// A generic second method is treated as if its type parameters were
		// replaced with the type arguments inferred from the first method's
		// parameter types.
		if(second.hasTypeParameters()){
			List<ITypeInfo> paramTypes = first.getParameterTypes();
			List<IClass> argTypes = new ArrayList<IClass>(paramTypes.size());
			for(ITypeInfo t : paramTypes){
				argTypes.add(resolveSuperTypes(t));
			}
			second = inferTypeArguments(second.getTypeParameters(), second, argTypes, useVarArgs, false, null);
		}

		List<ITypeInfo> types1 = first.getParameterTypes();
		List<ITypeInfo> types2 = second.getParameterTypes();
		int size1 = types1.size();
		int size2 = types2.size();

		int size = Math.min(size1, size2);
		int n = size - (useVarArgs?1:0);

		// Check the subtype relationship on common parameter types.
		for(int i = 0; i < n; i++){
			IClass firstType = resolveSuperTypes(types1.get(i));
			IClass secondType = resolveSuperTypes(types2.get(i));
			if(!ConversionUtils.isSubtypeConvertible(firstType, secondType).isOk()){
				return false;
			}
		}

		// Check the remaining subtype relationship on extended parameter
		// types.
		if(useVarArgs){
			if(size1 < size2){
				IClass firstType = (IClass)types1.get(n);
				firstType = resolveSuperTypes(firstType.getElementType());
				for(int i = n; i < size2; i++){
					IClass secondType = resolveSuperTypes(types2.get(i));
					if(i == size2 - 1){
						secondType = resolveSuperTypes(secondType.getElementType());
					}

					if(!ConversionUtils.isSubtypeConvertible(firstType, secondType).isOk()){
						return false;
					}
				}
			} else{
				IClass secondType = (IClass)types2.get(n);
				secondType = resolveSuperTypes(secondType.getElementType());
				for(int i = n; i < size1; i++){
					IClass firstType = resolveSuperTypes(types1.get(i));
					if(i == size1 - 1){
						firstType = resolveSuperTypes(firstType.getElementType());
					}

					if(!ConversionUtils.isSubtypeConvertible(firstType, secondType).isOk()){
						return false;
					}
				}
			}
		}
		return true;
	}



	/**
	 * Adds callable to the list of maximally specific methods unless a method
	 * in the list is strictly more specific; methods less specific than
	 * callable are removed from the list.
	 */
	public ArrayList<IMethod> addMaximallySpecific(IMethod callable, ArrayList<IMethod> list, ICPL cpl, boolean useVarArgs){
		for(int i = 0; i < list.size(); i++){
			if(isMoreSpecific(list.get(i), callable, useVarArgs)){
				if(!isMoreSpecific(callable, list.get(i), useVarArgs))
					return list;
			}
		}

		list = removeLessSpecific(callable, list, useVarArgs);
		list.add(callable);
		return list;
	}



	private ArrayList<IMethod> removeLessSpecific(IMethod callable, ArrayList<IMethod> list, boolean useVarArgs){
		ArrayList<IMethod> newList = new ArrayList<IMethod>(list.size());
		for(int i = 0; i < list.size(); i++){
			if(!isMoreSpecific(callable, list.get(i), useVarArgs)){
				newList.add(list.get(i));
			}
		}
		return newList;
	}

	// Types of initial constraints in constraint reduction algorithm:
	private enum InitialConstraintType{
		LTLT("<<"), EQ("="), GTGT(">>");
		private final String _symbol;

		InitialConstraintType(String sym){
			_symbol = sym;
		}

		String getSymbol(){
			return _symbol;
		}
	}

	private static class InitialConstraint{
		InitialConstraintType _type;
		IClass                _left;
		IClass                _right;

		InitialConstraint(InitialConstraintType type, IClass left, IClass right){
			_type = type;
			_left = left;
			_right = right;
		}

		@Override
		public String toString(){
			return _left.getDisplayName() + " " + _type.getSymbol() + " " + _right.getDisplayName();
		}
	}

	// Types of constraints used in generic type inference:
	private enum ConstraintType{
		SUBTYPE("<:"), EQ("="), SUPERTYPE(">:");
		private final String _symbol;

		ConstraintType(String sym){
			_symbol = sym;
		}

		String getSymbol(){
			return _symbol;
		}
	}

	/**
	 * A constraint asserts the relationship between a type variable and another type.
	 */
	private static class Constraint{
		ConstraintType _type;
		IClass         _left;
		IClass         _right;

		Constraint(ConstraintType ct, IClass left, IClass right){
			assert left.isTypeVariable();
            _type = ct;
			_left = left;
            _right = right;
		}

		@Override
		public String toString(){
			return _left.getDisplayName() + " " + _type.getSymbol() + " " + _right.getDisplayName();
		}
	}

	/**
	 * Infer type arguments using the {@link IMethod}'s parameter types and the
	 * argument types. If an argument cannot be inferred, it will be bound to
	 * java.lang.Object instead. Returns null if the vararg parameter type is
	 * an error type.
	 */
	private IMethod inferTypeArguments(List<ITypeVariable> tvars, IMethod m, List<IClass> argtypes, boolean useVarArgs, boolean useAutoBoxing, IClass context){
		List<ITypeInfo> formals = m.getParameterTypes();
		List<InitialConstraint> initialConstraints = new ArrayList<InitialConstraint>();

		int n = formals.size() - (useVarArgs?1:0);
		ITypeInfo[] inferredTypeArguments = new ITypeInfo[tvars.size()];

		// Collect all initial constraints A << F imposed by the
		// argument types and the formal types.
		for(int i = 0; i < n; i++){
			IClass formalType   = resolveSuperTypes(formals.get(i));
			IClass argType     = resolveSuperTypes(argtypes.get(i));

			// Primitive arguments only form a constraint when boxing is allowed.
			if(argType.isPrimitive() && !useAutoBoxing)
				continue;
			initialConstraints.add(new InitialConstraint(InitialConstraintType.LTLT, argType, formalType));
		}

		// Form constraints between the remaining arguments and the
		// element type of the vararg array.
		if(useVarArgs){
			IClass last = (IClass)formals.get(n);
			if(last.isErrorType()){
				return null;
			}

			IClass formalType = resolveSuperTypes(last.getElementType());
			for(int i = n; i < argtypes.size(); i++){
				IClass argType = argtypes.get(i);
				initialConstraints.add(new InitialConstraint(InitialConstraintType.LTLT, argType, formalType));
			}
		}

		// Reduce the initial constraints to constraints over the type
		// variables and solve them.
		Map<ITypeVariable, Integer> indices = new HashMap<ITypeVariable, Integer>();
		for(int i = 0; i < tvars.size(); i++){
			indices.put(tvars.get(i), i);
		}
		boolean isRaw = processConstraints(tvars, initialConstraints, inferredTypeArguments, indices);

		boolean hasUnresolvedTypeArguments = false;

		// Collect the solved type arguments as replacements, and note
		// whether any type argument is still unresolved.
		Map<ITypeVariable, ITypeInfo> replacements = new HashMap<ITypeVariable, ITypeInfo>();
		for(int i = 0; !isRaw && i < inferredTypeArguments.length; i++){
			ITypeInfo arg = inferredTypeArguments[i];
			if(arg == null){
				hasUnresolvedTypeArguments = true;
			} else
				replacements.put(tvars.get(i), arg);
		}
		if(hasUnresolvedTypeArguments){
			IClass object = resolveSuperTypes(_scope.resolveType(NameNode.OBJECT, getStaticness(), 128));

			// 1. Derive a constraint from the assignment context and the return type.
			// 2. Derive a constraint from the first bound of each type variable.
			if(context == null)
				context = object;

			List<InitialConstraint> ic = new ArrayList<InitialConstraint>();
			if(m.isMethod()){
				// 1.
				ITypeInfo rprime = TypeUtils.mapType(m.getReturnType(), replacements);
				rprime = resolveSuperTypes(rprime);

				ic.add(new InitialConstraint(InitialConstraintType.GTGT, context, (IClass)rprime));
		    }

			// 2:
			for(ITypeVariable tv : tvars){
				// Map upper bounds
				IClass b = resolveSuperTypes(TypeUtils.mapType(tv.getFirstBound(), replacements));
				ic.add(new InitialConstraint(InitialConstraintType.GTGT, b, tv));
			}
			isRaw = processConstraints(tvars, ic, inferredTypeArguments, indices);

			// Type arguments that are still unresolved become Object.
			for(int i = 0; i < inferredTypeArguments.length; i++){
				if(inferredTypeArguments[i] == null)
					inferredTypeArguments[i] = object;
			}
		}

		if(isRaw){
			for(int i = 0; i < tvars.size(); i++){
				IClass c = resolveSuperTypes(tvars.get(i).getFirstBound());
                inferredTypeArguments[i] = c;
			}
		}

		return m.reify(isRaw, inferredTypeArguments);
	}

	/**
	 * Process the initial constraints to derive a solution for the type
	 * variables. Returns true if a raw type was encountered.
	 */
	private boolean processConstraints(List<ITypeVariable> tvars, List<InitialConstraint> initialConstraints, ITypeInfo[] inferredTypeArguments, Map<ITypeVariable, Integer> indices){
		List<Constraint> constraints = new ArrayList<Constraint>();
		try{
			for(InitialConstraint ic : initialConstraints){
				reduceConstraint(constraints, ic._left, ic._right, ic._type, indices.keySet());
			}
		} catch(RawTypeException e){
			return true;
		}

		// Produce a solution for the constraints. This is a three part
		// process, beginning by resolving equality constraints, which
		// may have the type variable on either side.
		for(int i = 0; i < constraints.size(); i++){
			Constraint constraint = constraints.get(i);
			IClass X = null;
			IClass TJ = null;
			if(constraint._type == ConstraintType.EQ){
				if(indices.containsKey(constraint._left)){
					X = constraint._right;
					TJ = constraint._left;
				} else if(indices.containsKey(constraint._right)){
					X = constraint._left;
					TJ = constraint._right;
				}
			}
			if(X == null || X.equals(TJ) || indices.containsKey(X))
				continue;

			// The first equality constraint found for TJ wins.
			int index = indices.get(TJ);
			if(inferredTypeArguments[index] == null){
				inferredTypeArguments[index] = X;
			}
		}

		// Resolve variables with bounds of the form Ti >: A to the lub
		// of those types.
		for(int i = 0; i < inferredTypeArguments.length; i++){
			if(inferredTypeArguments[i] == null){
				List<IClass> subtypes = getConstraints(constraints, tvars.get(i), ConstraintType.SUPERTYPE);
				inferredTypeArguments[i] = lub(subtypes, Collections.EMPTY_LIST);
			}
		}


		// Resolve variables with bounds of the form Ti <: A to the glb
		// of those types.
		for(int i = 0; i < inferredTypeArguments.length; i++){
			if(inferredTypeArguments[i] == null){
				List<IClass> subtypes = getConstraints(constraints, tvars.get(i), ConstraintType.SUBTYPE);
				if(subtypes.size() > 0){
					inferredTypeArguments[i] = glb(subtypes);
				}
			}
		}
		return false;
	}



	/**
	 * Returns the right hand sides of all constraints of the given type whose
	 * left hand side is t.
	 */
	private static List<IClass> getConstraints(List<Constraint> cs, IClass t, ConstraintType type){
		List<IClass> result = new ArrayList<IClass>();
		for(int i = 0; i < cs.size(); i++){
			Constraint c = cs.get(i);
			if(c._type == type && c._left.equals(t))
				result.add(c._right);
		}
		return result;
	}



	// Exception for infinite type representation:
	private static class InfiniteTypeException extends RuntimeException{

	}

	private static class RawTypeException extends Exception{

	}

	private IClass lub(ITypeInfo a, ITypeInfo b, List<IClass> prev){
		List<IClass> l = new ArrayList<IClass>(2);
		l.add(resolveSuperTypes(a));
		l.add(resolveSuperTypes(b));
		return lub(l, prev);
	}



	private IClass lub(List<IClass> subtypes, List<IClass> prev){
		boolean hasNullType = false;
		for(Iterator<IClass> it = subtypes.iterator(); it.hasNext();){
			IClass c = it.next();
			if(c.isErrorType())
				it.remove();
			// The null type is dropped from the lub.
			if(c.isNullType()){
				it.remove();
			}
		}

		if(subtypes.size() == 0){
			if(hasNullType)
				return IClass.Types.NULL;
			else
				return null;
		} else if(subtypes.size() == 1){
			return subtypes.get(0);
		}

		if(prev.equals(subtypes))
			throw new InfiniteTypeException();

		Set<IClass> EC = TypeUtils.computeEC(subtypes, _cpl.getApplication());

		// Reduce the closure by removing non-minimal elements.
		List<IClass> MEC = new ArrayList<IClass>();
		for(Iterator<IClass> it = EC.iterator(); it.hasNext();){
			IClass c = it.next();
			boolean hasSubClass = false;
			for(Iterator<IClass> it2 = EC.iterator(); it2.hasNext();){
				IClass c2    = it2.next();
				if(c != c2 && TypeUtils.isSubtypeOf(c2, c)){
					hasSubClass = true;
					break;
				}
			}
			// If there exists no class within the set that is a subclass of the
			// current class, we'll add it to the reduced closure.
 			if(!hasSubClass)
				MEC.add(c);
		}

		// Replace each generic element of the reduced closure with the pub
		// of the matching parameterized supertypes of the subtypes.
		for(int i = 0; i < MEC.size(); i++){
			IClass G = MEC.get(i);
			if(G.hasTypeParameters()){
				Set<IParamType> I = new LinkedHashSet<IParamType>();
				for(int j = 0; j < subtypes.size(); j++){
					IClass X = subtypes.get(j);
					IClass V = TypeUtils.getSuperTypeByName(X, G.getName());
					if(V != null){
						I.add((IParamType)V);
					}
				}
				MEC.set(i, pub(I, subtypes));
			}
		}
		assert MEC.size() > 0 : "Empty lub for types: " + subtypes;
		return MEC.get(0);
	}



	/**
	 * Combines all parameterized types of the set pairwise with
	 * {@code pub(IParamType, IParamType, List)}.
	 */
	private IParamType pub(Set<IParamType> e, List<IClass> prev){
		Iterator<IParamType> it = e.iterator();
		IParamType e1 = it.next();
		while(it.hasNext()){
			IParamType e2 = it.next();
			e1 = pub(e1, e2, prev);
		}
		return e1;
	}

  // Common parameterization of two parameterized types, merging their type arguments into wildcards:
  private IParamType pub(IParamType A, IParamType B, final List<IClass> prev) {
    if (A.isRawType()) {
      return B;
    }
    if (B.isRawType()) {
      return A;
    }
    List aargs = A.getTypeArguments();
    List bargs = B.getTypeArguments();
    ITypeInfo targs[] = new ITypeInfo[aargs.size()];
    for (int i = 0; i < bargs.size(); i++) {
      try {
        // Resolve super types for arguments:
        IClass T = resolveSuperTypes((ITypeInfo) aargs.get(i));
        IClass S = resolveSuperTypes((ITypeInfo) bargs.get(i));
        if (T.isWildcardType() && !S.isWildcardType()) {
          IClass tmp = T;
          T = S;
          S = tmp;
        }
        if (!S.isWildcardType()) {
          if (S.equals(T)) {
            targs[i] = T;
          } else {
            // lub(Ai, Bi)
            targs[i] = new WildcardType(IWildcardType.BoundKind.EXTENDS, lub(T, S, prev));
          }
        } else {
          // Arguments are wildcards; let's check bounds:
          IWildcardType SW = (IWildcardType) S;
          IClass SBound = SW.getBound();
          if (!T.isWildcardType()) {
            if (SW.hasUpperBound()) {
              // ? extends lub(Bi, Ai)
              targs[i] = new WildcardType(IWildcardType.BoundKind.EXTENDS, lub(SBound, T, prev));
            } else if (SW.hasLowerBound()) {
              // ? super glb(Ai, Bi)
              if (TypeUtils.isSubtypeOf(SBound, T)) {
                targs[i] = new WildcardType(IWildcardType.BoundKind.SUPER, SBound);
              } else if (TypeUtils.isSubtypeOf(T, SBound)) {
                targs[i] = new WildcardType(IWildcardType.BoundKind.SUPER, T);
              } else {
                targs[i] = new WildcardType();
              }
            }
          } else {
            IWildcardType TW = (IWildcardType) T;
            IClass TBound = TW.getBound();
            if (TW.hasUpperBound() && SW.hasUpperBound()) {
              // ? extends lub(Ai, Bi)
              targs[i] = new WildcardType(IWildcardType.BoundKind.EXTENDS, lub(SBound, TBound, prev));
            } else if (TW.hasLowerBound() && SW.hasLowerBound()) {
              // ? super glb(Ai, Bi)
              if (TypeUtils.isSubtypeOf(SBound, TBound)) {
                targs[i] = new WildcardType(IWildcardType.BoundKind.SUPER, SBound);
              } else if (TypeUtils.isSubtypeOf(TBound, SBound)) {
                targs[i] = new WildcardType(IWildcardType.BoundKind.SUPER, TBound);
              } else {
                targs[i] = new WildcardType();
              }
            }
          }
        }
      } catch (InfiniteTypeException e) {
        // Get out of infinite types:
        // use an unbounded wildcard
        targs[i] = new WildcardType();
      }
    }
    return A.reify(false, targs);
  }

  // Greatest Lower Bound (glb) of subtypes:
  private static IClass glb(List<IClass> subtypes) {
    if (subtypes.size() == 0) {
      return null;
    }
    List<IClass> classes = new ArrayList<>(subtypes.size());
    List<IClass> intfs = new ArrayList<>(subtypes.size());
    for (IClass c : subtypes) {
      if (c.isClass()) {
        classes.add(c);
      } else {
        intfs.add(c);
      }
    }
    IClass best = (classes.size() == 0) ? null : classes.get(0);
    for (int i = 1; i < classes.size(); i++) {
      IClass c = classes.get(i);
      if (c.isSubclassOf(best)) {
        best = c;
      }
    }
    if (best == null || best.getName().equals(Name.OBJECT)) {
      if (intfs.size() > 0) {
        return intfs.get(0);
      } else {
        return best;
      }
    } else {
      return best;
    }
  }

  /*
   * Reduces the initial constraint "A t F" into constraints on the type
   * variables in tvs, appending them to constraints.
   */
  private void reduceConstraint(List<Constraint> constraints, IClass A, IClass F, InitialConstraintType t, Set<ITypeVariable> tvs) throws
      RawTypeException {
    // If there are no variables, terminate
    if (!TypeUtils.hasTypeVariable(F, tvs)) {
      return;
    }
    // A raw type matched against a parameterized one cannot be reduced
    if (F.isParameterizedClass() && A.isRawType()) {
      throw new RawTypeException();
    }
    // If A is the null type, terminate
    if (A.isNullType()) {
      return;
    }
    if (t == InitialConstraintType.LTLT) {
      if (A.isPrimitive()) {
        IClass boxedType = ConversionUtils.getBoxedType(A, _cpl);
        reduceConstraint(constraints, boxedType, F, t, tvs);
        return;
      }
      if (F.isTypeVariable()) {
        constraints.add(new Constraint(ConstraintType.SUPERTYPE, F, A));
      } else if (F.isArray()) {
        ITypeInfo elementType = null;
        if (A.isArray()) {
          elementType = A.getElementType();
        } else if (A.isTypeVariable() && A.getSuperclass().isArray()) {
          elementType = A.getSuperclass().getElementType();
        }
        // If ∃Z.A=Z[],reduce⟨Z <<Y[], T⟩
        if (elementType != null && elementType.isReferenceType()) {
          IClass Z = resolveSuperTypes(elementType);
          IClass Y = resolveSuperTypes(F.getElementType());
          reduceConstraint(constraints, Z, Y, t, tvs);
        }
      } else if (F.isParameterizedClass()) {
        IClass G = TypeUtils.getSuperTypeByName(A, F.getName());
        if (G == null) {
          return;
        }
        // The outer type of an inner class Outer<T>.Inner must be the same.
        if (F.isInnerClass() && G.isParameterizedClass())
          reduceConstraint(constraints, resolveSuperTypes(G.getOuterType()), resolveSuperTypes(F.getOuterType()), InitialConstraintType.EQ, tvs);
        List l = ((IParamType) F).getTypeArguments();
        List l2 = ((IParamType) G).getTypeArguments();
        for (int i = 0; i < l.size(); i++) {
          IClass Y = resolveSuperTypes((ITypeInfo) l.get(i));
          IClass S = resolveSuperTypes((ITypeInfo) l2.get(i));
          // If hu=Y for any u
          if (!Y.isWildcardType() && TypeUtils.hasTypeVariable(Y, tvs)) {
            // reduce⟨S=Y,T⟩
            reduceConstraint(constraints, S, Y, InitialConstraintType.EQ, tvs);
          }
          // If hu=? super U or ? extends U
          if (Y.isWildcardType()) {
            IWildcardType YW = (IWildcardType) Y;
            IClass U = YW.getBound();
            if (YW.hasBound() && !YW.hasLowerBound() && TypeUtils.hasTypeVariable(U, tvs)) {
              if (!S.isWildcardType()) {
                // reduce⟨S, U, T⟩
                reduceConstraint(constraints, S, U, t, tvs);
              } else {
                // If Su=? extends S, reduce⟨S, U, T⟩
                IWildcardType SW = (IWildcardType) S;
                if (SW.hasBound() && !SW.hasLowerBound()) {
                  IClass newA = resolveSuperTypes(SW.getBound());
                  reduceConstraint(constraints, newA, U, t, tvs);
                }
              }
            }
            // If hu=? super U
            if (YW.hasBound() && YW.hasLowerBound() && TypeUtils.hasTypeVariable(U, tvs)) {
              if (!S.isWildcardType()) {
                // reduce⟨S, U, >>⟩
                reduceConstraint(constraints, S, U, InitialConstraintType.GTGT, tvs);
              } else {
                // If Su=? super S, reduce⟨S, U, >>⟩
                IWildcardType SW = (IWildcardType) S;
                if (SW.hasBound() && SW.hasLowerBound()) {
                  IClass newA = resolveSuperTypes(SW.getBound());
                  reduceConstraint(constraints, newA, U, InitialConstraintType.GTGT, tvs);
                }
              }
            }
          }
        }
      }
    } else if (t == InitialConstraintType.EQ) {
      if (F.isTypeVariable()) {
        constraints.add(new Constraint(ConstraintType.EQ, F, A));
      } else if (F.isArray()) {
        ITypeInfo elementType = null;
        if (A.isArray()) {
          elementType = A.getElementType();
        } else if (A.isTypeVariable() && A.getSuperclass().isArray()) {
          elementType = A.getSuperclass().getElementType();
        }
        // If ∃Z.A=Z[],reduce⟨Z =Y[], T⟩
        if (elementType != null && elementType.isReferenceType()) {
          IClass Z = resolveSuperTypes(elementType);
          IClass Y = resolveSuperTypes(F.getElementType());
          reduceConstraint(constraints, Z, Y, t, tvs);
        }
      } else if (F.isParameterizedClass()) {
        // If A has the same generic class as F, reduce the type arguments pairwise
        // Otherwise terminate
        if (!F.getName().equals(A.getName())) {
          return;
        }
        IParamType G = (IParamType) A;
        if (F.isInnerClass())
          reduceConstraint(constraints, resolveSuperTypes(G.getOuterType()), resolveSuperTypes(F.getOuterType()), t, tvs);
        List l = ((IParamType) F).getTypeArguments();
        List l2 = G.getTypeArguments();
        for (int i = 0; i < l.size(); i++) {
          IClass Y = resolveSuperTypes((ITypeInfo) l.get(i));
          IClass S = resolveSuperTypes((ITypeInfo) l2.get(i));
          // If hu=Y for any u
          if (!Y.isWildcardType() && TypeUtils.hasTypeVariable(Y, tvs)) {
            // reduce ⟨S=Y, T⟩
            reduceConstraint(constraints, S, Y, InitialConstraintType.EQ, tvs);
          }
          // If hu=? super U or ? extends U
          if (Y.isWildcardType()) {
            IWildcardType YW = (IWildcardType) Y;
            IClass U = YW.getBound();
            if (YW.hasBound() && !YW.hasLowerBound() && TypeUtils.hasTypeVariable(U, tvs) && S.isWildcardType()) {
              IWildcardType SW = (IWildcardType) S;
              if (SW.hasBound() && !SW.hasLowerBound()) {
                IClass newA = resolveSuperTypes(SW.getBound());
                reduceConstraint(constraints, newA, U, t, tvs);// reduce⟨S, U, T⟩
              }
            }
            if (YW.hasBound() && YW.hasLowerBound() && TypeUtils.hasTypeVariable(U, tvs) && S.isWildcardType()) {
              IWildcardType SW = (IWildcardType) S;
              if (SW.hasBound() && SW.hasLowerBound()) {
                IClass newA = resolveSuperTypes(SW.getBound());
                reduceConstraint(constraints, newA, U, t, tvs);// reduce⟨S, U, T⟩
              }
            }
          }
        }
      }
    } else { // T = >>
      if (F.isTypeVariable()) {
        constraints.add(new Constraint(ConstraintType.SUBTYPE, F, A));
      } else if (F.isArray()) {
        // If ∃Z.A=Z[],reduce⟨Z >>Y[], T⟩
        ITypeInfo elementType = null;
        if (A.isArray()) {
          elementType = A.getElementType();
        } else if (A.isTypeVariable() && A.getSuperclass().isArray()) {
          elementType = A.getSuperclass().getElementType();
        }
        if (elementType != null && elementType.isReferenceType()) {
          IClass Z = resolveSuperTypes(elementType);
          IClass Y = resolveSuperTypes(F.getElementType());
          reduceConstraint(constraints, Z, Y, t, tvs);
        }
      } else if (F.isParameterizedClass()) {
        if (!A.isParameterizedClass()) {
          return;
        }
        List l = ((IParamType) A).getTypeArguments();
        List l2 = ((IParamType) F).getTypeArguments();
        IClass declaredType = resolveSuperTypes(((IParamType) F).getTypeDeclaration());
        List<ITypeVariable> typeParams = declaredType.getTypeParameters();
        for (int i = 0; i < l.size(); i++) {
          IClass S = resolveSuperTypes((ITypeInfo) l.get(i));
          IClass Y = resolveSuperTypes((ITypeInfo) l2.get(i));
          if (!A.getName().equals(F.getName())) {
            // If the generic classes differ, map A's class in F's declared supertypes and reduce against it
            IClass hu = TypeUtils.getSuperTypeByName(declaredType, A.getName());
            if (hu != null) {
              hu = (IClass) TypeUtils.mapType(hu, Collections.singletonMap(typeParams.get(i), Y));
              if (TypeUtils.isSubtypeOf(F, hu)) {
                reduceConstraint(constraints, A, hu, t, tvs);
              }
            }
          } else if (!Y.isWildcardType()) {
            // If hu=Y for any u
            if (!S.isWildcardType()) {
              reduceConstraint(constraints, S, Y, InitialConstraintType.EQ, tvs);
            } else {
              IWildcardType SW = (IWildcardType) S;
              IClass bound = resolveSuperTypes(SW.getBound());
              if (SW.hasUpperBound()) {
                // If Su=? extends S
                // reduce⟨S, U, T⟩
                reduceConstraint(constraints, bound, Y, t, tvs);
              } else if (SW.hasLowerBound()) {
                // If Su=? super S
                // reduce⟨S, U, <<⟩
                reduceConstraint(constraints, bound, Y, InitialConstraintType.LTLT, tvs);
              }
            }
          } else {
            IWildcardType YW = (IWildcardType) Y;
            IClass U = resolveSuperTypes(YW.getBound());
            if (YW.hasUpperBound()) {
              // If hu=? extends U
              // If Su=? extends S
              // reduce⟨S, U, T⟩
              if (S.isWildcardType()) {
                IWildcardType SW = (IWildcardType) S;
                if (SW.hasUpperBound()) {
                  IClass SBound = resolveSuperTypes(SW.getBound());
                  reduceConstraint(constraints, SBound, U, t, tvs);
                }
              }
            } else if (YW.hasLowerBound() && S.isWildcardType()) {
              // If hu=? super U
              // reduce⟨S, U, <<⟩
              IWildcardType SW = (IWildcardType) S;
              if (SW.hasBound() && SW.hasLowerBound()) {
                IClass SBound = resolveSuperTypes(SW.getBound());
                reduceConstraint(constraints, SBound, U, InitialConstraintType.LTLT, tvs);
              }
            }
          }
        }
      }
    }
  }

  private void checkArrayAccess(IArrayAccess expr, int ref, StatementInfo si) {
    // Check pieces and their types:
    checkExpression(expr.getArrayExpression(), si);
    IClass arrayType = resolveModifiers((ITypeInfo) _locator.getDeclaredEntity(expr.getArrayExpression()));
    // Now the expression's type:
    ITypeInfo exprType;
    if (arrayType.isErrorType()) {
      exprType = IClass.Types.ERROR;
    } else if (!arrayType.isArray()) {
      _locator.addDiagnostic(expr, "java.array-access.not-array");  // Error: Array expected.
      exprType = IClass.Types.ERROR;
    } else {
      exprType = arrayType.getElementType();
      if (ref != 0) {
        exprType = ConversionUtils.capture(exprType);
      }
    }
    // Now save it:
    _locator.setDeclaredEntity(expr, exprType);
    checkExpression(expr.getSubscriptExpression(), si);

    // Check array dimensions:
    checkArrayDimension(expr.getSubscriptExpression());
  }

  private void checkVariablesInArrayAccess(IArrayAccess expr, StatementInfo si) {
    checkVariablesInExpression(expr.getArrayExpression(), si);
    checkVariablesInExpression(expr.getSubscriptExpression(), si);
  }

  private void checkCastExpression(ICastExpression expr, StatementInfo si) {
    // First, check pieces:
    IExpression typeExpr = expr.getTypeExpression();
    checkExpression(typeExpr, si);
    IClass target = resolveSuperTypes((ITypeInfo) _locator.getDeclaredEntity(typeExpr));
    if (target == null) {
      target = IClass.Types.ERROR;
    }
    checkTypeRefDeprecation(target, typeExpr);
    IExpression fromExpr = expr.getExpression();
    checkExpression(fromExpr, si);
    IClass src = resolveSuperTypes((ITypeInfo) _locator.getDeclaredEntity(fromExpr));
    if (src == null) {
      src = IClass.Types.ERROR;
    }
    _locator.setDeclaredEntity(typeExpr, target);
    _locator.setDeclaredEntity(fromExpr, src);
    boolean castable = ConversionUtils.isCastingConvertible(src, target, _cpl).isOk();
    if (!castable) {
      _locator.addDiagnostic(expr, "java.casting.bad-conversion", src.getDisplayName(), target.getDisplayName());
    }
    _locator.setDeclaredEntity(expr, ConversionUtils.capture(target));
    if (castable) {
      IConstant constVal = ConstantUtils.getConstantValue(expr, _locator);
      _locator.markAsConstant(expr, constVal);
    }
  }

  private void checkVariablesInCastExpression(ICastExpression expr, StatementInfo si) {
    checkVariablesInExpression(expr.getTypeExpression(), si);
    checkVariablesInExpression(expr.getExpression(), si);
  }

  private void checkUnaryExpression(IUnaryExpression expr, StatementInfo si) {
    IExpression operand = expr.getOperand();
    if (operand == null) {
      _locator.setDeclaredEntity(expr, IClass.Types.ERROR);
      return;
    }

    int opCode = expr.getOpcode();
    // Unary minus written directly before an int literal is checked as a negative literal; a
    // literal in parentheses, whose tokens include them, is not
    boolean negative = (opCode == 27
        && operand.getNodeType() == 0
        && ((Literal) operand).getTypeCode() == 4
        && operand.getFirstToken() == operand.getLastToken());
    if (negative) {
      checkLiteral((Literal) operand, true, si);
    } else {
      checkExpression(operand, getReadType(opCode), si);
      if (getWriteType(opCode) == 2) {
        checkAssignment(operand, si);
      }
    }
    IClass operandType = resolveModifiers((ITypeInfo) _locator.getDeclaredEntity(operand));
    // Now we can calculate the result type:
    ITypeInfo exprType = checkUnaryOperator(opCode, operandType, operand, expr);
    _locator.setDeclaredEntity(expr, exprType);
    // Mark it as a constant:
    IConstant constVal;
    if (negative) {
      constVal = _locator.getConstant(operand);
    } else {
      constVal = ConstantUtils.getConstantValue(expr, _locator);
    }
    _locator.markAsConstant(expr, constVal);
    setDavAfterUnaryExpression(expr, si);
  }

  private void checkVariablesInUnaryExpression(IUnaryExpression expr, StatementInfo si) {
    checkVariablesInExpression(expr.getOperand(), getReadType(expr.getOpcode()), si);
    if (getWriteType(expr.getOpcode()) == 2) {
      checkVariablesInAssignment(expr.getOperand(), si);
    }
    setDavAfterUnaryExpression(expr, si);
  }

  private void setDavAfterUnaryExpression(IUnaryExpression expr, StatementInfo si) {
    ITypeInfo exprType = (ITypeInfo) _locator.getDeclaredEntity(expr);
    if (exprType == IClass.Types.BOOLEAN && expr.getOpcode() == 35) {
      // Boolean negation swaps the definite-assignment sets for true and false:
      StatementInfo.DefAssign da = si.getDaTrue();
      si.setDaTrue(si.getDaFalse());
      si.setDaFalse(da);
    }
  }

  private IClass checkUnaryOperator(int opcode, IClass type, IExpression operand, IAstNode node) {
    boolean isError = (type == IClass.Types.ERROR);
    switch (opcode) {
      case 26:
      case 27:
        if (!TypeUtils.isConvertibleToNumericType(type)) {
          if (!isError) {
            _locator.addDiagnostic(node, "java.operator.unary.not-convertible", type.getDisplayName());
          }
          return IClass.Types.INT;
        }
        return ConversionUtils.getUnaryExprResultType(type);
      case 31:
      case 32:
      case 33:
      case 34:
        if (!TypeUtils.isConvertibleToNumericType(type)) {
          if (!isError) {
            _locator.addDiagnostic(node, "java.operator.unary.not-convertible", type.getDisplayName());
          }
          return IClass.Types.INT;
        }
        // The operand is written:
        checkLeftHandSide(operand);
        // Result has the operand's type:
        return type;
      case 35:
        if (!TypeUtils.isBooleanType(type)) {
          if (!isError) {
            _locator.addDiagnostic(node, "java.operator.unary.not-convertible", type.getDisplayName());
          }
        }
        return IClass.Types.BOOLEAN;
      case 36:
        if (!TypeUtils.isConvertibleToIntegralType(type)) {
          if (!isError) {
            _locator.addDiagnostic(node, "java.operator.unary.not-convertible", type.getDisplayName());
          }
          return IClass.Types.INT;
        }
        return ConversionUtils.getUnaryExprResultType(type);
      default:
        assert false : "bad operator: " + opcode;
        // Impossible
        return IClass.Types.ERROR;
    }
  }

  private void checkBinaryExpression(IBinaryExpression expr, StatementInfo si) {
    int opcode = expr.getOpcode();

    if (getWriteType(opcode) == 2) {
      // Compound assignment: the first operand is also written
      checkAssignment(expr.getFirst(), si);
    }

    IExpression operand0 = expr.getFirst();
    IExpression operand1 = expr.getSecond();
    if (operand0 == null || operand1 == null) {
      // Can't do anything with a missing operand
      _locator.setDeclaredEntity(expr, IClass.Types.ERROR);
      return;
    }

    IClass operand0Type = resolveSuperTypes(getType(operand0));
    IClass operand1Type = resolveSuperTypes(getType(operand1));
    IConstant const1 = _locator.getConstant(operand1);
    // Now we can get the operator type:
    IClass exprType = checkBinaryOperator(opcode, operand0Type, operand1Type, const1, expr);
    // Save the result:
    _locator.setDeclaredEntity(expr, exprType);
    // Setup constants:
    IConstant constVal = ConstantUtils.getConstantValue(expr, _locator);
    _locator.markAsConstant(expr, constVal);
  }

  private void checkVariablesInBinaryExpression(IBinaryExpression expr, StatementInfo si) {
    // Only for operators that write their first operand:
    if (getWriteType(expr.getOpcode()) == 2) {
      checkVariablesInAssignment(expr.getFirst(), si);
    }
  }
  
  /**
   * Check a binary operator, returning the type of the binary expression as well as
   * possibly reporting errors for the operands.
   */
  private IClass checkBinaryOperator(int op, IClass op0Type, IClass op1Type, IConstant const1, IBinaryExpression node)
  {
    if (op0Type == null) op0Type = IClass.Types.ERROR;
    if (op1Type == null) op1Type = IClass.Types.ERROR;
    final boolean isError = op0Type == IClass.Types.ERROR || op1Type == IClass.Types.ERROR;
    final IClass STRING = resolveSuperTypes(_scope.resolveType(NameNode.STRING, getStaticness(), 128));
    switch (op)
    {
    case 0:
        final ConversionUtils.ConversionResult result = ConversionUtils.isAssignmentConvertible(op1Type, op0Type, const1, _cpl);
        if (result == ConversionUtils.ConversionResult.NO)
          _locator.addDiagnostic(node, "java.types.inconvertible", op0Type.getDisplayName(), op1Type.getDisplayName());
        else if (result == ConversionUtils.ConversionResult.UNCHECKED)
          _locator.addDiagnostic(node, "java.warn.unchecked-conversion", Diagnostic.Severity.WARNING);
        return (IClass) ConversionUtils.capture(op0Type);
        
    case 1:
      if (op0Type.equals(STRING) && op1Type != IClass.Types.VOID)
        return STRING;
      else if (TypeUtils.isConvertibleToNumericType(op0Type) && TypeUtils.isConvertibleToNumericType(op1Type))
      {
        final IClass binaryResult = ConversionUtils.getBinaryExprResultType(op0Type, op1Type);
        if (!ConversionUtils.isCastingConvertible(binaryResult, op0Type, _cpl).isOk())
          _locator.addDiagnostic(node, "java.types.inconvertible", binaryResult.getDisplayName(), op0Type.getDisplayName());
      }
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return op0Type;
    
    case 2:
    case 3:
    case 4:
    case 8:
      if (TypeUtils.isConvertibleToNumericType(op0Type) && TypeUtils.isConvertibleToNumericType(op1Type))
      {
        final IClass binaryResult = ConversionUtils.getBinaryExprResultType(op0Type, op1Type);
        if (!ConversionUtils.isCastingConvertible(binaryResult, op0Type, _cpl).isOk())
          _locator.addDiagnostic(node, "java.types.inconvertible", binaryResult.getDisplayName(), op0Type.getDisplayName());
      }
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return op0Type;
    
    case 5:
    case 6:
    case 7:
      if (TypeUtils.isBooleanType(op0Type) && TypeUtils.isBooleanType(op1Type))
        return op0Type;
      else if (TypeUtils.isConvertibleToIntegralType(op0Type) && TypeUtils.isConvertibleToIntegralType(op1Type))
      {
        final IClass binaryResult = ConversionUtils.getBinaryExprResultType(op0Type, op1Type);
        if (!ConversionUtils.isCastingConvertible(binaryResult, op0Type, _cpl).isOk())
          _locator.addDiagnostic(node, "java.types.inconvertible", binaryResult.getDisplayName(), op0Type.getDisplayName());
      }
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return op0Type;
        
    case 9:
    case 10:
    case 11:
      if (TypeUtils.isConvertibleToIntegralType(op0Type) && TypeUtils.isConvertibleToIntegralType(op1Type))
      {
        final IClass binaryResult = ConversionUtils.getUnaryExprResultType(op0Type);
        if (!ConversionUtils.isCastingConvertible(binaryResult, op0Type, _cpl).isOk())
          _locator.addDiagnostic(node, "java.types.inconvertible", binaryResult.getDisplayName(), op0Type.getDisplayName());
      }
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return op0Type;
    
    case 12:
    case 13:
      if (TypeUtils.isBooleanType(op0Type) && TypeUtils.isBooleanType(op1Type))
        return IClass.Types.BOOLEAN;
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return IClass.Types.BOOLEAN;
    
    case 14:
    case 15:
    case 16:
      if (TypeUtils.isConvertibleToIntegralType(op0Type) && TypeUtils.isConvertibleToIntegralType(op1Type))
        return ConversionUtils.getBinaryExprResultType(op0Type, op1Type);
      else if (TypeUtils.isBooleanType(op0Type) && TypeUtils.isBooleanType(op1Type))
        return IClass.Types.BOOLEAN;
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return IClass.Types.ERROR;
    
    case 19:
    case 20:
    case 21:
    case 22:
      if (TypeUtils.isConvertibleToNumericType(op0Type) && TypeUtils.isConvertibleToNumericType(op1Type))
        return IClass.Types.BOOLEAN;
      else
        if (!isError)
          _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return IClass.Types.BOOLEAN;
    
    case 17:
    case 18:
      if (TypeUtils.isNumericType(op0Type) && TypeUtils.isConvertibleToNumericType(op1Type) ||
        TypeUtils.isNumericType(op1Type) && TypeUtils.isConvertibleToNumericType(op0Type))
        return IClass.Types.BOOLEAN;
      else if (op0Type == IClass.Types.BOOLEAN && TypeUtils.isBooleanType(op1Type) ||
               op1Type == IClass.Types.BOOLEAN && TypeUtils.isBooleanType(op0Type))
        return IClass.Types.BOOLEAN;
      else if (op0Type.isPrimitive() || op1Type.isPrimitive())
      {
        if (!isError)
          _locator.addDiagnostic(node, "java.operator.binary.bad-equality", op0Type.getDisplayName(), op1Type.getDisplayName());
        return IClass.Types.BOOLEAN;
      }
      else 
      {
        // Both are reference types
        op0Type = resolveToPhase(op0Type, 5);
        op1Type = resolveToPhase(op1Type, 5);
        if (!ConversionUtils.isCastingConvertible(op1Type, op0Type, _cpl).isOk() && !isError)
          _locator.addDiagnostic(node, "java.operator.binary.bad-equality", op0Type.getDisplayName(), op1Type.getDisplayName());
        return IClass.Types.BOOLEAN;
      }
    
    case 23:
    case 24:
    case 25:
      if (TypeUtils.isConvertibleToIntegralType(op0Type) && TypeUtils.isConvertibleToIntegralType(op1Type))
        return ConversionUtils.getUnaryExprResultType(op0Type);
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return IClass.Types.ERROR;
    
    case 26:
      if (op0Type.equals(STRING) && op1Type != IClass.Types.VOID)
        return STRING;
      else if (op1Type.equals(STRING) && op0Type != IClass.Types.VOID)
        return STRING;
      else if (TypeUtils.isConvertibleToNumericType(op0Type) && TypeUtils.isConvertibleToNumericType(op1Type))
        return ConversionUtils.getBinaryExprResultType(op0Type, op1Type);
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return IClass.Types.ERROR;
    
    case 27:
    case 28:
    case 29:
    case 30:
      if (TypeUtils.isConvertibleToNumericType(op0Type) && TypeUtils.isConvertibleToNumericType(op1Type))
        return ConversionUtils.getBinaryExprResultType(op0Type, op1Type);
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return IClass.Types.ERROR;
    
    case 38:
      if (!isError)
      {
        if (op0Type.isPrimitive() || op1Type.isPrimitive())
          _locator.addDiagnostic(node, "java.instanceof.not-reference");
        else 
          if (!TypeUtils.isReifiable(op1Type))
            _locator.addDiagnostic(node.getSecond(), "java.type.not-reifiable");
          else if (!ConversionUtils.isCastingConvertible(op0Type, op1Type, _cpl).isOk())
            _locator.addDiagnostic(node.getSecond(), "java.types.inconvertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      }
      return IClass.Types.BOOLEAN;
      
    default:
      assert false : "bad operator: " + op;
    }
    return IClass.Types.ERROR;
  }

  private void checkLeftHandSide(IExpression lhs)
  {
    final ITypeInfo lhsType = (ITypeInfo) _locator.getDeclaredEntity(lhs);
    
    if (lhsType != IClass.Types.ERROR && lhs != null)
    {
      switch (lhs.getNodeType())
      {
      case 49:
      case 51:
      case 58:
        break;
          
      default:
        _locator.addDiagnostic(lhs, "java.operator.increment.not-variable");
      }  
    }
  }
  
  private void checkTernaryExpression(ITernaryExpression expr, StatementInfo si)
  {
    checkExpression(expr.getFirst(), si);
    final IClass operand0Type = getType(expr.getFirst());
    
    StatementInfo.DefAssign da0True = si.getDaTrue();
    if (da0True == null)
      da0True = si.getDefiniteAssignment();
    StatementInfo.DefAssign da0False = si.getDaFalse();
    if (da0False == null)
      da0False = si.getDefiniteAssignment();
    
    si.setDefiniteAssignment(da0True.copy());
    
    checkExpression(expr.getSecond(), si);
    final IClass operand1Type = getType(expr.getSecond());
    final IConstant val1 = _locator.getConstant(expr.getSecond());
    
    StatementInfo.DefAssign da1 = si.getDefiniteAssignment();
    StatementInfo.DefAssign da1False = si.getDaFalse();
    StatementInfo.DefAssign da1True = si.getDaTrue();
    
    si.setDefiniteAssignment(da0False.copy());
    
    checkExpression(expr.getThird(), si);
    final IClass operand2Type = getType(expr.getThird());
    final IConstant val2 = _locator.getConstant(expr.getThird());
    
    final IClass type = checkTernaryOperator(operand0Type, operand1Type, operand2Type, val1, val2, expr);
    _locator.setDeclaredEntity(expr, type);
    final IConstant constVal = ConstantUtils.getConstantValue(expr, _locator);
    _locator.markAsConstant(expr, constVal);
    
    setDavAfterTernaryExpression(expr, si, da1, da1True, da1False);
  }
  
  private void checkVariablesInTernaryExpression(ITernaryExpression expr, StatementInfo si)
  {
    checkVariablesInExpression(expr.getFirst(), si);
    StatementInfo.DefAssign da0True, da0False;
    da0True = si.getDaTrue();
    da0False = si.getDaFalse();
    si.setDefiniteAssignment(da0True);
    checkVariablesInExpression(expr.getSecond(), si);
    StatementInfo.DefAssign da1 = si.getDefiniteAssignment().copy();
    StatementInfo.DefAssign da1False = si.getDaFalse();
    StatementInfo.DefAssign da1True = si.getDaTrue();
    si.setDefiniteAssignment(da0False);
    checkVariablesInExpression(expr.getThird(), si);
    setDavAfterTernaryExpression(expr, si, da1, da1True, da1False);
  }
  
  private void setDavAfterTernaryExpression(ITernaryExpression expr, StatementInfo si, StatementInfo.DefAssign defAssign1, StatementInfo.DefAssign defAssign1True, StatementInfo.DefAssign defAssign1False)
  {
    final ITypeInfo type = (ITypeInfo) _locator.getDeclaredEntity(expr);
    if (type == IClass.Types.BOOLEAN)
    {
      si.getDaTrue().and(defAssign1True);
      si.getDaFalse().and(defAssign1False);
      si.setDefiniteAssignment(si.getDaTrue().copy().and(si.getDaFalse()));
    }
    else
    {
      si.getDefiniteAssignment().and(defAssign1);
      si.setDaFalse(null);
      si.setDaTrue(null);
    }
  }
  
  
  /**
   * Check a ternary operator, returning the IClass of the ternary expression as well as
   * possibly reporting errors for the operands.
   */
  private IClass checkTernaryOperator(IClass operand0, IClass operand1, IClass operand2, IConstant op1Val, IConstant op2Val, IAstNode node)
  {
    if (operand0 == null || operand1 == null || operand2 == null) return IClass.Types.ERROR;
    
    if (!TypeUtils.isBooleanType(operand0) && operand0 != IClass.Types.ERROR)
      _locator.addDiagnostic(node, "java.conditional.first-not-boolean");
    
    if (!operand1.isVoidType() && !operand2.isVoidType())
    {
      if (operand1.equals(operand2)) return operand2;
      
      if ((operand1 == IClass.Types.BOOLEAN) && operand2.getName().equals(Name.BOOLEAN) || 
          (operand2 == IClass.Types.BOOLEAN) && operand1.getName().equals(Name.BOOLEAN))
        return IClass.Types.BOOLEAN;
      
      if (TypeUtils.isConvertibleToNumericType(operand1) && TypeUtils.isConvertibleToNumericType(operand2))
      {
        final IClass ub1 = ConversionUtils.getUnboxedType(operand1);
        final IClass ub2 = ConversionUtils.getUnboxedType(operand2);
        if ((ub1 == IClass.Types.BYTE && ub2 == IClass.Types.SHORT) || (ub1 == IClass.Types.SHORT && ub2 == IClass.Types.BYTE))
          return IClass.Types.SHORT;
        else if (ub1 == IClass.Types.INT && (ub2 == IClass.Types.BYTE || ub2 == IClass.Types.SHORT || ub2 == IClass.Types.CHAR) && (op1Val != null && op1Val.fits(ub2.getTypeCode())))
          return ub2;
        else if (ub2 == IClass.Types.INT && (ub1 == IClass.Types.BYTE || ub1 == IClass.Types.SHORT || ub1 == IClass.Types.CHAR) && (op2Val != null && op2Val.fits(ub1.getTypeCode())))
          return ub1;
        else 
          return  ConversionUtils.getBinaryExprResultType(operand1, operand2);
      }
      
      if (operand1.isNullType() && operand2.isReferenceType())
        return operand2;
      else if (operand2.isNullType() && operand1.isReferenceType())
        return operand1;
      
      final IClass box1 = ConversionUtils.getBoxedType(operand1, _cpl);
      final IClass box2 = ConversionUtils.getBoxedType(operand2, _cpl);
      
      final IClass ret = lub(box1, box2, Collections.emptyList());
      return ret == null ? IClass.Types.ERROR : (IClass) ConversionUtils.capture(ret);
      
    }
    else
    {
      _locator.addDiagnostic(node, "java.conditional.void-type");
      return IClass.Types.ERROR;
    }
  }
  
  private void checkNameExpression(INameExpression expr, int ref, StatementInfo si)
  {
    final NameNode name = (NameNode) expr.getName();
    final int staticness = getStaticness();
    JavaScope.Variable var = _scope.resolveExpression(name, staticness, true);
    checkExternalUse(expr.getName().getNext());
    
    if (var != null && var.isField())
    {
      IField field = var.getField();
      
      boolean allowProtected = true;
      IClass outer = null;
      final ILocator.INameInfo qNameInfo = name.getNext() == null ? null : _locator.getNameInfo(name.getNext());
      if (qNameInfo != null)
      {
        if (qNameInfo.getType() == 3)
        {
          final IScope.IVariable qVar = (IScope.IVariable)qNameInfo.get();
          outer = resolveSuperTypes(qVar.getType());
          if (field.isProtected() && !field.isStatic()) allowProtected = isProtectedAccessible(outer);
        }
        else if (qNameInfo.getType() == 2)
        {
          outer = resolveSuperTypes((ITypeInfo)qNameInfo.get());
          checkTypeRefDeprecation(outer, name.getNext().getLastToken());
        }
      }
      
      // A qualified name is checked with a fixed staticness
      final int fieldStaticness = name.getNext() == null ? staticness : 3;
      field = _scope.checkField(field, false, true, allowProtected, fieldStaticness, true, expr);
      if (field != null)
      {
        checkExternalUse(field);
        final IName nameNode = expr.getName();
        checkFieldAccessDeprecation(field, nameNode.getLastToken());
        var = new JavaScope.Variable(field);
      }
    }
    
    _locator.setNameInfo(name, JavaScope.toNameInfo(3, var));
    ITypeInfo type = var == null ? IClass.Types.ERROR : var.getType();
    
    if (var != null)
    {
      checkVariableReadReferencesInName(name, ref == 1, si);
      
      if (ref != 0)
      {
        type = ConversionUtils.capture(type);
      }
    }
    
    _locator.setDeclaredEntity(expr, type);
    final IConstant constVal = ConstantUtils.getConstantValue(expr, _locator);
    _locator.markAsConstant(expr, constVal);
  }

  private void checkVariablesInNameExpression(INameExpression expr, int ref, StatementInfo si)
  {
    final ILocator.INameInfo nameInfo = _locator.getNameInfo(expr.getName());
    if (nameInfo != null && nameInfo.getType() == 3)
      checkVariableReadReferencesInName(expr.getName(), ref == 1, si);
  }
  
  private int getReadType(int op)
  {
    switch (op)
    {
    case 0: return 0;
    default:
      return 1;
    }
  }
  
  private int getWriteType(int op)
  {
    switch (op)
    {
    case 0:
    case 1:
    case 2: 
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 31:
    case 32:
    case 33:
    case 34:
      return 2;
    default:
      return 0;
    }
  }
  
  private void checkVariableReadReferencesInName(IName name, boolean isRead, StatementInfo si)
  {
    if (_resolvingConstants)
      return;
    
    final IName varName = findVariableReference(name);
    if (varName != null)
    {
      final ILocator.INameInfo nameInfo = _locator.getNameInfo(varName);
      final IScope.IVariable var = (IScope.IVariable)nameInfo.get();
      checkLocalVariableReference(var, name);
      
      if (isRead || name != varName)
      {
        checkVariableReadReference(var, varName, si);
      }
    }
  }

  private void checkVariableWriteReferencesInName(IName name, StatementInfo si)
  {
    if (_resolvingConstants)
      return;
    
    final IName varName = findVariableReference(name);
    if (varName != null)
    {
      final ILocator.INameInfo varNameInfo = _locator.getNameInfo(varName);
      if (varNameInfo != null)
      {
        IScope.IVariable var = (IScope.IVariable)varNameInfo.get();
        if (name == varName)
          checkVariableWriteReference(var, si, varName);
      }
    }
    
    ILocator.INameInfo nameInfo = _locator.getNameInfo(name);
    if (name != varName && nameInfo != null && nameInfo.getType() == 3)
    {
      IScope.IVariable var = (IScope.IVariable) nameInfo.get();
      if (!var.isField())
        return;
      // This is a field write
      checkFieldWriteReference(var.getField(), name);
    }
  }
  
  private IName findVariableReference(IName name)
  {
    IName var = null;
    while (name != null)
    {
      final ILocator.INameInfo nameInfo = _locator.getNameInfo(name);
      if (nameInfo == null) {
        return null;
      }
        
      switch (nameInfo.getType())
      {
      case 1:
      case 2:
        return null; 
      case 3:
        var = name;
        break;
      case 4:
      case 5:
        break;
      default:
        assert false : "unknown name info type: " + nameInfo.getType();
        return null;
      }
      
      name = name.getNext();
    }
    
    return var;
  }
  
  private void checkFieldWriteReference(IField field, IName name)
  {
    if (field.isFinal())
    {
      finalAssignment(name, true);
    }
  }
  
  private void checkLocalVariableReference(IScope.IVariable var, IAstNode node)
  {
    if (var.isField())
      return;
    
    // Local variable reference
    JavaScope.BlockScope block = (JavaScope.BlockScope) _scope.getScopeOfVariable(var.getName());
    if (block.getUserType().equals(getEnclosingClass()))
      return;
    
    if (!ConstantUtils.isFinal(var))
      _locator.addDiagnostic(node, "java.variable-reference.non-local.not-final");
  }
	
	/**
	 * @param name present when the variable is exactly the name being resolved,
	 * 		like this:
	 * 		<BLOCKQUOTE>
	 * 		int myvar;<br>
	 * 		foo(<b>myvar</b>);
	 * 		</BLOCKQUOTE>
	 * 		When it's just part of an expression, like this:
	 * 		<BLOCKQUOTE>
	 * 		Outer.this.x[3].y.z
	 * 		</BLOCKQUOTE>
	 * 		then the name should be null.
	 */
	private void checkVariableReadReference(IScope.IVariable var, IName name, StatementInfo si) {
		if (_resolvingConstants)
			return;
		
		IClass enclosingClass = getEnclosingClass();
		if (var.isField()) {
			IField field = var.getField();
			// check for use of uninitialized fields
			if (!field.getOuterClass().equals(enclosingClass)) {
			}
			else if (field.isEnumConstant()){
			}
			else {
				IFieldDeclaration decl = (IFieldDeclaration)_locator.getAstNode(field);
				boolean isBlank = decl.getInitializer() == null;
				boolean contextStatic = getStaticness() == 1;
				if (field.isFinal() && isBlank && (field.isStatic() == contextStatic)) {
					checkDefinitelyAssigned(decl, si, name);
				}
				// check for illegal forward reference
				JavaScope classScope = getEnclosingClassScope();
				IAstNode initializer = classScope.getInitializer();
				if (classScope.getInitializer() != null
										&& decl.getStartingOffset() >= initializer.getStartingOffset()
										&& field.isStatic() == contextStatic)
					_locator.addDiagnostic(name, "java.field-reference.illegal-forward");
			}
		}
		else {
			IAstNode node = var.getLocation();
			switch(node.getNodeType()) {
			case 12:
				// parameter
				break;
			case 21:
				// local variable declaration
				JavaScope.BlockScope block = (JavaScope.BlockScope)_scope.getScopeOfVariable(var.getName());
				checkDefinitelyAssigned(var.getLocation(), si, name);
				break;
			}
		}
	}
	
	private void checkVariableWriteReference(IScope.IVariable var, StatementInfo si, IName name) {
		if (_resolvingConstants) // constants are never bound
			return;

		if (var.isField()) {
			IField field = var.getField();
			if (!field.getOuterClass().equals(getEnclosingClass())) {
				if (field.isFinal()) // safe to check in any case
					finalAssignment(name, true);
			}
			else if (field.isEnumConstant()) {
				finalAssignment(name, true);
			}
			else {
				IFieldDeclaration decl = (IFieldDeclaration)_locator.getAstNode(field);
				boolean isBlank = decl.getInitializer() == null;
				if (field.isFinal()) {
					if (!isBlank)
						finalAssignment(name, true);
					else {
						checkDefinitelyUnassigned(var, si, name);
						markDefinitelyAssigned(var, si);
					}
				} 
			}
		}
		else {
			JavaScope block = _scope.getScopeOfVariable(var.getName());
			IAstNode astNode = var.getLocation();			
			boolean isFinal;
			if (astNode.getNodeType() == 21) {
				ILocalVariableDeclaration decl = (ILocalVariableDeclaration)astNode;
				isFinal = decl.getModifiers() == null ? false : decl.getModifiers().isFinal();
			}
			else {
				IFormalParameter param = (IFormalParameter)astNode;
				isFinal = param.getModifiers() == null ? false : param.getModifiers().isFinal();
			}
			// Uses of a name within a local class declaration are told apart
			// from uses in the enclosing context by comparing the type of the
			// declaring block with the enclosing class.
			if (block.getUserType() != getEnclosingClass()){
				if (isFinal) // assigning a final variable from a local class is invalid
					finalAssignment(name, false);
			}
			else {
				if (isFinal)
					checkDefinitelyUnassigned(var, si, name);
				markDefinitelyAssigned(var, si);
			}
		}
	}
	
	private void finalAssignment(IName name, boolean isField) {
		_locator.addDiagnostic(name, (isField ? "java.field-reference.final-assignment" :
												   "java.variable-reference.final-assignment"));
	}
	
	private JavaScope getMethodOrConstructorScope() {
		// Walks outward to the first scope defined by a node of type 11 or 14. Returns null if a
		// node of type 8 or 13 comes first, or if no scope has a matching node.
		for(JavaScope cur = _scope; cur != null; cur = cur._outer) {
			if (cur._definingNode != null) {
				int nodeType = cur._definingNode.getNodeType();
				if (nodeType == 11 || nodeType == 14)
					return cur;
				if (nodeType == 8 || nodeType == 13)
					return null;
			}
		}
		return null;
	}
	
	private boolean isMethodScope(JavaScope scope) {
		if (scope == null || scope._definingNode == null)
			return false;
		if (scope._definingNode.getNodeType() == 11)
			return ((IMethodDeclaration)scope._definingNode).isMethod();
		return false;
	}
	
	private boolean isConstructorScope(JavaScope scope) {
		if (scope == null || scope._definingNode == null)
			return false;
		if (scope._definingNode.getNodeType() == 14)
			return true;
		if (scope._definingNode.getNodeType() == 11)
			return ((IMethodDeclaration)scope._definingNode).isConstructor();
		return false;
	}
	
	private void markDefinitelyAssigned(IScope.IVariable var, StatementInfo si) {
		if (var.isField()) {
			IField field = var.getField();
			JavaScope curScope = getMethodOrConstructorScope();
			// no point in checking methods; non-blank final fields are
			// never definitely assigned in a method.
			if (isMethodScope(curScope) || (field.isStatic() && isConstructorScope(curScope)))
				return;
			IAstNode astNode = _locator.getAstNode(field);
			si.assign(astNode);
		}
		else {
			IAstNode astNode = var.getLocation();
			if (astNode.getNodeType() == 12)
				return;
			si.assign(astNode);
		}
	}
	
	private void checkDefinitelyAssigned(IAstNode node, StatementInfo si, IName name) {
		if (!si.isAssigned(node)) {
			_locator.addDiagnostic(name, "java.variable.not-definitely-assigned");
		}
	}
	
	private void checkDefinitelyUnassigned(IScope.IVariable var, StatementInfo si, IAstNode node) {
		if (var.isField()) {
			IField field = var.getField();
			JavaScope curScope = getMethodOrConstructorScope();
			if (isMethodScope(curScope))
				_locator.addDiagnostic(node, "java.field.in-method.not-definitely-unassigned");				
			else if (field.isStatic() && isConstructorScope(curScope))
				_locator.addDiagnostic(node, "java.field.in-constructor.not-definitely-unassigned");
			else {
				IAstNode decl = _locator.getAstNode(field);
				if (!si.isUnassigned(decl))
					_locator.addDiagnostic(node, "java.variable.not-definitely-unassigned");
			}
		}
		else {
			IAstNode astNode = var.getLocation();
			if (astNode.getNodeType() == 12)
				_locator.addDiagnostic(node, "java.parameter.not-definitely-unassigned");
			else if (!si.isUnassigned(astNode))
				_locator.addDiagnostic(node, "java.variable.not-definitely-unassigned");
		}
	}

	/**
	 * Check a type expression.
	 */
	private void checkTypeExpression(ITypeExpression expr) {
		if (expr.getType() == null) {
			_locator.setDeclaredEntity(expr, IClass.Types.ERROR);
			return;
		}
			
		ITypeInfo type = _scope.resolveType(expr.getType(), getStaticness());
		
		if (type == null) {
			type = IClass.Types.ERROR;
		}
		
		_locator.setDeclaredEntity(expr.getType(), type);
		_locator.setDeclaredEntity(expr, type);
	}

	/**
	 * Determine whether a "protected" field etc from a given class may
	 * be accessed in the current scope.
	 */
	private boolean isProtectedAccessible(IClass type) {
		IClass clazz = getEnclosingClass();
		return isProtectedAccessible(type, clazz);
	}
	
	/**
	 * @return true if type is a subclass of enclosingClass or of one of its
	 * 			outer classes, static or not.
	 */
	public static boolean isProtectedAccessible(IClass type, IClass enclosingClass) {
		// Each outer class is resolved to its supertypes before isSubclassOf.
		for(;enclosingClass != null; enclosingClass = resolveSuperTypes(enclosingClass.getOuterClass())) {
			if (type.isSubclassOf(enclosingClass))
				return true;
		}
		return false;
	}

	private void declareVariable(AstNode var, boolean addErrors, IName name, StatementInfo si, ITypeInfo type) {
		JavaScope.BlockScope block = (JavaScope.BlockScope)_scope;
		if (name == null)
			return;
		if (addErrors && block.isVariableInBlock(name.getID()))
				_locator.addDiagnostic(name, "java.variable.name-in-use");
		else
			block.addVariable(var, name.getID(), type);
		if (var.getNodeType() == 21)
			si.add(var);
	}

	private void declareType(IClass type, IName name) {
		String id = name.getID();
		if (((JavaScope.BlockScope)_scope).isTypeInBlock(id))
			_locator.addDiagnostic(name, "java.local-class.name-in-use");
		((JavaScope.BlockScope)_scope).addType(id, type);	
	}

	private IClass getInstanceType(IName name, boolean isSuper, IAstNode node) {
		IClass type;
		if (name == null)
			type = getEnclosingClass();
		else {
			// first check the type of the instance in this case...
			type = resolveSuperTypes(_scope.resolveTypeDeclaration((NameNode)name, getStaticness(), 16));
			_locator.setNameInfo((NameNode)name, JavaScope.toNameInfo(2, type));
			if (type == null) {
				return null;
			}
			if (!isOuterType(type, _scope)) {
				isOuterType(type, _scope);
				_locator.addDiagnostic(node, "java.class-name.not-outer");
				return null;
			}
		}

		ITypeInfo scopeType = getEnclosingClass();	// something like ClassName.this and ClassName are equal; const doesn't matter
		if (!hasThis(type.equals(scopeType))) {
			_locator.addDiagnostic(node, isSuper ? "java.super-expression.static" : "java.this-expression.static");
			return null;
		}
		
		return isSuper ? type.getSuperclass() : type;
	}
	
	private IClass getType(IAstNode node) {
		return resolveSuperTypes((ITypeInfo)_locator.getDeclaredEntity(node));
	}

	/**
	 * Resolve the named type together with all of its members.
	 */
	private IClass resolveAllMembers(IName name, JavaScope scope) {
		return resolveToPhase(scope.resolveType((NameNode)name, getStaticness(), 16), 5);
	}
	
	/**
	 * Make sure we know all the supertypes of the given type.
	 */
	private static IClass resolveSuperTypes(ITypeInfo typeInfo) {
		return resolveToPhase(typeInfo, 2);
	}
	
	private static IClass resolveModifiers(ITypeInfo typeInfo) {
		return resolveToPhase(typeInfo, 1);
	}
	
	private static IClass resolveToPhase(ITypeInfo typeInfo, int phase) {
		return JavaScope.resolveToPhase(typeInfo, phase);
	}

	/**
	 * @return true if type is the type of scope or one of its outer types,
	 * 			up to the first static class.
	 */
	private boolean isOuterType(ITypeInfo type, JavaScope scope) {
		ITypeInfo current = scope.getUserType();
		current = JavaScope.resolveToPhase(current, 1);
		for(;current != null; current = current.getOuterType(), 
							  current = current == null ? null : JavaScope.resolveToPhase(current, 1))
			if (type.equals(current))
				return true;
			else if (current == null || ((IClass)current).isStatic())
				return false;
		return false;
	}

	/**
	 * Returns the exception types that every method may throw: those declared by some method that
	 * every method declares or declares a supertype of. For {IOException}, {FileNotFoundException}
	 * and {Exception} the result is {FileNotFoundException}.
	 */
	static Set getThrownByAll(Method[] methods) {
		Set thrown = new HashSet();
		for(int i = 0; i < methods.length; i++)
			thrown.addAll(methods[i].getExceptionTypes());
		for(Iterator it = thrown.iterator(); it.hasNext(); ) {
			ITypeInfo type = (ITypeInfo) it.next();
			for(int i = 0; i < methods.length; i++) {
				if (!declaresSupertype(methods[i], type)) {
					it.remove();
					break;
				}
			}
		}
		return thrown;
	}
	
	private static boolean declaresSupertype(Method method, ITypeInfo type) {
		for(Iterator i = method.getExceptionTypes().iterator(); i.hasNext(); ) {
			ITypeInfo declared = (ITypeInfo) i.next();
			if (type.equals(declared) || resolveSuperTypes(type).isSubclassOf(resolveSuperTypes(declared)))
				return true;
		}
		return false;
	}

	private boolean isTrue(IExpression expr) {
		IConstant cv = _locator.getConstant(expr);
		if (cv == null)
			return false;
		return Boolean.TRUE.equals(cv.getValue());	
	}

	private boolean isFalse(IExpression expr) {
		IConstant cv = _locator.getConstant(expr);
		if (cv == null)
			return false;
		return Boolean.FALSE.equals(cv.getValue());	
	}

	private final void checkFieldAccessDeprecation(IField fieldDecl, IToken fieldNameToken) {
		if (fieldDecl == null)
			return;
		
		// check if it's defined in the java file being compiled
		IClass definingClass = resolveSuperTypes(fieldDecl.getOuterClass());
		if (definingClass.getDeclaringFile() == _file)
			return;
		
		if (fieldDecl.isDeprecated()) {
			_locator.addDiagnostic(fieldNameToken,
					"java.warn.deprecation-field.use.deprecated-directly",
					Diagnostic.Severity.WARNING, fieldDecl.getID(), definingClass.getName());
			return;
		}
	}

	private final void checkMethodInvocationDeprecation(IMethod methodDecl, IToken methodNameToken) {
		IClass definingClass = methodDecl.getOuterClass();
		
		// check if it's defined in the java file being compiled or not
		if (definingClass.getDeclaringFile() == _file)
			return;
		
		if (methodDecl.isDeprecated()) {
			_locator.addDiagnostic(methodNameToken, 
					"java.warn.deprecation-method.use.deprecated-directly",
					Diagnostic.Severity.WARNING, methodDecl.getID(), definingClass.getName());
			return;
		}
	}
	
	private final void checkConstructorDeprecation(IMethod constructorDecl, IAstNode astNode) {
		IClass definingClass = constructorDecl.getOuterClass();
		
		// check if it's defined in the java file being compiled or not
		if (definingClass.getDeclaringFile() == _file)
			return;
		
		if (constructorDecl.isDeprecated()) {
			_locator.addDiagnostic(astNode,
					"java.warn.deprecation-constructor.use.deprecated-directly", 
					Diagnostic.Severity.WARNING, formatForDiagnostic(constructorDecl), definingClass.getName());
		} else if (definingClass != null && definingClass.isDeprecated()) {
			_locator.addDiagnostic(astNode,
					"java.warn.deprecation-constructor.use.deprecated-by-class", 
					Diagnostic.Severity.WARNING, formatForDiagnostic(constructorDecl), definingClass.getName());
		}
	}
	
	private String formatForDiagnostic(IMethod method) {
		IClass definingClass = method.getOuterClass();
		StringBuilder buffer = new StringBuilder();
		List<ITypeInfo> paramTypes = method.getParameterTypes();
		
		buffer.append(definingClass.getName().getPart());
		buffer.append('(');
		
		for (int i = 0, size = paramTypes.size(); i < size; i++) {
			ITypeInfo paramType = paramTypes.get(i);
			
			if (i != 0)
				buffer.append(", ");
			
			buffer.append(paramType.getSimpleName());
		}
		
		buffer.append(')');
		
		return buffer.toString();
	}

	private final void checkClassDeprecation(IClass clazz, IClassDeclaration node) {
		clazz = JavaScope.resolveToPhase(clazz, 2);
	
		if (clazz == null)
			return;
		
		// Check superclass
		IClass superclass = clazz.getSuperclass();
		
		superclass = JavaScope.resolveToPhase(superclass, 2);
		
		if (superclass != null && superclass.isDeprecated()) {
			_locator.addDiagnostic(node.getSuperClassType(),
					"java.warn.deprecation-class.decl.deprecated-superclass",
					Diagnostic.Severity.WARNING, clazz.getName(), superclass.getName());
		}
		
		// Check superinterfaces
		List interfaces = clazz.getInterfaces();
		
		for (int i = 0; i < interfaces.size(); i++) {
			IClass superinterface = (IClass)interfaces.get(i);
			
			superinterface = JavaScope.resolveToPhase(superinterface, 2);
		
			if (superinterface != null && superinterface.isDeprecated()) {
				_locator.addDiagnostic(node,
						"java.warn.deprecation-class.decl.deprecated-superinterface", 
						Diagnostic.Severity.WARNING, clazz.getName(), superinterface.getName());
			}
		}
	}
	
	private void checkTypeRefDeprecation(ITypeInfo type, IAstNode node) {	
		if (isTypeDeprecated(type)) {
			_locator.addDiagnostic(node,
					"java.warn.deprecation-class.use.deprecated",
					Diagnostic.Severity.WARNING, type.getDisplayName());
		}
	}
	
	private void checkTypeRefDeprecation(ITypeInfo type, IToken token) {	
		if (isTypeDeprecated(type)) {
			_locator.addDiagnostic(token,
					"java.warn.deprecation-class.use.deprecated",
					Diagnostic.Severity.WARNING, type.getDisplayName());
		}
	}
	
	private boolean isTypeDeprecated(ITypeInfo type) {
		if (type == null)
			return false;
		
		IClass clazz = resolveToPhase(type, 2);
		
		if (clazz == null || clazz.getDeclaringFile() == _file)
			return false;
		
		return clazz.isDeprecated();
	}
	
	private final void checkClassLiteralDeprecation(IClassLiteral expr) {
		IClass classDecl = (IClass)_locator.getDeclaredEntity(expr.getClassType());
		classDecl = JavaScope.resolveToPhase(classDecl, 2);
		
		if (classDecl == null || classDecl.getDeclaringFile() == _file)
			return;
		
		if (classDecl.isDeprecated()) {
			_locator.addDiagnostic(expr,
					"java.warn.deprecation-class.use.deprecated",
					Diagnostic.Severity.WARNING, classDecl.getDisplayName());
		}
	}
	
	private void checkClassInstanceDeprecation(IClassInstanceCreationExpression expr, IClass instanceType) {
		if (instanceType == null || instanceType.getDeclaringFile() == _file)
			return;
		
		instanceType = JavaScope.resolveToPhase(instanceType, 2);
		
		if (instanceType == null)
			return;
		
		if (instanceType.isDeprecated()) {
			IName nameNode = expr.getNameNode();
			
			_locator.addDiagnostic(nameNode.getLastToken(),
					"java.warn.deprecation-class.use.deprecated",
					Diagnostic.Severity.WARNING, instanceType.getDisplayName());
		}
	}
	
	private void checkAnnotationDeprecation(IAnnotation annotation, IAnnotationInstance ai) {
		// Warn when the type of the annotation is deprecated
		IClass annoType = annotation.getAnnotationType();
		
		if (annoType == null || !annoType.isDeprecated())
			return;
		
		_locator.addDiagnostic(ai.getType(), "java.warn.deprecation-class.use.deprecated",
				Diagnostic.Severity.WARNING, annoType.getDisplayName());
	}

	/**
	 * Add all the default values for a given annotation and its
	 * members.
	 */
	static void addAnnotationDefaults(AnnotationImpl annotation) {
		IClass annType = annotation.getAnnotationType();
		annType = resolveToPhase(annType, 5);
		int insertIndex = annotation.numMembers();
		
		// May do the following:
		// 1. Add missing values with defaults
		annType.getMethods();
		for(IMethod m : annType.getMethods()) {
			if (m.getOuterClass().equals(annType) && m.hasDefaultValue() && annotation.getAnnotationMember(m.getID()) == null) {
				AnnotationValueImpl value = new AnnotationValueImpl(m.getID(), m.getDefaultValue(), true, m.getReturnType());
				annotation.setAnnotationMember(value, insertIndex);
				insertIndex++;
				value.setAnnotation(annotation);
			}
		}
		// 2. Perform same operation on all subannotations
		for(IAnnotationValue member : annotation.getAnnotationMembers()) {
			IClass memberType = (IClass)member.getType();
			if (memberType.isAnnotation())
				addAnnotationDefaults((AnnotationImpl)member.getValue());
		}
	}
	
	AnnotationImpl resolveAnnotation(AnnotationInstance ann, IClass annType, IDeclaredEntity entity) {
		// An error type gives null with no new diagnostic. The type is null too when no class has
		// been loaded yet (a package-info.java whose only annotation is unknown), since
		// IClass.Types.ERROR is set only when Clazz loads.
		if (annType == null || annType.isErrorType())
			return null;
		if (!annType.isAnnotation()) {
			_locator.addDiagnostic(ann, "java.annotations.not-annotation-type");
			return null;
		}
		List memberDecls = ann.getMemberValuePairs();
		Map members = new LinkedHashMap();
		boolean hasErrors = false;
		// Make sure everything is well-formed
		for(int j = 0; j < memberDecls.size(); j++) {
			AnnotationMemberValuePair pair = (AnnotationMemberValuePair)memberDecls.get(j);
			String name = pair.getName() == null ? null : pair.getName().getID();
			Method method;
			if (name == null)
				// an unnamed member is the "value" member
				method = (Method)annType.getMethod("value");
			else
				method = (Method)annType.getMethod(name);
			
			_locator.setDeclaredEntity(pair, method);
		
			// Members must be declared by the annotation type itself.
			if (method == null || !method.getOuterClass().equals(annType)) {
				if (name == null)
					_locator.addDiagnostic(pair, "java.annotations.no-such-member", annType.getDisplayName(), "value");
				else
					_locator.addDiagnostic(pair.getName(), "java.annotations.no-such-member", annType.getDisplayName(), name);
				continue;
			}
			if (name != null && members.containsKey(name)) {
				_locator.addDiagnostic(pair.getName(), "java.annotations.duplicate-member", name);
				continue;
			}
			
			IAnnotationMemberValue valueDecl = pair.getMemberValue();
			Object value = checkAnnotationMemberValue(method.getReturnType(), valueDecl, entity);
			if (value != null) {
				AnnotationValueImpl mvPair = new AnnotationValueImpl(method.getID(), value, false, method.getReturnType());
				members.put(mvPair.getName(), mvPair);
				_locator.setAstNode(pair, mvPair);
			}
			else
				hasErrors = true;
		}
		if (hasErrors)
			return null;
		
		// Make sure everything needed is here
		int defaults = 0;
		List methods = annType.getMethods();
		for(int j = 0; j < methods.size(); j++) {
			Method m = (Method)methods.get(j);
			if (m.getOuterClass().equals(annType) && !members.containsKey(m.getID())) {
				if(!m.hasDefaultValue()) {
					_locator.addDiagnostic(ann, "java.annotations.value.missing", m.getID());
					return null;
				}
				defaults++;
			}
		}
		
		AnnotationValueImpl[] values = new AnnotationValueImpl[members.size() + defaults];
		Collection c = members.values();
		c.toArray(values);
		
		// Construct and return the annotation object
		AnnotationImpl annotation = new AnnotationImpl(annType, entity, values);
		for(int i = 0; i < values.length && values[i] != null; i++)
			values[i].setAnnotation(annotation);
		
		_locator.setAnnotation(ann, annotation);
		_locator.setAstNode(ann, annotation);
		return annotation;
	}
}
