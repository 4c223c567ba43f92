/*
 * Resolves Java names (packages, types, variables and methods) through a chain of nested scopes: a
 * top-level scope holding the file, locator and CPL; a unit scope for imports and the unit's
 * package; user type scopes for class members and type parameters; and block scopes for locals,
 * local types, catch clauses and definite-assignment state. Unqualified lookups walk outward
 * through _outer until some scope answers. Dotted names are split by getParts into an array and
 * resolved left to right by _resolve, which derives each qualifier's context from the part after
 * it and records what every part resolved to on the locator. Along the way it reports diagnostics,
 * adds dependencies, resolves types to the phase each step needs, and builds parameterized, raw
 * and array types. Error recovery re-runs resolution from a later start index, and names
 * containing '$' are split and resolved again.
 */
package javelin.java;

import com.bea.compiler.AstNode;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILocator;
import com.bea.compiler.IScope;
import com.bea.compiler.client.CodeHelper;
import com.bea.languages.java.ast.IArrayType;
import com.bea.languages.java.ast.IClassOrInterfaceType;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IInitializerBlock;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.IType;
import com.bea.languages.java.ast.IWildcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javelin.Application;
import javelin.BaseLanguageFile;
import javelin.CPL;
import javelin.SourceFile;
import javelin.java.ast.CompilationUnit;
import javelin.java.ast.ImportDeclaration;
import javelin.java.ast.NameNode;
import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.DeclaredEntity;
import javelin.java.typesystem.Field;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeSet;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.IWildcardType;
import javelin.java.typesystem.Method;
import javelin.java.typesystem.Name;
import javelin.java.typesystem.ParamType;
import javelin.java.typesystem.UnresolvedClass;
import javelin.java.typesystem.WildcardType;

import workshop.util.ParamArrayMap;

/**
 * Base of every scope. Each instance links to its enclosing scope through _outer, and most
 * unqualified lookups fall back to that scope when they find nothing locally. The shared resolve
 * machinery runs against whichever scope the caller starts from, so the same name can resolve
 * differently from a block than from the unit.
 */
public abstract class JavaScope implements IScope {

    /**
     * Staticness values that occupy the low two bits of an options word, selected by
     * STATICNESS_MASK with a shift of 0. When a lookup moves outward past a non-static class,
     * UserTypeScope.advance keeps STATIC_NONE as it is and turns STATIC_OUTER or STATIC_ALL into
     * STATIC_ALL.
     */
    public static final int STATIC_NONE = 1;
    public static final int STATIC_OUTER = 2;
    public static final int STATIC_ALL = 3;
    public static final int STATICNESS_MASK = 3;
    public static final int STATICNESS_SHIFT = 0;
    /**
     * Single-bit flags that are ORed with a staticness value into one options int. Under
     * CANONICAL, a member type is accepted only when the type it was looked up in is its direct
     * outer type. CANONICAL_EXCEPT_LAST applies that rule to every part except the final one.
     * Example: STATIC_OUTER | ADD_ERRORS is 18, for which getBit(18, ADD_ERRORS) is true and
     * getMultiBitValue(18, STATICNESS_MASK, STATICNESS_SHIFT) is 2.
     */
    public static final int CANONICAL = 4;
    public static final int CANONICAL_EXCEPT_LAST = 8;
    /**
     * ADD_ERRORS lets _resolve report diagnostics and some dependencies. ERROR_RECOVERY marks name
     * info that was set by a recovery pass. DONT_CHECK_BOUNDS skips the type-argument bound check
     * in createParametricType. QUALIFIED_NAME makes resolveType and resolveTypeDeclaration start
     * at the outermost scope.
     */
    public static final int ADD_ERRORS = 16;
    public static final int ERROR_RECOVERY = 32;
    public static final int DONT_CHECK_BOUNDS = 64;
    public static final int QUALIFIED_NAME = 128;
    /**
     * The index of the first name part to resolve, stored shifted left by START_INDEX_SHIFT.
     * resolveError packs start index 2 as 2 << 8 = 512, and _resolve reads it back with
     * getMultiBitValue. When the field is absent from the options, the start index is 0.
     */
    public static final int START_INDEX_MASK = 16776960;
    public static final int START_INDEX_SHIFT = 8;

    /**
     * getBit tests whether any bit of mask is set. getMultiBitValue extracts a packed field: for
     * options 547 (512 | 32 | 3), masking with START_INDEX_MASK leaves 512, and shifting right by
     * 8 gives 2.
     */
    public static boolean getBit(int options, int mask) { return (options & mask) != 0; }
    public static int getMultiBitValue(int options, int mask, int shift) { return (options & mask) >> shift; }

    /**
     * Turns a boolean into either the flag or 0 so that it can be ORed into an options word, as
     * resolveExpression does with ADD_ERRORS.
     */
    public static int setFlag(int flag, boolean value) { return (value ? flag : 0); }

    /**
     * The enclosing scope is null only for TopLevelScope. The defining node is the AST node that
     * opened this scope; it is null for a UnitScope and for a TopLevelScope built without a
     * compilation unit. BlockScope switches on its node type when exceptions propagate.
     */
    final JavaScope _outer;
    final IAstNode _definingNode;

    // Name contexts used during resolution.
    static final int NAME_PACKAGE = 1;
    static final int NAME_TYPE = 2;
    /**
     * NAME_TYPE_DECL resolves like NAME_TYPE, with two differences: _resolve never turns it into a
     * parameterized or raw type, and its qualifiers take NAME_PACKAGE_OR_TYPEDECL instead of
     * NAME_PACKAGE_OR_TYPE.
     */
    static final int NAME_TYPE_DECL = 7;
    static final int NAME_EXPRESSION = 3;
    static final int NAME_METHOD = 4;
    static final int NAME_PACKAGE_OR_TYPE = 5;
    static final int NAME_AMBIGUOUS = 6;
    /**
     * The context for a qualifier of a NAME_TYPE_DECL name. Once the part resolves it becomes
     * NAME_TYPE_DECL if found as a first part or inside a package, NAME_PACKAGE if it is a
     * package, and NAME_TYPE if found as a member of a type.
     */
    static final int NAME_PACKAGE_OR_TYPEDECL = 8;

    /**
     * Returns the innermost scope that declares a variable or field named id, or null when the
     * chain ends. Block scopes check their locals and user type scopes check their class's fields.
     */
    abstract JavaScope getScopeOfVariable(String id);

    public abstract ITypeInfo getUserType();

    /**
     * Walks outward to the UserTypeScope whose type equals the given type. The unit and top-level
     * scopes end the search with null.
     */
    abstract UserTypeScope getScopeOfUserType(ITypeInfo type);

    /**
     * Decide whether a non-static field, method or class type variable can be reached from a
     * context with the given staticness. Only UserTypeScope gives a real answer: block scopes pass
     * the question on, and the unit and top-level versions assert that they are never reached.
     */
    public abstract boolean isNonStaticAccessible(IField field, int staticness);
    public abstract boolean isNonStaticAccessible(IMethod method, int staticness);
    public abstract boolean isNonStaticAccessible(ITypeVariable type, int staticness);

    /**
     * Unqualified lookups that _resolve uses for the first part of a name. Each returns null when
     * nothing is found. The method lookup returns the classes that offer a matching method, not
     * the methods themselves.
     */
    abstract ITypeInfo resolveUnqualifiedTypeName(IAstNode node, String id);
    abstract Variable resolveUnqualifiedVariableName(NameNode id, boolean onlyStatic);
    abstract List<IClass> resolveUnqualifiedMethodName(String name, int staticness);
    /**
     * The point from which accessibility is judged: a class, a package, or null. A null location
     * makes both accessible overloads allow everything.
     */
    abstract Object getLocation();

    protected JavaScope(JavaScope outer, IAstNode definingNode) {
        _outer = outer;
        _definingNode = definingNode;
    }

    /**
     * These getters delegate to the outer scope until they reach TopLevelScope, which holds the
     * file, locator and CPL. getApplication always goes through getCPL.
     */
    IJavelinFile getJavelinFile() { return _outer.getJavelinFile(); }
    IJavaLocator getLocator() { return _outer.getLocator(); }
    CPL getCPL() { return _outer.getCPL(); }
    Application getApplication() { return getCPL().getApplication(); }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Scope resolution.
    //
    ///////////////////////////////////////////////////////////////////////////

    IPackage resolveUnqualifiedPackage(NameNode n) {
        // Unqualified package names are always looked up under the application's root package,
        // whatever scope the lookup starts from.
        IPackage root = getApplication().getRootPackage();
        return findSubPackage(root, n.getID());
    }

    /**
     * Default implementation defers to the outer scope.
     *
     * @param exception the exception thrown
     * @return whether an enclosing scope handles the exception
     */
    boolean processThrownException(IClass exception) {
        if (_outer != null) {
            return _outer.processThrownException(exception);
        }

        return false;
    }

    /**
     * Only UserTypeScope reports an initializer; every other scope answers null.
     */
    IAstNode getInitializer() { return null; }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Helper classes.
    //
    ///////////////////////////////////////////////////////////////////////////

    public static class Variable implements IScope.IVariable, CodeHelper.Variable {
        public final String _name;
        /**
         * _type is mutable because _resolve replaces it with the same type resolved to phase 5
         * before it reads a field or method through the variable.
         */
        public ITypeInfo _type;
        public final IAstNode _astNode;
        public final IField _field;

        /**
         * A field-backed variable: its name and type come from the field and it has no AST node,
         * so isField is true.
         */
        Variable(IField field) {
            _name = field.getID();
            _type = field.getType();
            _field = field;
            _astNode = null;
        }

        /**
         * A local variable or parameter declared at varDecl. _field stays null, so isField is
         * false and checkExpression skips the field checks for it.
         */
        Variable(String name, ITypeInfo type, IAstNode varDecl) {
            _name = name;
            _type = type;
            _astNode = varDecl;
            _field = null;
        }

        public boolean isField() { return _field != null; }
        public IField getField() { return _field; }

        public String getName() { return _name; }
        public ITypeInfo getType() { return _type; }
        public IAstNode getLocation() { return _astNode; }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Root scope.
    //
    ///////////////////////////////////////////////////////////////////////////

    static class TopLevelScope extends JavaScope {
        /**
         * Root of every scope chain. It owns the CPL, locator and file that the other scopes reach
         * through their getters. _allowTopLevelTypes decides whether plain type names fall back to
         * the root package.
         */
        private final CompilationUnit _unit;
        private final CPL _cpl;
        private final IJavelinFile _source;
        private final IJavaLocator _locator;
        private final boolean _allowTopLevelTypes;

        /**
         * A scope without a compilation unit: unqualified type names are looked up in the root
         * package, and getLocation returns null, so accessibility checks always pass.
         */
        TopLevelScope(CPL cpl, IJavaLocator locator, IJavelinFile source) {
            super(null, null);
            _cpl = cpl;
            _locator = locator;
            _source = source;
            _allowTopLevelTypes = true;
            _unit = null;
        }

        /**
         * A scope for a parsed compilation unit. Unqualified type names here resolve to null,
         * leaving them to the UnitScope above, and the locator must be non-null because
         * diagnostics and name info go through it.
         */
        TopLevelScope(CompilationUnit unit, CPL cpl, JavaSourceFile file, IJavaLocator locator) {
            super(null, unit);

            assert locator != null;

            _unit = unit;
            _cpl = cpl;
            _source = file;
            _locator = locator;
            _allowTopLevelTypes = false;
        }

        public int getScopeType() { return -1; }

        JavaScope getScopeOfVariable(String id) { return null; }

        public ITypeInfo getUserType() { return null; }

        UserTypeScope getScopeOfUserType(ITypeInfo type) { return null; }

        /**
         * Staticness checks must stop at a UserTypeScope, so reaching the root fails when
         * assertions are on and otherwise answers true.
         */
        public boolean isNonStaticAccessible(IField field, int staticness) { assert false; return true; }

        public boolean isNonStaticAccessible(IMethod method, int staticness) { assert false; return true; }

        @Override
        public boolean isNonStaticAccessible(ITypeVariable type, int staticness) {
            assert false;
            return true;
        }

        /**
         * With a unit this returns null, so a name resolved from here through QUALIFIED_NAME can
         * only start with a package. Without a unit, a root-package type named id is returned.
         */
        ITypeInfo resolveUnqualifiedTypeName(IAstNode node, String id) {
            return _allowTopLevelTypes
                    ? findType((javelin.java.typesystem.Package)getApplication().getRootPackage(), id) : null;
        }

        Variable resolveUnqualifiedVariableName(NameNode id, boolean onlyStatic) { return null; }

        List<IClass> resolveUnqualifiedMethodName(String name, int staticness) { return null; }

        /**
         * Returns null without a unit, the root package for a unit with no package declaration,
         * and otherwise the application's package for the declared name.
         */
        Object getLocation() {
            if (_unit == null) return null;
            if (_unit.getPackage() == null) return getApplication().getRootPackage();
            NameNode pkgname = _unit.getPackage();
            return getApplication().getPackage(toTSName(pkgname));
        }

        CPL getCPL() { return _cpl; }
        public boolean isInsideCtrInvoc() { return false; }
        public void setInsideCtrInvoc(boolean insideCtrInvoc) { }
        IJavelinFile getJavelinFile() { return _source; }

        IJavaLocator getLocator() { return _locator; }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Unit scope.
    //
    ///////////////////////////////////////////////////////////////////////////

    static class UnitScope extends JavaScope {
        /**
         * Imports are keyed by qualified name through NAME_COMPARATOR, so two NameNode chains that
         * spell the same name share one entry. For single static imports, a later import with an
         * equal name replaces the earlier one.
         */
        private final Map<NameNode, ImportDeclaration> _onDemandTypeImports;
        private final Map<NameNode, ImportDeclaration> _onDemandStaticImports;
        private final Map<NameNode, ImportDeclaration> _singleStaticImports;
        /**
         * Caches each unqualified type lookup by simple name and stores NOT_FOUND for misses.
         * Nothing clears it, so the first answer for a name holds for the life of this scope.
         */
        private final Map _types;
        private final ITypeInfo[] _topLevelTypes;
        /**
         * _pkg is filled lazily by getPackage. _updatedPkgDeps makes updatePkgDeps run once, on
         * the first uncached type lookup.
         */
        private IPackage _pkg;
        private boolean _updatedPkgDeps;

        /**
         * Sorts the unit's imports into three maps: on-demand imports (static ones too), on-demand
         * static imports, and single static imports. Single non-static type imports stay in the
         * unit's own list, which findType scans directly. The implicit java.lang on-demand import
         * is put first, so an explicit on-demand import of the same name finds it already in the
         * map.
         */
        UnitScope(ITypeInfo[] topLevelTypes, TopLevelScope outer) {
            super(outer, null);

            _topLevelTypes = topLevelTypes;
            _onDemandTypeImports = new ParamArrayMap<>(NAME_COMPARATOR);
            _onDemandStaticImports = new ParamArrayMap<>(NAME_COMPARATOR);
            _singleStaticImports = new ParamArrayMap<>(NAME_COMPARATOR);
            _types = new HashMap();

            ImportDeclaration lang = createLangImport();
            _onDemandTypeImports.put(lang.getName(), lang);

            // Reads the imports from the outer scope's unit, so the outer scope must be a
            // TopLevelScope built with a compilation unit. Imports whose name is null are skipped.
            List imports = outer._unit.getImports();
            for (int i = 0; i < imports.size(); i++) {
                ImportDeclaration decl = (ImportDeclaration)imports.get(i);
                NameNode name = decl.getName();
                if (name != null && decl.isMultiple()) {
                    // the type map keeps a non-static on-demand import rather than a static one of
                    // the same name; findType searches that static one too
                    ImportDeclaration prev = _onDemandTypeImports.get(decl.getName());
                    if (prev != null) {
                        if (prev.isStatic() && !decl.isStatic()) _onDemandTypeImports.put(name, decl);
                    }
                    else _onDemandTypeImports.put(name, decl);
                    if (decl.isStatic()) _onDemandStaticImports.put(name, decl);
                }
                else if (name != null && !decl.isMultiple() && decl.isStatic()) {
                    _singleStaticImports.put(name, decl);
                }
            }
        }

        /**
         * Builds the chain lang -> java, which getParts turns into the parts java, lang.
         */
        private ImportDeclaration createLangImport() {
            return new ImportDeclaration(createName("lang", createName("java", null)),
                    true, false);
        }

        private NameNode createName(String id, NameNode next) {
            NameNode name = new NameNode(id, next);
            return name;
        }

        JavaScope getScopeOfVariable(String id) { return null; }

        public ITypeInfo getUserType() { return null; }

        UserTypeScope getScopeOfUserType(ITypeInfo type) { return null; }

        public boolean isNonStaticAccessible(IField field, int staticness) { assert false; return true; }

        public boolean isNonStaticAccessible(IMethod method, int staticness) { assert false; return true; }

        @Override
        public boolean isNonStaticAccessible(ITypeVariable type, int staticness) {
            assert false;
            return true;
        }

        /**
         * Marks a cached miss. It is needed because HashMap.get also answers null for a name that
         * was never looked up.
         */
        private static Object NOT_FOUND = new Object();

        /**
         * Example: if a lookup of "Foo" failed once, a second lookup finds NOT_FOUND and returns
         * null without searching again or repeating any ambiguity diagnostic.
         */
        public ITypeInfo resolveUnqualifiedTypeName(IAstNode node, String id) {
            Object type = _types.get(id);
            if (type != null) {
                return type == NOT_FOUND ? null : (ITypeInfo)type;
            }

            ITypeInfo t = findType(node, id);
            _types.put(id, t == null ? NOT_FOUND : t);
            return t;
        }

        private ITypeInfo findType(IAstNode node, String name) {
            // Before the first uncached lookup, registers dependencies on this unit's package and
            // on each on-demand import that resolves to a package.
            if (!_updatedPkgDeps) updatePkgDeps();

            // first check declared top level types
            for (ITypeInfo type : _topLevelTypes) {
                // Lookup order: declared top-level types, then single-type imports, then
                // same-package types, then on-demand imports. The first step that finds a type
                // ends the search.
                if (type.getName().getPart().equals(name)) return type;
            }

            // check for explicit type import
            TopLevelScope tls = (TopLevelScope)_outer;
            List imports = tls._unit.getImports();
            for (int i = 0; i < imports.size(); i++) {
                ImportDeclaration decl = (ImportDeclaration)imports.get(i);
                NameNode impName = decl.getName();
                // Only single imports whose last part equals the name are tried. A static import
                // resolves with CANONICAL_EXCEPT_LAST, so its last part may be a member type that
                // is inherited rather than declared by its qualifier. The type is accepted only
                // when it is static or the import is not static.
                if (!decl.isMultiple() && impName != null && impName.getID().equals(name)) {
                    int canonType = decl.isStatic() ? CANONICAL_EXCEPT_LAST : CANONICAL;
                    IClass type = (IClass)_outer.resolve(getParts(impName),
                                                        NAME_TYPE_DECL,
                                                        STATIC_NONE | canonType);
                    if (type != null && (type.isStatic() || !decl.isStatic())) return type;
                }
            }

            // check against same-package types
            javelin.java.typesystem.Package pkg = getPackage();
            ITypeInfo t = findType(pkg, name);
            if (t != null) return t;

            // check against import on demand, static ones included
            List types = new ArrayList(1);
            // Merges the on-demand and static on-demand maps into one candidate list, skipping
            // static imports already listed. Each candidate name is built as the import's name
            // followed by the simple name.
            List<ImportDeclaration> onDemand = new ArrayList<>(_onDemandTypeImports.values());
            for (ImportDeclaration importDecl : _onDemandStaticImports.values()) {
                if (!onDemand.contains(importDecl)) onDemand.add(importDecl);
            }
            for (ImportDeclaration importDecl : onDemand) {
                NameNode qname = createName(name, importDecl.getName());
                int canonType = importDecl.isStatic() ? CANONICAL_EXCEPT_LAST : CANONICAL;
                IClass type = (IClass)_outer.resolve(getParts(qname),
                                                    NAME_TYPE_DECL,
                                                    canonType);

                // An on-demand candidate must be accessible from this unit's package, and must be
                // static when the import is static. A type reached by two imports counts once.
                if (type != null
                        && type.isAccessibleFrom((IPackage)getLocation())
                        && (type.isStatic() || !importDecl.isStatic())
                        && !types.contains(type))
                    types.add(type);
            }

            // Example: with import a.* and import b.*, both declaring Foo, types holds two
            // classes. The diagnostic names a.* and b.*, and the first class is still returned so
            // resolution can continue.
            if (types.size() == 1) return (ITypeInfo)types.get(0);
            else if (types.size() > 0) {
                getLocator().addDiagnostic(node,
                        "java.import.ambiguous",
                        describeImport((ITypeInfo)types.get(0)),
                        describeImport((ITypeInfo)types.get(1)));
                return (ITypeInfo)types.get(0);
            }
            else return null;
        }

        /**
         * Synchronized lazy lookup of the declared package, using the root package for a unit with
         * no package declaration.
         */
        private synchronized javelin.java.typesystem.Package getPackage() {
            if (_pkg == null) {
                TopLevelScope outer = (TopLevelScope)_outer;
                NameNode name = outer._unit.getPackage();
                if (name == null) _pkg = getApplication().getRootPackage();
                else _pkg = getApplication().getPackage(toTSName(name));
                assert _pkg != null : "Could not find package named: " + name;
            }
            return (javelin.java.typesystem.Package)_pkg;
        }

        /**
         * Diagnostic text for an on-demand import: the type's qualifier, or the declaring class of
         * a field, followed by .*.
         */
        private String describeImport(ITypeInfo type) { return type.getName().getQualifier() + ".*"; }
        private String describeImport(Variable v) {
            return v.getField().getOuterClass().getName() + ".*";
        }

        /**
         * Variables reach a unit scope only through static imports. Single static imports are
         * tried first, and the first one whose field is static and accessible wins outright.
         * Otherwise on-demand static imports are tried, and two distinct fields report
         * java.import.ambiguous. onlyStatic is not consulted, because only static fields are ever
         * returned.
         */
        public Variable resolveUnqualifiedVariableName(NameNode id, boolean onlyStatic) {
            String name = id.getID();

            // check single static imports first
            for (ImportDeclaration decl : _singleStaticImports.values()) {
                NameNode impName = decl.getName();
                if (impName.getID().equals(name)) {
                    Variable var = (Variable)_outer.resolve(getParts(impName),
                                                           NAME_EXPRESSION,
                                                           STATIC_NONE | CANONICAL_EXCEPT_LAST);
                    IField f = (var == null) ? null : var.getField();
                    if (var != null
                            && f.isStatic()
                            && accessible(f, false)) return var;
                }
            }

            // then static imports on demand
            List vars = new ArrayList(1);
            for (ImportDeclaration importDecl : _onDemandStaticImports.values()) {
                NameNode qname = createName(name, importDecl.getName());
                Variable var = (Variable)_outer.resolve(getParts(qname),
                                                       NAME_EXPRESSION,
                                                       STATIC_NONE | CANONICAL_EXCEPT_LAST);
                IField f = (var == null) ? null : var.getField();
                // A field reached by two imports counts once.
                if (var != null
                        && f.isStatic()
                        && accessible(f, false)
                        && !containsField(vars, f)) vars.add(var);
            }

            if (vars.size() == 1) return (Variable)vars.get(0);
            else if (vars.size() > 0) {
                getLocator().addDiagnostic(id,
                        "java.import.ambiguous",
                        describeImport((Variable)vars.get(0)),
                        describeImport((Variable)vars.get(1)));
                return (Variable)vars.get(0);
            }
            return null;
        }

        /**
         * Compares by field, because _resolve creates a new Variable each time, even for the same
         * field.
         */
        private static boolean containsField(List vars, IField f) {
            for (Object v : vars) {
                if (((Variable)v).getField().equals(f)) return true;
            }
            return false;
        }

        Object getLocation() { return _outer.getLocation(); }

        public boolean isInsideCtrInvoc() { return false; }
        public void setInsideCtrInvoc(boolean insideCtrInvoc) { }

        /**
         * Collects each class that a matching static import offers a static method named id from.
         * Single static imports come first, and on-demand ones are tried only when the singles
         * give nothing. An empty result becomes null, so _resolve reports
         * java.resolve.method.not-exists.
         */
        List<IClass> resolveUnqualifiedMethodName(String id, int staticness) {
            List<IClass> methods = new ArrayList<IClass>();

            for (ImportDeclaration decl : _singleStaticImports.values()) {
                NameNode impName = decl.getName();
                if (impName.getID().equals(id)) {
                    List<IClass> l = (List<IClass>)_outer.resolve(getParts(impName),
                                                         NAME_METHOD,
                                                         STATIC_NONE | CANONICAL_EXCEPT_LAST);
                    if (l != null) methods.addAll(checkForStaticMethod(id, l));
                }
            }

            if (methods.size() > 0) return methods;

            for (ImportDeclaration importDecl : _onDemandStaticImports.values()) {
                NameNode qname = createName(id, importDecl.getName());
                List<IClass> l = (List<IClass>)_outer.resolve(getParts(qname),
                                                     NAME_METHOD,
                                                     STATIC_NONE | CANONICAL_EXCEPT_LAST);
                if (l != null) methods.addAll(checkForStaticMethod(id, l));
            }

            if (methods.size() > 0) return methods;

            return null;
        }

        /**
         * Removes, in place, each class in the list that has no static method named id. A class
         * that has both static and instance methods of that name is kept.
         */
        private List<IClass> checkForStaticMethod(String id, List<IClass> l) {
            Iterator<IClass> it = l.iterator();
            while (it.hasNext()) {
                IClass clazz = it.next();
                boolean hasStatic = false;
                Iterator<IMethod> itr = clazz.getMethods(id).iterator();
                while (itr.hasNext()) {
                    IMethod m = itr.next();
                    if (m.isStatic()) {
                        hasStatic = true;
                        break;
                    }
                }
                if (!hasStatic) it.remove();
            }
            return l;
        }

        public int getScopeType() { return 2; }

        /**
         * Runs once per scope, from findType. Only on-demand entries that resolve to a package add
         * a dependency; entries that name a type do not.
         */
        private void updatePkgDeps() {
            IPackage myPkg = getPackage();
            getLocator().addDependency(myPkg);

            for (ImportDeclaration importDecl : _onDemandTypeImports.values()) {
                NameNode name = importDecl.getName();
                Object o = _outer.resolve(getParts(name),
                                         NAME_PACKAGE,
                                         CANONICAL);
                if (o != null && o instanceof IPackage) getLocator().addDependency((IPackage)o);
            }
            _updatedPkgDeps = true;
        }

        // Compares qualified names part by part.
        private static final ParamArrayMap.Comparator<NameNode> NAME_COMPARATOR = new ParamArrayMap.Comparator<NameNode>() {
            // Walks both chains together, and two names are equal only when every part matches and
            // both chains end at the same time. Example: java.lang against java.lang.reflect ends
            // with one side null, so the names are unequal.
            public boolean equals(NameNode a, NameNode b) {
                for (; a != null && b != null; a = a.getNext(), b = b.getNext()) {
                    if (!a.getID().equals(b.getID())) return false;
                }
                return a == b;
            }

            // XORs the part hashes, which agrees with equals but ignores order: java.lang and
            // lang.java hash alike yet compare unequal, and a name that repeats one part, such as
            // a.a, hashes to 0.
            public int hashCode(NameNode n) {
                int hashCode = 0;
                for (; n != null; n = n.getNext()) {
                    hashCode ^= n.getID().hashCode();
                }
                return hashCode;
            }
        };
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // User type scope.
    //
    ///////////////////////////////////////////////////////////////////////////

    static class UserTypeScope extends JavaScope {
        /**
         * _type is replaced through setUserType and read under the same lock. _currentInitializer
         * is the field declaration or initializer block being checked, and it is consulted when
         * exceptions are thrown. _insideCtrInvoc is a plain flag.
         */
        private IClass _type;
        private IAstNode _currentInitializer;
        private boolean _insideCtrInvoc;

        UserTypeScope(JavaScope outer, IClass type, IAstNode classDecl) {
            super(outer, classDecl);
            _type = type;
        }

        public int getScopeType() { return 1; }

        JavaScope getScopeOfVariable(String id) {
            if (getUserClass().getField(id) != null) return this;
            return _outer.getScopeOfVariable(id);
        }

        public synchronized ITypeInfo getUserType() { return _type; }

        synchronized IClass getUserClass() { return _type; }

        synchronized void setUserType(IClass type) { _type = type; }

        UserTypeScope getScopeOfUserType(ITypeInfo type) {
            if (type.equals(getUserType())) return this;
            return _outer.getScopeOfUserType(type);
        }

        ITypeInfo resolveUnqualifiedTypeName(IAstNode node, String id) {
            // Check member types declared in this class first, once they have been resolved, then
            // type parameters, then inherited member types
            IClass clazz = getUserClass();
            IClass member = clazz.getResolutionState() >= 3 ? clazz.getType(id) : null;
            // Member types are read only once the class reaches state 3. A member declared
            // directly in this class beats a type parameter of the same name, while an inherited
            // member type loses to it.
            if (member != null && clazz.equals(member.getOuterClass())) return member;

            ITypeInfo param = clazz.getTypeParameter(id);
            if (param != null) return param;
            if (member != null) return member;

            return _outer.resolveUnqualifiedTypeName(node, id);
        }

        /**
         * Fields are visible only once the class reaches state 5; before that the lookup goes
         * straight outward. On the way out, the incoming onlyStatic is replaced by this class's
         * own isStatic(), so a static class sees only static fields of the scopes around it.
         */
        public Variable resolveUnqualifiedVariableName(NameNode id, boolean onlyStatic) {
            if (getUserClass().getResolutionState() >= 5) {
                IField field = getUserClass().getField(id.getID());
                if (field != null) {
                    if (onlyStatic && !field.isStatic()) return null;
                    return new Variable(field);
                }
            }

            return _outer.resolveUnqualifiedVariableName(id, getUserClass().isStatic());
        }

        /**
         * Accessibility is judged from this class once its resolution state reaches 2, and before
         * that from the enclosing location.
         */
        Object getLocation() {
            ITypeInfo t = getUserType();
            if (t.getResolutionState() >= 2) return t;
            return _outer.getLocation();
        }

        /**
         * Example: a non-static field of this class is reachable with STATIC_ALL but not with
         * STATIC_NONE. For a field of an enclosing class, staticness is advanced before moving
         * out, so STATIC_OUTER becomes STATIC_ALL and succeeds there, unless a static class lies
         * in between, which answers false. The field is matched as the same field, not just the
         * same name.
         */
        public boolean isNonStaticAccessible(IField field, int staticness) {
            IClass type = getUserClass();
            if (type.getResolutionState() >= 5 && field.equals(type.getField(field.getID())))
                return staticness == STATIC_ALL;
            if (type.isStatic()) return false;
            return _outer.isNonStaticAccessible(field, advance(staticness));
        }

        /**
         * Unlike the field check, any method of that name in this class settles the answer,
         * whichever overload is meant.
         */
        public boolean isNonStaticAccessible(IMethod method, int staticness) {
            IClass type = getUserClass();
            if (type.getResolutionState() >= 5 && type.getMethod(method.getID()) != null)
                return staticness == STATIC_ALL;
            if (type.isStatic()) return false;
            return _outer.isNonStaticAccessible(method, advance(staticness));
        }

        @Override
        public boolean isNonStaticAccessible(ITypeVariable t, int staticness) {
            // Type parameters are matched by name. A static class stops the outward walk with
            // false, because its instances have no enclosing instance whose parameters could
            // apply.
            IClass c = getUserClass();
            if (c.getTypeParameter(t.getID()) != null) return staticness == STATIC_ALL;
            if (c.isStatic()) return false;
            return _outer.isNonStaticAccessible(t, advance(staticness));
        }

        /**
         * STATIC_NONE stays STATIC_NONE, and STATIC_OUTER and STATIC_ALL both become STATIC_ALL.
         * Any other value fails an enabled assertion and otherwise maps to STATIC_NONE.
         */
        private int advance(int staticness) {
            switch (staticness) {
                case STATIC_NONE:
                    return (STATIC_NONE);
                case STATIC_OUTER:   // fall through
                case STATIC_ALL:    return (STATIC_ALL);
                default:
                    assert false : "bad staticness " + staticness;
            }
            return (STATIC_NONE);
        }

        /**
         * Once the class reaches state 5, any method of that name makes this class the only
         * candidate, which hides same-named methods of enclosing classes and static imports. A
         * static class forces STATIC_NONE on the outer search.
         */
        List<IClass> resolveUnqualifiedMethodName(String id, int staticness) {
            IClass type = getUserClass();

            if (type.getResolutionState() >= 5) {
                IMethod method = type.getMethod(id);
                if (method != null) return singletonList(type);
            }
            return _outer.resolveUnqualifiedMethodName(id, type.isStatic() ? STATIC_NONE : advance(staticness));
        }

        IAstNode getInitializer() {
            return _currentInitializer;
        }

        public boolean isInsideCtrInvoc() {
            return _insideCtrInvoc;
        }

        public void setInsideCtrInvoc(boolean insideCtrInvoc) {
            _insideCtrInvoc = insideCtrInvoc;
        }

        /**
         * Accepts only null or nodes of type 13 or 10, the two kinds that processThrownException
         * casts to an initializer block or a field declaration.
         */
        public void setInitializer(IAstNode node) {
            assert node == null ||
                node.getNodeType() == 13
                    || node.getNodeType() == 10;

            _currentInitializer = node;
        }

        /**
         * Exceptions thrown here are passed outward only from a non-static initializer of an
         * anonymous class. Named classes, static initializers, and code outside any initializer
         * answer false.
         */
        boolean processThrownException(IClass exception) {
            if (_currentInitializer == null) return false;

            if (!getUserType().isAnonymous()) return false;

            boolean isStatic;
            if (_currentInitializer.getNodeType() == 13) {
                IInitializerBlock ib = (IInitializerBlock)_currentInitializer;
                isStatic = ib.isStatic();
            }
            else {
                IFieldDeclaration fd = (IFieldDeclaration)_currentInitializer;
                isStatic = fd.getModifiers() != null && fd.getModifiers().isStatic();
            }

            if (isStatic) return false;

            return super.processThrownException(exception);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Block scope.
    //
    ///////////////////////////////////////////////////////////////////////////

    static class BlockScope extends JavaScope {
        /**
         * Local classes and variables declared directly in this block. A name missing here is
         * looked up in the enclosing scope.
         */
        private final Map<String, ITypeInfo> _types = new HashMap<String, ITypeInfo>();
        private final Map _vars = new HashMap();
        /**
         * One entry per catch clause, at the same index in both arrays; both are null for a
         * labelled scope.
         */
        private final IClass[] _classesCaught;
        private final boolean[] _catchReachable;
        private final String _label;
        /**
         * _davBreak and _davContinue are fixed at construction. _dav is a single slot that all the
         * try-related setters overwrite.
         */
        private final StatementInfo.DefAssign _davBreak;
        private final StatementInfo.DefAssign _davContinue;
        private StatementInfo.DefAssign _dav;
        private boolean _breakHit;
        private boolean _continueHit;
        private boolean _insideCtrInvoc;

        /**
         * Constructs a block scope with no catch types.
         */
        BlockScope(JavaScope outer, IAstNode node) {
            this(outer, node, Collections.EMPTY_LIST);
        }

        /**
         * Constructs a block scope with the given list of catchable exceptions.
         */
        BlockScope(JavaScope outer, IAstNode node, List classesCaught) {
            super(outer, node);
            // The list's elements must be Clazz instances, or toArray fails with
            // ArrayStoreException. An empty list gives empty arrays, not null.
            _classesCaught = (Clazz[])classesCaught.toArray(new Clazz[classesCaught.size()]);
            _catchReachable = new boolean[classesCaught.size()];
            _label = null;
            _davBreak = null;
            _davContinue = null;

            // Catches of RuntimeException or Error subclasses, Throwable and Exception start out
            // reachable. Other catches become reachable only when processThrownException sees an
            // exception castable to them.
            for (int i = 0; i < _classesCaught.length; i++)
                _catchReachable[i] = _classesCaught[i].isSubclassOf(Name.RUNTIME_EXCEPTION)
                    || _classesCaught[i].isSubclassOf(Name.ERROR)
                    || _classesCaught[i].getName().equals(Name.THROWABLE)
                    || _classesCaught[i].getName().equals(Name.EXCEPTION);
        }

        /**
         * Constructs a block scope with the given label and containing DefAssign objects.
         * @param label an identifier label
         * @param davBreak the DAV for a break out of the block
         * @param davContinue the DAV for a continue of the block
         */
        BlockScope(JavaScope outer, IAstNode node, String label,
                   StatementInfo.DefAssign davBreak, StatementInfo.DefAssign davContinue) {
            // Has no catch list; either DefAssign may be null, and isBreakable and isContinuable
            // report which one was given.
            super(outer, node);
            _classesCaught = null;
            _catchReachable = null;
            _label = label;
            _davBreak = davBreak;
            _davContinue = davContinue;
        }

        public int getScopeType() { return 0; }

        JavaScope getScopeOfVariable(String id) {
            if (_vars.get(id) != null) return this;
            return _outer.getScopeOfVariable(id);
        }

        /**
         * Gathers this block's locals, then those of each enclosing block scope, inner ones first.
         * The walk stops at the first scope that is not a block.
         */
        public List getLocalVariables() {
            List vars = new ArrayList();
            if (!_vars.isEmpty()) vars.addAll(_vars.values());
            if (_outer instanceof BlockScope) vars.addAll(_outer.getLocalVariables());
            return vars;
        }

        public ITypeInfo getUserType() { return _outer.getUserType(); }

        UserTypeScope getScopeOfUserType(ITypeInfo type) { return _outer.getScopeOfUserType(type); }

        public boolean isNonStaticAccessible(IField field, int staticness) { return  _outer.isNonStaticAccessible(field, staticness); }

        public boolean isNonStaticAccessible(IMethod method, int staticness) { return  _outer.isNonStaticAccessible(method, staticness); }

        public boolean isNonStaticAccessible(ITypeVariable type, int staticness) {
            return _outer.isNonStaticAccessible(type, staticness);
        }

        public ITypeInfo resolveUnqualifiedTypeName(IAstNode node, String id) {
            return resolveUnqualifiedTypeName(node, id, false);
        }

        /**
         * Checks only this block and the blocks around it, never class, unit or import types. The
         * node is null because this path produces no diagnostics.
         */
        public boolean isTypeInBlock(String id) { return resolveUnqualifiedTypeName(null, id, true) != null; }

        /**
         * Local types shadow outer ones. With blockOnly set, the walk continues only while the
         * outer scope is also a block.
         */
        private ITypeInfo resolveUnqualifiedTypeName(IAstNode node, String id, boolean blockOnly) {
            ITypeInfo type = _types.get(id);
            if (type != null) return type;
            if (!blockOnly) return _outer.resolveUnqualifiedTypeName(node, id);
            if (_outer instanceof BlockScope) {
                return ((BlockScope)_outer).resolveUnqualifiedTypeName(node, id, blockOnly);
            }
            return null;
        }

        public void addType(String id, ITypeInfo type) {
            _types.put(id, type);
        }

        /**
         * Replaces a type already added by addType; the assertion catches an update for a name
         * this block never declared.
         */
        public void updateType(String id, ITypeInfo type) {
            assert _types.containsKey(id);
            _types.put(id, type);
        }

        /**
         * Locals shadow fields of enclosing classes, and onlyStatic is passed outward unchanged.
         */
        public Variable resolveUnqualifiedVariableName(NameNode id, boolean onlyStatic) {
            Variable var = (Variable)_vars.get(id.getID());
            if (var != null) return var;
            return _outer.resolveUnqualifiedVariableName(id, onlyStatic);
        }

        Object getLocation() { return _outer.getLocation(); }

        public boolean isVariableInBlock(String name) {
            Variable var = (Variable)_vars.get(name);
            if (var != null) return true;
            if (_outer instanceof BlockScope) {
                return ((BlockScope)_outer).isVariableInBlock(name);
            }
            return false;
        }

        /**
         * A second variable with the same name replaces the first in this block.
         */
        public void addVariable(AstNode var, String name, ITypeInfo type) {
            _vars.put(name, new Variable(name, type, var));
        }

        List<IClass> resolveUnqualifiedMethodName(String id, int staticness) {
            return _outer.resolveUnqualifiedMethodName(id, staticness);
        }

        public boolean isInsideCtrInvoc() {
            return _insideCtrInvoc;
        }

        public void setInsideCtrInvoc(boolean insideCtrInvoc) {
            _insideCtrInvoc = insideCtrInvoc;
        }

        /**
         * Example: with catch (IOException e), a thrown FileNotFoundException passes both checks,
         * marks the catch reachable and returns true. A thrown Exception is castable to
         * IOException, so the catch is marked reachable, but it is not assignable, so the search
         * goes on outward.
         */
        boolean processThrownException(IClass exception) {
            if (_classesCaught != null) {
                // always perform a cast-check on each catch'able type first, to mark unused catches
                for (int i = 0; i < _classesCaught.length; i++) {
                    ICPL cpl = exception.getCPL();
                    if (ConversionUtils.isCastingConvertible(exception, _classesCaught[i], cpl).isOk()) {
                        _catchReachable[i] = true;
                    }
                }

                // now check for assignment conversion for final processing
                for (int i = 0; i < _classesCaught.length; i++) {
                    if (ConversionUtils.isAssignmentConvertible(exception,
                        _classesCaught[i], null, getCPL()).isOk()) return true;
                }
            }

            // propagation stops at these defining node types
            switch (_definingNode.getNodeType()) {
                // Blocks defined by node types 11 and 14 stop propagation with false; any other
                // block passes the exception to its enclosing scope.
                case 11:
                case 14:
                    return false;
                default:
                    return _outer.processThrownException(exception);
            }
        }

        /**
         * Returns true if the given exception type is used in a catch statement
         * and therefore is reachable.
         */
        boolean catchUsed(ITypeInfo exType) {
            // Must only be called on a scope built with a catch list. A type that is not one of
            // this block's catch types counts as used.
            for (int i = 0; i < _classesCaught.length; i++) {
                if (exType.equals(_classesCaught[i]))
                    return _catchReachable[i];
            }
            return true;
        }

        /**
         * Returns the definite assignment after a "continue" statement is hit.
         */
        StatementInfo.DefAssign getDavContinue() {
            return _davContinue;
        }

        /**
         * Returns true if this scope has a way of exiting via "continue".
         */
        boolean isContinuable() {
            return _davContinue != null;
        }

        /**
         * Returns the definite assignment after a "break" statement is hit.
         */
        StatementInfo.DefAssign getDavBreak() {
            return _davBreak;
        }

        /**
         * Returns true if this scope has a way of exiting via "break".
         */
        boolean isBreakable() {
            return _davBreak != null;
        }

        /**
         * Returns the definite assignment before the "try" block.
         */
        StatementInfo.DefAssign getDavInit() {
            // getDavInit, getDavCatch and getDavFinally all read the same _dav slot, so each
            // returns whatever the most recent of the three setters stored.
            return _dav;
        }

        /**
         * Sets the DAV before the try block.
         */
        void setDavInit(StatementInfo.DefAssign davInit) {
            _dav = davInit;
        }

        /**
         * Returns the definite assignment before the catch statements.
         */
        StatementInfo.DefAssign getDavCatch() {
            return _dav;
        }

        /**
         * Sets the DAV before the catch statements.
         */
        void setDavCatch(StatementInfo.DefAssign davInit) {
            _dav = davInit;
        }

        /**
         * Returns the definite assignment before finally clause is executed.
         */
        StatementInfo.DefAssign getDavFinally() {
            return _dav;
        }

        /**
         * Sets the DefAssign flag to pass to the "finally" clause, if any.
         *
         * @param davInit - the DAV before the exit of the try statement.
         */
        void setDavFinally(StatementInfo.DefAssign davInit) {
            _dav = davInit;
        }

        boolean breakHit() {
            return _breakHit;
        }

        void setBreakHit(boolean b) {
            _breakHit = b;
        }

        boolean continueHit() {
            return _continueHit;
        }

        void setContinueHit(boolean b) {
            _continueHit = b;
        }

        String getLabel() {
            return _label;
        }
    }

    /**
     * Resolves a dotted package name with diagnostics on. A null name, or one whose first node has
     * a null id, gives null.
     */
    public IPackage resolvePackage(NameNode id) {
        if (id == null || id.getID() == null) return null;
        return (IPackage)resolve(getParts(id), NAME_PACKAGE, ADD_ERRORS);
    }

    /**
     * With QUALIFIED_NAME the lookup climbs to the outermost scope, so imports, member types and
     * type parameters in between are ignored. Otherwise resolution starts from this scope.
     */
    public ITypeInfo resolveTypeDeclaration(NameNode name, int staticness, int options) {
        if (getBit(options, QUALIFIED_NAME)) {
            JavaScope scope = this;
            while (scope._outer != null) scope = scope._outer;
            return (ITypeInfo)scope.resolve(getParts(name), NAME_TYPE_DECL, options | staticness);
        }

        return (ITypeInfo)resolve(getParts(name), NAME_TYPE_DECL, options | staticness);
    }

    public ITypeInfo resolveType(NameNode name, int staticness, int options) {
        NameNode[] parts = getParts(name);

        // fully-qualified names are resolved from the top-level scope
        if (getBit(options, QUALIFIED_NAME)) {
            JavaScope scope = this;
            while (scope._outer != null) scope = scope._outer;
            return (ITypeInfo)scope.resolve(parts, NAME_TYPE, options | staticness);
        }

        // On failure the parts are resolved again as a package name for error recovery. This pass
        // only records name info and never changes the null result.
        ITypeInfo result = (ITypeInfo)resolve(parts, NAME_TYPE, options | staticness);
        if (result == null) {
            resolveError(parts, NAME_PACKAGE);
        }
        return result;
    }

    public Object resolvePackageOrType(NameNode name) {
        return resolve(getParts(name), NAME_PACKAGE_OR_TYPE, ADD_ERRORS);
    }

    public Variable resolveExpression(NameNode name, int staticness, boolean addErrors) {
        NameNode[] parts = getParts(name);
        // staticness arrives as packed options, and addErrors becomes the ADD_ERRORS bit. On
        // failure, ambiguous recovery tries to record partial name info.
        Variable result = (Variable)resolve(parts, NAME_EXPRESSION, staticness | setFlag(ADD_ERRORS, addErrors));
        if (result == null) resolveErrorAmbiguous(parts, staticness);
        return result;
    }

    public List<IClass> resolveMethod(NameNode id, int staticness) {
        NameNode[] parts = getParts(id);
        List<IClass> result = (List<IClass>)resolve(parts, NAME_METHOD, staticness | ADD_ERRORS);
        // On failure, ambiguous recovery runs first. If it finds nothing, each later start index
        // is tried as a method name until one resolves, so for a.b.c.m the passes try b.c.m and
        // then c.m. The returned value is still null.
        if (result == null) {
            if (resolveErrorAmbiguous(parts, STATIC_ALL)) return result;
            for (int i = 1; i < parts.length; i++) {
                Object obj = resolveError(parts, NAME_METHOD, STATIC_ALL, i);
                if (obj != null) return result;
            }
        }
        return result;
    }

    public ITypeInfo resolveType(IType type, int staticness) {
        // Type codes 0 to 8 map to void and the primitive types, 9 is a named class or interface
        // type resolved with diagnostics, and 10 is an array. Any other code throws.
        switch (type.getTypeCode()) {
            case 0: return IClass.Types.VOID;
            case 1: return IClass.Types.BYTE;
            case 2: return IClass.Types.CHAR;
            case 3: return IClass.Types.SHORT;
            case 4: return IClass.Types.INT;
            case 5: return IClass.Types.LONG;
            case 6: return IClass.Types.FLOAT;
            case 7: return IClass.Types.DOUBLE;
            case 8: return IClass.Types.BOOLEAN;
            case 9: {
                IClassOrInterfaceType ctype = (IClassOrInterfaceType)type;
                NameNode[] parts = getParts((NameNode)ctype.getName());
                ITypeInfo t = (ITypeInfo)resolve(parts, NAME_TYPE, ADD_ERRORS | staticness);
                // An unresolved class type gives the error type rather than null, after recovery
                // has tried to record partial name info.
                if (t == null) {
                    resolveErrorAmbiguous(parts, STATIC_ALL);
                    return IClass.Types.ERROR;
                }
                return t;
            }
            case 10: {
                IArrayType aType = (IArrayType)type;
                if (aType.getElementType() == null) return IClass.Types.ERROR;
                ITypeInfo t = resolveType(aType.getElementType(), staticness);
                // Example: int[][] has dimension 2, so INT is wrapped twice, giving an array of
                // int arrays. A missing element type gives the error type.
                for (int i = 0; i < aType.getDimension(); i++) {
                    t = createArrayType(t, getApplication());
                }
                return t;
            }
            default:
                throw new IllegalStateException("Unknown typecode: " + type.getTypeCode());
        }
    }

    /**
     * NameNode chains run from the last simple name back to the first qualifier through getNext,
     * so the array is filled back to front to read in source order. Example: the chain lang ->
     * java gives the parts [java, lang]. A null name gives an empty array.
     */
    static NameNode[] getParts(NameNode name) {
        int i = 0;
        for (NameNode n = name; n != null; n = n.getNext()) {
            i++;
        }

        NameNode[] parts = new NameNode[i--];
        for (NameNode n = name; n != null; n = n.getNext()) {
            parts[i--] = n;
        }
        return parts;
    }

    Object resolveError(NameNode[] parts, int context) {
        return resolveError(parts, context, STATIC_ALL, 0);
    }

    //
    // Error recovery helper routines
    //

    private Object resolveError(NameNode[] parts, int context,
                                int staticness, int startIndex) {
        // Recovery runs only when performErrorRecovery allows it. The parts are resolved again
        // from startIndex with ERROR_RECOVERY set and without ADD_ERRORS; for start index 2 and
        // STATIC_ALL the options are 3 | 512 | 32 = 547. A CyclicDependencyException gives null.
        // Any other runtime exception also gives null, after failing an enabled assertion.
        if (!performErrorRecovery()) {
            return null;
        }

        try {
            return (resolve(parts, context,
                                   staticness | startIndex << START_INDEX_SHIFT | ERROR_RECOVERY));
        }
        catch (CyclicDependencyException e) {
            // We don't care.
            return null;
        }
        catch (RuntimeException e) {
            assert false : e;
            return null;
        }
    }

    /**
     * Finds the first part the locator has no name info for. If the part before it had info, an
     * ambiguous pass from index 0 is tried first; otherwise, or if that pass fails, resolution
     * restarts at the unresolved part. Returns true as soon as one pass yields something, and
     * moves on to later parts only when both passes fail.
     */
    private boolean resolveErrorAmbiguous(NameNode[] parts, int staticness) {
        if (!performErrorRecovery()) {
            return false;
        }

        IJavaLocator locator = getLocator();

        ILocator.INameInfo prev = null;
        for (int i = 0; i < parts.length; i++) {
            ILocator.INameInfo info = locator.getNameInfo(parts[i]);
            if (info == null) {
                Object recoveryObj = null;
                if (prev != null) recoveryObj = resolveError(parts, NAME_AMBIGUOUS, staticness, 0);

                if (recoveryObj == null) {
                    recoveryObj = resolveError(parts, NAME_AMBIGUOUS, staticness, i);
                }

                if (recoveryObj != null) return true;
            }
            prev = info;
        }
        return false;
    }

    /**
     * Recovery needs a BaseLanguageFile that is a source and is loaded, or that was generated,
     * through any number of getCreator steps, from one that is loaded. In command-line mode, or
     * with no file, recovery never runs.
     */
    private boolean performErrorRecovery() {
        IJavelinFile entry = getJavelinFile();
        if (entry == null) {
            return false;
        }

        if (entry instanceof BaseLanguageFile) {
            BaseLanguageFile file = (BaseLanguageFile)entry;
            boolean isCommLine = entry.getCPL().getApplication().getJavelin().isCommandline();
            return (!isCommLine && file.isSource() && isLoaded((SourceFile)file));
        }
        else {
            return false;
        }
    }

    private boolean isLoaded(SourceFile srcFile) {
        if (srcFile.isLoaded()) {
            return true;
        }

        while (srcFile.isGenerated()) {
            srcFile = srcFile.getCreator();
            if (srcFile.isLoaded()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves the given name parts in the given context with the given options.
     */
    Object resolve(NameNode[] parts, int context, int options) {
        // An empty parts array, as getParts gives for a null name, resolves to null. A part
        // containing '$' aborts _resolve; that part is split into an outer name and its last
        // segment, and the whole name is resolved again. If the piece at the old index then names
        // a type from a source file, java.type.inner.illegal-dollar is reported and the result is
        // dropped.
        try {
            return parts.length == 0 ? null : _resolve(parts, context, options);
        }
        catch (DollarSignException e) {
            NameNode newName = split(parts[e.index], '$');
            NameNode[] newParts = getParts(newName);
            Object result = resolve(newParts, context, options);
            NameInfo info = (NameInfo)getLocator().getNameInfo(newParts[e.index]);
            if (info != null && info.getType() == NAME_TYPE) {
                ITypeInfo type = (ITypeInfo)info.get();
                if (type != null && type.getDiskFile().isSource()) {
                    addError(newParts[e.index], "java.type.inner.illegal-dollar");
                    result = null;
                }
            }
            return result;
        }
    }

    /**
     * Example: Outer$Inner with qualifier p becomes Inner -> Outer -> p, and every new node keeps
     * the original tokens. Only the last segment is split off: A$B$C gives C -> A$B, and the
     * remaining '$' triggers another round in resolve.
     */
    private static NameNode split(NameNode name, char ch) {
        int index = name.getID().lastIndexOf(ch);

        // return same node if it does not contain the char
        if (index == -1) return name;

        NameNode next = name.getNext();
        String id = name.getID();

        while (index != -1) {
            next = new NameNode(id.substring(0, index),
                                       next,
                                       name.getFirstToken(),
                                       name.getLastToken());
            id = id.substring(index + 1);
            index = id.indexOf(ch);
        }

        return new NameNode(id,
                                   next,
                                   name.getFirstToken(),
                                   name.getLastToken());
    }

    /**
     * Carries the index of the part that holds '$' from _resolve back to resolve.
     */
    private static class DollarSignException extends Exception {
        int index;

        DollarSignException(int index) {
            this.index = index;
        }
    }

    /**
     * Never returns true: it throws when the part holds '$' and otherwise answers false, so the
     * not-exists diagnostics that test it are reported only for names without '$'.
     */
    private boolean isBadInnerClass(NameNode[] parts, int index) throws DollarSignException {
        if (parts[index].getID().indexOf('$') >= 0) {
            throw new DollarSignException(index);
        }
        return false;
    }

    /**
     * Works in two passes over the parts from the start index. First it derives every qualifier's
     * context backwards from the requested one. Then it resolves the parts left to right,
     * narrowing each undecided context (package-or-type, ambiguous) to what the part turned out to
     * be. Each entity is checked, turned into a parameterized type where needed, and recorded on
     * the locator, and the loop ends at the first part that resolves to null.
     */
    private Object _resolve(NameNode[] parts, int context, int options) throws DollarSignException {
        int startIndex = getMultiBitValue(options, START_INDEX_MASK, START_INDEX_SHIFT);

        // A first part whose id is null gives null without diagnostics.
        if (parts[startIndex].getID() == null) return null;

        int[] types = new int[parts.length - startIndex];

        // Derive the context of each qualifier from the context of the part after it.
        types[types.length - 1] = context;
        for (int i = types.length - 1; i > 0; i--) {
            // If our next portion has type arguments then it must be a type.
            if (parts[startIndex + i - 1].hasTypeArguments()) {
                types[i - 1] = NAME_TYPE;
                continue;
            }

            // Example: java.util.List in NAME_TYPE gets the contexts [PACKAGE_OR_TYPE,
            // PACKAGE_OR_TYPE, TYPE], and a.b.m in NAME_METHOD gets [AMBIGUOUS, AMBIGUOUS,
            // METHOD]. A qualifier with type arguments, as in Map<K,V>.Entry, is fixed to
            // NAME_TYPE.
            switch (types[i]) {
                case NAME_PACKAGE : types[i - 1] = NAME_PACKAGE; break;
                case NAME_TYPE : types[i - 1] = NAME_PACKAGE_OR_TYPE; break;
                case NAME_TYPE_DECL : types[i - 1] = NAME_PACKAGE_OR_TYPEDECL; break;
                case NAME_METHOD :   // fall through
                case NAME_EXPRESSION : types[i - 1] = NAME_AMBIGUOUS; break;
                case NAME_PACKAGE_OR_TYPE : types[i - 1] = NAME_PACKAGE_OR_TYPE; break;
                case NAME_AMBIGUOUS : types[i - 1] = NAME_AMBIGUOUS; break;
                case NAME_PACKAGE_OR_TYPEDECL: types[i - 1] = NAME_PACKAGE_OR_TYPEDECL; break;
                default :
                    assert false;
            }
        }

        boolean addErrors = getBit(options, ADD_ERRORS);
        int staticness = getMultiBitValue(options, STATICNESS_MASK, STATICNESS_SHIFT);
        Object next;
        Object obj;
        // The first part is looked up unqualified through the scope chain. An ambiguous part tries
        // variable, then type, then package, so a local or field shadows a type or package of the
        // same name; a package-or-type part tries type before package.
        switch (types[0]) {
            case NAME_PACKAGE :
                next = resolveUnqualifiedPackage(parts[startIndex]);
                if (next == null && addErrors) {
                    addError(parts[startIndex], "java.resolve.package.not-exists");
                }
                break;
            case NAME_TYPE_DECL :
            case NAME_TYPE :
                next = resolveUnqualifiedTypeName(parts[startIndex], parts[startIndex].getID());
                if (next == null && !isBadInnerClass(parts, startIndex) && addErrors) {
                    addError(parts[startIndex], "java.resolve.type.not-exists");
                }
                break;
            case NAME_EXPRESSION :
                // A field found by simple name has its constant resolved first; a cyclic constant
                // yields a read-only copy, which then replaces the variable.
                Variable var = resolveUnqualifiedVariableName(parts[startIndex], false);
                if (var != null && var.isField()) {
                    IField f = resolveConstant(var.getField(), parts[startIndex]);
                    if (f != null) {
                        var = new Variable(f);
                    }
                }
                next = var;
                if (next == null && addErrors) {
                    addError(parts[startIndex], "java.resolve.variable.not-exists");
                }
                break;
            case NAME_METHOD :
                next = resolveUnqualifiedMethodName(parts[startIndex].getID(), staticness);
                if (next == null && addErrors) {
                    addError(parts[startIndex], "java.resolve.method.not-exists");
                }
                break;
            case NAME_PACKAGE_OR_TYPE :
            case NAME_PACKAGE_OR_TYPEDECL :
                next = resolveUnqualifiedTypeName(parts[startIndex], parts[startIndex].getID());
                if (next != null) {
                    types[0] = (types[0] == NAME_PACKAGE_OR_TYPE) ? NAME_TYPE : NAME_TYPE_DECL;
                    break;
                }
                next = resolveUnqualifiedPackage(parts[startIndex]);
                if (next != null) {
                    types[0] = NAME_PACKAGE;
                    break;
                }
                if (!isBadInnerClass(parts, startIndex) && addErrors) {
                    addError(parts[startIndex], "java.resolve.package-or-type.not-exists");
                }
                break;
            case NAME_AMBIGUOUS :
                var = resolveUnqualifiedVariableName(parts[startIndex], false);
                if (var != null && var.isField()) {
                    IField f = resolveConstant(var.getField(), parts[startIndex]);
                    if (f != null) {
                        var = new Variable(f);
                    }
                }
                next = var;
                if (next != null) {
                    types[0] = NAME_EXPRESSION;
                    break;
                }
                next = resolveUnqualifiedTypeName(parts[startIndex], parts[startIndex].getID());
                if (next != null) {
                    types[0] = NAME_TYPE;
                    break;
                }
                next = resolveUnqualifiedPackage(parts[startIndex]);
                if (next != null) {
                    types[0] = NAME_PACKAGE;
                    break;
                }
                if (!isBadInnerClass(parts, startIndex) && addErrors) {
                    addError(parts[startIndex], "java.resolve.ambiguous.not-exists");
                }
                break;
            default:
                throw new IllegalStateException("bad context type");
        }

        // The root package becomes a dependency when a reported first part fails as a package, or
        // when the first part was still undecided after the lookup above, which happens only when
        // nothing was found.
        if ((addErrors && next == null && types[0] == NAME_PACKAGE) || types[0] == NAME_PACKAGE_OR_TYPE || types[0] == NAME_PACKAGE_OR_TYPEDECL)
            getLocator().addDependency(getApplication().getRootPackage());

        // The first part is checked with the caller's staticness and isFirst set to true, so only
        // a field in this position can raise the non-static diagnostic in checkField.
        obj = checkEntity(types[0],
                          next,
                          addErrors,
                          true /* first in list */,
                          (1 == types.length) /* last in list */,
                          staticness,
                          parts[startIndex]);

        // Only NAME_TYPE, not NAME_TYPE_DECL, turns into a parameterized or raw type.
        if (types[0] == NAME_TYPE) {
            obj = createParametricType(parts[startIndex],
                                       obj,
                                       !getBit(options, DONT_CHECK_BOUNDS),
                                       staticness);
        }
        boolean errorRecovery = getBit(options, ERROR_RECOVERY);
        if (getLocator() != null) {
            getLocator().setNameInfo(parts[startIndex], toNameInfo(types[0], obj), errorRecovery);
        }
        // now loop through entire chain of qualified names and all the contexts
        int partsIndex = startIndex + 1;
        int i = 1;
        while (obj != null && i < types.length) {
            if (parts[partsIndex].getID() == null) {
                obj = null;
                break;
            }
            next = null;
            // canonical holds for every part under CANONICAL, and for every part except the last
            // under CANONICAL_EXCEPT_LAST. With four contexts and CANONICAL_EXCEPT_LAST, parts 1
            // and 2 are canonical and part 3 is not.
            boolean canonical = getBit(options, CANONICAL) ||
                    (getBit(options, CANONICAL_EXCEPT_LAST) && types.length - i != 1);
            switch (types[i]) {
                case NAME_PACKAGE:
                    assert types[i - 1] == NAME_PACKAGE : types[i - 1];
                    IPackage mem = findSubPackage((IPackage)obj, parts[partsIndex].getID());
                    if (mem != null) next = mem;
                    else if (addErrors) {
                        addError(parts[partsIndex], "java.member-package.not-exists", ((IPackage)obj).getName());
                    }
                    break;
                case NAME_TYPE_DECL:
                case NAME_TYPE:
                    // previous part is a type: look up a member type
                    if (types[i - 1] == NAME_TYPE || types[i - 1] == NAME_TYPE_DECL) {
                        // The qualifier is resolved to phase 3 before its member types are read,
                        // and its name info is refreshed with that resolved type. Under canonical
                        // lookup an inherited member type is rejected, because its outer type is
                        // not the qualifier.
                        IClass type = (IClass)obj;
                        type = resolveToPhase(type, 3);
                        getLocator().setNameInfo(parts[partsIndex - 1],
                                                 toNameInfo(types[i - 1], type),
                                                 errorRecovery);
                        ITypeInfo inner = type.getType(parts[partsIndex].getID());
                        if (inner == null || (canonical && !inner.getOuterType().equals(type))) {
                            if (addErrors) {
                                addError(parts[partsIndex], "java.member-type.not-exists",
                                         type.getDisplayName(), parts[partsIndex].getID());
                            }
                            break;
                        }
                        next = inner;
                    }

                    // previous part is a package: look up a type in it
                    else if (types[i - 1] == NAME_PACKAGE) {
                        javelin.java.typesystem.Package pkg = (javelin.java.typesystem.Package)obj;
                        ITypeInfo t = findType(pkg, parts[partsIndex].getID());
                        if (t != null) next = t;
                        else if (!isBadInnerClass(parts, partsIndex) && addErrors) {
                            addError(parts[partsIndex], "java.package-member-type.not-exists",
                                     parts[partsIndex - 1].toString());
                        }
                    }
                    else {
                        assert false: types[i - 1];
                    }
                    break;
                case NAME_EXPRESSION:
                    // obj is a package. That's a problem
                    if (types[i - 1] == NAME_PACKAGE) {
                        // A field cannot be read from a package, so next stays null and the loop
                        // ends.
                        if (addErrors) {
                            addError(parts[partsIndex], "java.expression.package-qualifier");
                        }
                    }
                    // obj is a type
                    else if (types[i - 1] == NAME_TYPE) {
                        // A type qualifier is resolved to phase 5 before its fields are read. The
                        // field must be static, and checkStatic returns null only when errors are
                        // being reported.
                        IClass type = (IClass)obj;
                        type = resolveToPhase(type, 5);
                        getLocator().setNameInfo(parts[partsIndex - 1], toNameInfo(types[i - 1], type), errorRecovery);
                        IField field = type.getField(parts[partsIndex].getID());
                        field = resolveConstant(field, parts[partsIndex]);
                        if (field != null) {
                            field = (IField)checkStatic(field, addErrors, parts[partsIndex]);
                            if (field != null) {
                                next = new Variable(field);
                            }
                        }
                        else if (addErrors && !type.isErrorType()) {
                            addError(parts[partsIndex], "java.type.field.not-exists", type.getDisplayName());
                        }
                    }
                    // It better be an expression.
                    else if (types[i - 1] == NAME_EXPRESSION) {
                        // The variable's type is resolved to phase 5, stored back on the variable,
                        // and captured before its fields are searched; a primitive type reports
                        // not-reference-type.
                        Variable var = (Variable)obj;

                        var._type = resolveToPhase(var._type, 5);
                        IClass type = (IClass)ConversionUtils.capture(var._type);

                        if (type.isReferenceType()) {
                            IField field = type.getField(parts[partsIndex].getID());
                            field = resolveConstant(field, parts[partsIndex]);
                            if (field != null) {
                                next = new Variable(field);
                            }
                            else if (addErrors && !type.isErrorType()) {
                                addError(parts[partsIndex], "java.type.field.not-exists", type.getDisplayName());
                            }
                        }
                        else if (addErrors && !type.isErrorType()) {
                            addError(parts[partsIndex], "java.expression.not-reference-type");
                        }
                    }
                    else {
                        assert false : types[i - 1];
                    }
                    break;
                case NAME_METHOD:
                    // obj is a package. That's a problem
                    if (types[i - 1] == NAME_PACKAGE) {
                        if (addErrors) {
                            addError(parts[partsIndex], "java.method.package-qualifier");
                        }
                    }
                    // obj is a type
                    else if (types[i - 1] == NAME_TYPE) {
                        ITypeInfo type = (ITypeInfo)obj;
                        IClass clazz = resolveToPhase(type, 5);
                        getLocator().setNameInfo(parts[partsIndex - 1], toNameInfo(types[i - 1], type), errorRecovery);
                        // Only the method name is checked here: the result is a one-element list
                        // with the class that has a method of that name, and no overload is
                        // chosen.
                        IMethod method = clazz.getMethod(parts[partsIndex].getID());
                        if (method != null) {
                            next = singletonList(clazz);
                        }
                        else if (addErrors && !clazz.isErrorType()) {
                            addError(parts[partsIndex], "java.type.method.not-exists",
                                     type.getDisplayName(), parts[partsIndex].getID());
                        }
                    }
                    // obj is an expression
                    else if (types[i - 1] == NAME_EXPRESSION) {
                        Variable var = (Variable)obj;
                        var._type = resolveToPhase(var._type, 5);
                        IClass clazz = (IClass)ConversionUtils.capture(var._type);

                        if (clazz.isReferenceType()) {
                            IMethod method = clazz.getMethod(parts[partsIndex].getID());
                            if (method != null) {
                                next = singletonList(clazz);
                            }
                            else if (addErrors && !clazz.isErrorType()) {
                                addError(parts[partsIndex], "java.type.method.not-exists",
                                         clazz.getDisplayName(), parts[partsIndex].getID());
                            }
                        }
                        else if (addErrors && !clazz.isErrorType()) {
                            addError(parts[partsIndex], "java.method.not-reference-type");
                        }
                    }
                    else {
                        assert false : types[i - 1];
                    }
                    break;
                case NAME_PACKAGE_OR_TYPE:
                case NAME_PACKAGE_OR_TYPEDECL:
                    // It could be a type or a package
                    if (types[i - 1] == NAME_PACKAGE) {
                        // A package qualifier tries a type before a subpackage. A type qualifier
                        // accepts only member types and always turns the part into NAME_TYPE, even
                        // in a NAME_PACKAGE_OR_TYPEDECL context.
                        next = findType((javelin.java.typesystem.Package)obj, parts[partsIndex].getID());
                        if (next != null) types[i] = (types[i] == NAME_PACKAGE_OR_TYPE) ? NAME_TYPE : NAME_TYPE_DECL;
                        else {
                            next = findSubPackage((IPackage)obj, parts[partsIndex].getID());
                            if (next != null) types[i] = NAME_PACKAGE;
                            else if (!isBadInnerClass(parts, partsIndex) && addErrors) {
                                addError(parts[partsIndex], "java.member-package-or-type.not-exists",
                                         ((IPackage)obj).getName());
                            }
                        }
                    }
                    // a member type of the previous type
                    else if (types[i - 1] == NAME_TYPE || types[i - 1] == NAME_TYPE_DECL) {
                        IClass type = (IClass)obj;
                        type = resolveToPhase(type, 3);
                        getLocator().setNameInfo(parts[partsIndex - 1],
                                                toNameInfo(types[i - 1], type),
                                                errorRecovery);

                        ITypeInfo inner = type.getType(parts[partsIndex].getID());
                        if (inner == null || (canonical && !inner.getOuterType().equals(type))) {
                            if (addErrors) {
                                addError(parts[partsIndex], "java.member-type.not-exists",
                                         type.getDisplayName(), parts[partsIndex].getID());
                            }
                            break;
                        }
                        types[i] = NAME_TYPE;
                        next = inner;
                    }
                    else {
                        assert false : types[i - 1];
                    }
                    break;
                case NAME_AMBIGUOUS:
                    // obj is most likely a package with some kind of child
                    if (types[i - 1] == NAME_PACKAGE) {
                        // After a package, a type is tried before a subpackage. After a type, a
                        // static field is tried before a member type. After an expression, only
                        // fields are tried.
                        javelin.java.typesystem.Package pkg = (javelin.java.typesystem.Package)obj;
                        next = findType(pkg, parts[partsIndex].getID());
                        if (next != null) types[i] = NAME_TYPE;
                        else {
                            next = findSubPackage(pkg, parts[partsIndex].getID());
                            if (next != null) types[i] = NAME_PACKAGE;
                            else if (!isBadInnerClass(parts, partsIndex) && addErrors) {
                                addError(parts[partsIndex], "java.member-package-or-type.not-exists",
                                         ((IPackage)obj).getName());
                            }
                        }
                    }
                    // a field or a member type of the previous type
                    else if (types[i - 1] == NAME_TYPE) {
                        IClass type = (IClass)obj;
                        type = resolveToPhase(type, 5);
                        getLocator().setNameInfo(parts[partsIndex - 1], toNameInfo(types[i - 1], type), errorRecovery);
                        assert type != null : "'type' is null";
                        assert parts[partsIndex] != null : "'parts[" + partsIndex + "]' is null";
                        IField field = type.getField(parts[partsIndex].getID());
                        field = resolveConstant(field, parts[partsIndex]);
                        if (field != null) {
                            field = (IField)checkStatic(field, addErrors, parts[partsIndex]);

                            if (field != null) {
                                next = new Variable(field);
                            }
                            // The part becomes NAME_EXPRESSION once a field is found, even if
                            // checkStatic rejected it and next is null, which ends the loop.
                            types[i] = NAME_EXPRESSION;
                        }
                        else {
                            ITypeInfo inner = type.getType(parts[partsIndex].getID());
                            // A generic qualifier is raw here; its declaration is the outer type.
                            if (inner != null && (!canonical || inner.getOuterType().equals(
                                    type.isRawType() ? ((IParamType)type).getTypeDeclaration() : type))) {
                                types[i] = NAME_TYPE;
                                next = inner;
                            }
                            else {
                                if (addErrors && !type.isErrorType()) {
                                    addError(parts[partsIndex],
                                             "java.type.ambiguous-member.not-exists",
                                             type.getDisplayName());
                                }
                            }
                        }
                    }
                    else if (types[i - 1] == NAME_EXPRESSION) {
                        Variable var = (Variable)obj;
                        var._type = resolveToPhase(var._type, 5);
                        IClass type = (IClass)ConversionUtils.capture(var._type);

                        if (type.isReferenceType()) {
                            next = resolveConstant(type.getField(parts[partsIndex].getID()),
                                                   parts[partsIndex]);
                            if (next != null) {
                                types[i] = NAME_EXPRESSION;
                                next = new Variable((IField)next);
                            }
                            else if (addErrors && !type.isErrorType()) {
                                addError(parts[partsIndex], "java.type.field.not-exists", type.getDisplayName());
                            }
                        }
                        else if (addErrors && !type.isErrorType()) {
                            addError(parts[partsIndex], "java.ambiguous.not-reference-type");
                        }
                    }
                    else {
                        assert false : types[i - 1];
                    }
                    break;
                default:
                    assert false;
            }

            // a failed lookup inside a package depends on that package
            if (addErrors && next == null && types[i - 1] == NAME_PACKAGE) {
                 getLocator().addDependency((IPackage)obj);
            }

            // The last part of an expression chain is stored without checkEntity, so access and
            // static checks apply only to earlier fields, and its name info is recorded only
            // during error recovery.
            if (i + 1 == types.length && types[i] == NAME_EXPRESSION) {
                obj = next;
                if (obj != null && errorRecovery && getLocator() != null) {
                    getLocator().setNameInfo(parts[partsIndex],
                                             toNameInfo(types[i], obj),
                                             true);
                }
            }
            else {
                // Later parts are checked with STATIC_ALL and isFirst false, so they never raise
                // the non-static field diagnostic.
                obj = checkEntity(types[i],
                                  next,
                                  addErrors,
                                  false /* never first after first */,
                                  (i + 1 == types.length) /* last in list */,
                                  STATIC_ALL /* name is dotted */,
                                  parts[partsIndex]);
                if (types[i] == NAME_TYPE) {
                    obj = createParametricType(parts[partsIndex],
                                               obj,
                                               !getBit(options, DONT_CHECK_BOUNDS),
                                               staticness);
                }
                if (getLocator() != null) {
                    getLocator().setNameInfo(parts[partsIndex],
                                             toNameInfo(types[i], obj),
                                             errorRecovery);
                }
            }

            i++;
            partsIndex++;
        }
        return obj;
    }

    /**
     * Given a class that declares type parameters, return the raw type
     * for that class.
     */
    public static IClass createRawType(IClass c) {
        // Example: for a class C<T extends Number> at state 4 or more, targs is [Number] and
        // reify(true, targs) builds the raw form; below state 4, targs stays null. A class without
        // type parameters is returned unchanged.
        if (!c.hasTypeParameters()) {
            return c;
        }

        // Get the type arguments
        ITypeInfo[] targs = null;
        if (c.getResolutionState() >= 4) {
            List<ITypeVariable> tps = c.getTypeParameters();
            targs = new ITypeInfo[tps.size()];
            for (int j = 0; j < targs.length; j++) {
                ITypeVariable tv = (ITypeVariable)resolveToPhase(tps.get(j), 2);
                targs[j] = tv.getFirstBound();
            }
        }

        return c.reify(true, targs);
    }

    @SuppressWarnings("unchecked")
    IClass createParametricType(NameNode n, Object obj, boolean checkBounds, int staticness) {
        if (obj == null) return null;

        // obj must be an IClass; a null obj, left by a failed lookup or check, passes through as
        // null.
        IClass declaredType = (IClass)obj;
        List<ITypeInfo> typeArguments = resolveTypeArguments(n, declaredType, staticness);
        // Explicit arguments give a parameterized type. A bounds violation is reported on the
        // offending argument node, and the type is still returned. Arguments naming a type
        // whose supertypes or bounds are being resolved go unchecked (T extends List<List<T>>).
        if (!typeArguments.isEmpty()) {
            IParamType result = declaredType.reify(false,
                typeArguments.toArray(new ITypeInfo[typeArguments.size()]));
            int index;
            if (checkBounds && Collections.disjoint(typeArguments, JavaResolver.RESOLVING.get())
                && (index = TypeUtils.checkAgainstBounds(declaredType.getTypeParameters(),
                result)) != -1) {
                addError((IAstNode)n.getTypeArguments().get(index), "java.generics.type-argument-bounds");
            }
            return result;
        }

        // With no usable arguments, a generic class becomes its raw type and a non-generic class
        // is returned as is; this also covers names whose arguments failed to resolve.
        if (declaredType.hasTypeParameters()) {
            return (createRawType(declaredType));
        }
        else return declaredType;
    }

    /**
     * Resolves the type arguments for a name.
     * If an error is encountered or the name does not include arguments,
     * an empty list is returned.
     */
    private List<ITypeInfo> resolveTypeArguments(NameNode name, IClass obj, int staticness) {
        // Every failure path returns an empty list, which createParametricType treats as if no
        // arguments were written.
        if (!name.hasTypeArguments() || obj == null) {
            return Collections.emptyList();
        }

        // Base class type. Its type parameters are known from phase 1; asking for phase 2 would
        // close a cycle for a type named in its own supertypes (P<A> implements Comparable<P<A>>).
        IClass baseType = resolveToPhase(obj, 1);

        // Report an error if the count of type params and type args differ.
        List<ITypeVariable> typeParams = baseType.getTypeParameters();
        List targs = name.getTypeArguments();
        List<ITypeInfo> typeArguments = new ArrayList<ITypeInfo>(targs.size());
        // Example: Map<String> against Map's two type parameters reports
        // java.generics.type-argument-count, and the arguments are dropped.
        if (typeParams.size() != targs.size()) {
            addError(name, "java.generics.type-argument-count");
            return Collections.emptyList();
        }

        for (int i = 0; i < targs.size(); i++) {
            // Node type 109 is handled as a wildcard; any other node is cast to IType and resolved
            // as a type.
            IAstNode node = (IAstNode)targs.get(i);

            // If it's not a wildcard then it must be a type.
            if (node.getNodeType() != 109) {
                IType astType = (IType)node;
                ITypeInfo typeArg = resolveType(astType, staticness);

                // Give up on an unresolvable type argument.
                if (typeArg.isErrorType()) {
                    return Collections.emptyList();
                }

                // Primitive types cannot be type arguments.
                if (typeArg.isPrimitive()) {
                    addError(astType, "java.generics.type-argument-primitive");
                    return Collections.emptyList();
                }

                typeArguments.add(typeArg);
            }

            // If it is a wildcard then we need to handle the extends and super bounds.
            else {
                IWildcard astType = (IWildcard)node;

                // An unbounded wildcard is added without a bound.
                WildcardType typeArg = new WildcardType();

                if (astType.hasBounds()) {
                    // A type variable is left as it is: phase 2 of T in <T extends Comparable<? super T>>
                    // would close a cycle. Other bounds need phase 2 for the subtype checks.
                    ITypeInfo boundType = resolveType(astType.getBound(), staticness);
                    IClass bound = boundType.isTypeVariable() ? (IClass)boundType : resolveToPhase(boundType, 2);
                    if (bound.isErrorType()) {
                        return Collections.emptyList();
                    }

                    IWildcardType.BoundKind bk = astType.isSuper()
                            ? IWildcardType.BoundKind.SUPER
                            : IWildcardType.BoundKind.EXTENDS;
                    typeArg.setBound(bound, bk);
                }

                typeArguments.add(typeArg);
            }
        }

        return typeArguments;
    }

    /**
     * Builds a mutable ArrayList instead of an immutable singleton, so checkForStaticMethod can
     * remove entries from lists that resolve returns.
     */
    private static <T> List<T> singletonList(T o) {
        List<T> l = new ArrayList<T>(1);
        l.add(o);
        return l;
    }

    /**
     * Looks the name up in the package's type set for the current CPL and, when the type lives in
     * another file, adds a dependency on that file. In command-line mode, when the type set has
     * nothing, a matching Java file from the CPL yields a new UnresolvedClass registered with that
     * file. Otherwise returns null.
     */
    ITypeInfo findType(javelin.java.typesystem.Package pkg, String name) {
        CPL cpl = getCPL();
        IJavaLocator locator = getLocator();

        ITypeSet ts = pkg.getTypeSet(name);
        ITypeInfo t;
        if (ts != null) {
            t = ts.getType(cpl);
            if (t != null) {

                IJavelinFile sourceEntry = getJavelinFile();
                IJavelinFile targetEntry = t.getDiskFile();
                if (!sourceEntry.equals(targetEntry)) locator.addDependency(t.getDiskFile());

                return t;
            }
        }

        if (cpl.getApplication().getJavelin().isCommandline()) {
            BaseLanguageFile f = cpl.getJavaFile(toPath(pkg.getName(), name));
            if (f != null) {
                t = new UnresolvedClass(cpl.getApplication().toName(name, pkg.getName()), f);

                IJavelinFile sourceEntry = getJavelinFile();
                IJavelinFile targetEntry = t.getDiskFile();
                if (!sourceEntry.equals(targetEntry)) locator.addDependency(t.getDiskFile());

                f.registerType(t, locator);
                return t;
            }
        }

        return null;
    }

    private IPackage findSubPackage(IPackage pkg, String name) {
        return findSubPackage(getCPL(), pkg, name);
    }

    /**
     * In command-line mode a missing subpackage is created through addPackage; otherwise a missing
     * one gives null.
     */
    static IPackage findSubPackage(CPL cpl, IPackage pkg, String name) {
        IPackage mem = pkg.getSubPackage(name);
        if (mem != null) return mem;

        if (cpl.getApplication().getJavelin().isCommandline()) {
            return ((javelin.java.typesystem.Package)pkg).addPackage(name);
        }

        return null;
    }

    private static String[] toPath(Name id, String name) {
        // Example: package java.util with name List counts two qualifier parts plus one, so it
        // fills [java, util, List] from the end backwards.
        int length = 1;
        for (Name n = id; n != null; n = n.getQualifier())
            length++;

        String[] ret = new String[length];
        ret[length - 1] = name;
        int i = length - 2;
        for (Name n = id; n != null; i--, n = n.getQualifier())
            ret[i] = n.getPart();

        return ret;
    }

    Name toTSName(NameNode id) {
        return getApplication().toName(id.getNameParts());
    }

    public static NameInfo toNameInfo(int type, Object entity) {
        // A null entity gives null name info. NAME_TYPE_DECL is recorded as NAME_TYPE.
        if (entity == null) return null;

        switch (type) {
            case NAME_PACKAGE :
                return new NameInfo(NAME_PACKAGE, (IPackage)entity);
            case NAME_TYPE_DECL:
            case NAME_TYPE :
                return new NameInfo(NAME_TYPE, (ITypeInfo)entity);
            case NAME_EXPRESSION :
                return new NameInfo(NAME_EXPRESSION, (JavaScope.Variable)entity);
            case NAME_METHOD :
                return new NameInfo(NAME_METHOD, (List)entity);
            case NAME_PACKAGE_OR_TYPE :
                return new NameInfo(NAME_PACKAGE_OR_TYPE, (IMethod)entity);
            default :
                assert false : "unexpected entity type";
        }
        return null;
    }

    private static class NameInfo implements ILocator.INameInfo {
        /**
         * Pairs a name context with the entity it resolved to; neither is reassigned after
         * construction, and the entity is never null.
         */
        private int type;
        private Object entity;

        NameInfo(int type, Object entity) {
            assert entity != null;
            this.type = type;
            this.entity = entity;
        }

        public int getType() { return type; }

        public Object get() { return entity; }
    }

    private void addError(IAstNode name, String error, Object... args) {
        // Diagnostics are skipped for a name node (type 4) whose id is "<error>"; any other node
        // is reported.
        if (name.getNodeType() != 4 || !((IName)name).getID().equals("<error>")) {
            getLocator().addDiagnostic(name, error, args);
        }
    }

    private IDeclaredEntity checkStatic(IDeclaredEntity member, boolean addErrors, IAstNode node) {
        // Rejects the member only while errors are being reported, and only when bit 4 of its
        // modifiers is clear; without ADD_ERRORS the member is returned unchanged.
        if (addErrors && (member.getModifiers() & 4) == 0) {
            getLocator().addDiagnostic(node, "java.expression.member.not-static");
            return null;
        }
        return member;
    }

    private Object checkEntity(int entityType, Object obj,
            boolean addErrors, boolean isFirst, boolean isLast, int staticness, IAstNode node) {
        // Packages and method lists pass through unchanged. A type is resolved to phase 1, an
        // error type gives null, and then checkType applies. A variable goes through
        // checkExpression.
        if (obj == null) return null;

        IClass c;

        switch (entityType) {
            case NAME_PACKAGE :
                return obj;
            case NAME_TYPE_DECL :
            case NAME_TYPE :
                c = resolveToPhase((ITypeInfo)obj, 1);

                if (c.isErrorType()) return null;

                return checkType(c, staticness, addErrors, node);
            case NAME_EXPRESSION :
                return checkExpression((Variable)obj, isFirst, isLast, staticness, addErrors, node);
            case NAME_METHOD :
                return obj;
            default :
                assert false;
        }
        return null;
    }

    /**
     * Resolves the constant value of a final field of constant type.  A cyclic
     * constant definition is reported and a read-only copy of the field is returned.
     */
    IField resolveConstant(IField field, IAstNode node) {
        // Returns the field unchanged when it is null, belongs to a no-type class, is already
        // resolved, is not final, or is not of a constant type. Otherwise the declaring
        // JavaSourceFile computes the constant. A cycle is reported, and a read-only copy marked
        // as resolved is returned so later reads do not fail again.
        if (field == null || field.getOuterClass().isNoType()) {
            return field;
        }

        if (field.isResolvedConstants()) return field;

        if (!field.isFinal() || !ConstantUtils.isConstantType(field.getType())) return field;

        JavaSourceFile jsf = (JavaSourceFile)field.getOuterClass().getDeclaringFile();

        try {
            return jsf.resolveConstant(field, null);
        }
        catch (CyclicDependencyException e) {
            getLocator().addDiagnostic(node, "java.constant.cycle");
            Field f = (Field)((Field)field).copy();
            f.setResolvedConstants(true);
            f.setReadOnly();
            return f;
        }
    }

    public static IClass resolveToPhase(ITypeInfo type, int phase) {
        if (type == null) return null;

        // Returns at once when the state is already high enough. A parameterized type has its
        // declaration resolved and is updated only if the declaration changed. A type variable
        // without a file goes to JavaResolver. Source types are resolved incrementally, class-file
        // types by their class file, and a null result becomes the error type.
        if (type.getResolutionState() >= phase) return (IClass)type;

        if (type.isParameterizedClass()) {
            ParamType pt = (ParamType)type;
            IClass declaredClass = resolveToPhase(pt.getTypeDeclaration(), phase);
            if (declaredClass != pt.getTypeDeclaration()) return pt.updateDeclaration(declaredClass);
            return pt;
        }

        IJavelinFile f = type.getDeclaringFile();

        // type variables without a declaring file are resolved by the resolver
        if (f == null && type.isTypeVariable() && type.getResolutionState() >= 2) {
            return JavaResolver.resolve(type, phase);
        }

        assert f != null : "File is null for type: " + type.getDisplayName() + " at resolution phase: " + type.getResolutionState();

        IClass result;
        if (f.isSource()) {
            JavaSourceFile jsf = (JavaSourceFile)f;
            result = jsf.incResolve(type, phase, null);
        }
        else {
            JavaClassFile jcf = (JavaClassFile)f;
            result = jcf.resolve(type, phase);
        }

        return result != null ? result : IClass.Types.ERROR;
    }

    /**
     * A class type variable that isNonStaticAccessible rejects is reported and gives null. Any
     * other type that is not a type variable goes through checkMember with protected access
     * allowed, and a method type variable is returned as is.
     */
    public IClass checkType(IClass type, int staticness, boolean addErrors, IAstNode node) {

        // a class type variable must be reachable from a non-static context
        if (type.isTypeVariable() && ((ITypeVariable)type).getGenericDeclaration().isType()
            && !isNonStaticAccessible((ITypeVariable)type, staticness)) {
            getLocator().addDiagnostic(node, "java.resolve.type.not-static");
            return null;
        }

        if (!type.isTypeVariable())
            return (IClass)checkMember(type, true, addErrors, node);

        return type;
    }

    private Variable checkExpression(Variable var, boolean isFirst, boolean isLast, int staticness, boolean addErrors, IAstNode node) {
        if (var.isField()) {
            IField field = checkField(var.getField(), isFirst, isLast, true, staticness, addErrors, node);
            if (field == null) return null;
        }
        return var;
    }

    public IField checkField(IField field, boolean isFirst, boolean isLast,
                              boolean allowProtected, int staticness, boolean addErrors, IAstNode node) {
        // Example: for a.b.c where b is a field, b is not last, so its type must also be
        // accessible or b gives null. The non-static diagnostic is reported only for a first
        // field, and the field is still returned after it.
        if (field == null) return null;

        field = (IField)checkMember(field, allowProtected, addErrors, node);
        if (field == null) return null;

        if (!isLast && field.getType().isReferenceType()) {
            ITypeInfo type = field.getType();
            IClass clazz = resolveToPhase(type, 1);
            if (!accessible(clazz, true)) {
                if (addErrors) {
                    getLocator().addDiagnostic(node, "java.type.inaccessible", type.getDisplayName());
                }
                return null;
            }
        }

        if (!field.isStatic() && isFirst && !isNonStaticAccessible(field, staticness)) {
            getLocator().addDiagnostic(node, "java.resolve.variable.not-static");
        }

        return field;
    }

    private IDeclaredEntity checkMember(IDeclaredEntity member, boolean allowProtected, boolean addErrors, IAstNode node) {
        // A member that is not ambiguous is checked for access only while errors are being
        // reported. An ambiguous member that is accessible with its ambiguous access is reported
        // as ambiguous; otherwise it is returned if ordinary access allows it, or reported as
        // inaccessible. Both reports in the ambiguous path happen even without ADD_ERRORS.
        if (member == null) return member;

        DeclaredEntity de = (DeclaredEntity)member;

        if (!de.isAmbiguous()) {
            if (addErrors && !accessible(member, allowProtected)) {
                inaccessible(member, node);
                return null;
            }
            return member;
        }

        if (accessible(member, de.getAmbiguousAccess())) {
            ambiguous(member, node);
        }
        else if (accessible(member, allowProtected)) return member;
        else inaccessible(member, node);

        return null;
    }

    private void inaccessible(IDeclaredEntity member, IAstNode node) {
        // The diagnostic names the type itself, or for a field or method its outer class, and the
        // message key is chosen by kind.
        Object[] args = new Object[] {member.isType() ? ((ITypeInfo)member).getName() : member.getOuterClass().getName()};
        getLocator().addDiagnostic(node,
                                   member.isType() ? "java.type.inaccessible" :
                                   (member.isField() ? "java.expression.field.inaccessible" : "java.expression.method.inaccessible"),
                                   args);
    }

    private void ambiguous(IDeclaredEntity member, IAstNode node) {
        getLocator().addDiagnostic(node,
                                   member.isType() ? "java.type.ambiguous" :
                                   (member.isField() ? "java.expression.field.ambiguous" : "java.expression.method.ambiguous"),
                                   member.getOuterType().getDisplayName());
    }

    public IScope getEnclosingScope() { return null; }
    
    private boolean accessible(IDeclaredEntity member, int access) {
        // With a package location, only package access counts; with a class location, the given
        // access value is passed on unchanged.
        Object location = getLocation();
        if (location == null) return true;
        if (location instanceof IPackage) return member.isAccessibleFrom((IPackage)location);
        return member.isAccessibleFrom((IClass)location, access);
    }

    public boolean accessible(IDeclaredEntity member, boolean allowProtected) {
        // A null location allows every member, and a package location checks package access. With
        // a class location, a protected member is checked with access 2 when allowProtected is
        // false, and with its own access otherwise.
        Object location = getLocation();

        if (location == null) return true;

        if (location instanceof IPackage) return member.isAccessibleFrom((IPackage)location);

        int access = member.getAccess();
        if (!allowProtected && member.isProtected()) access = 2;

        return member.isAccessibleFrom((IClass)location, access);
    }

    /**
     * The base scope reports no locals, local types or methods; BlockScope overrides
     * getLocalVariables.
     */
    public List getLocalVariables() { return Collections.EMPTY_LIST; }

    public List getLocalTypes() { return Collections.EMPTY_LIST; }

    public List getMethods() { return Collections.EMPTY_LIST; }

    private static IClass resolveArraySuperType(ITypeInfo t) {
        // Pushes an array supertype to phase 7. A cyclic dependency leaves the type at its current
        // phase instead of failing.
        if (t.getResolutionState() == 7)
            return (IClass)t;
        try {
            IClass c = resolveToPhase(t, 7);
            return c;
        }
        catch (CyclicDependencyException e) {
            return (IClass)t;
        }
    }

    // Array types share the members of java.lang.Object, cached on the application
    // under its array type lock.
    IClass createArrayType(ITypeInfo elementType, Application app) {
        if (elementType.isErrorType()) {
            return (IClass)elementType;
        }

        IClass ic;
        // Object, Cloneable and Serializable are resolved once per application under the lock. The
        // interfaces are stored only when both resolve, and every call pushes all three as far as
        // phase 7.
        synchronized (app._arrayTypeLock) {
            if (app._arraySuperClass == null) {
                app._arraySuperClass = resolveToPhase(resolveType(NameNode.OBJECT, STATIC_ALL, QUALIFIED_NAME), 1);
                IClass cloneable = resolveToPhase(resolveType(NameNode.CLONEABLE, STATIC_ALL, QUALIFIED_NAME), 1);
                IClass serializable = resolveToPhase(resolveType(NameNode.SERIALIZABLE, STATIC_ALL, QUALIFIED_NAME), 1);

                if (cloneable != null && serializable != null) {
                    app._arrayIntfs = new IClass[2];
                    app._arrayIntfs[0] = cloneable;
                    app._arrayIntfs[1] = serializable;
                }
            }

            if (app._arraySuperClass != null)
                app._arraySuperClass = resolveArraySuperType(app._arraySuperClass);

            if (app._arrayIntfs != null) {
                app._arrayIntfs[0] = resolveArraySuperType(app._arrayIntfs[0]);
                app._arrayIntfs[1] = resolveArraySuperType(app._arrayIntfs[1]);
            }

            // The shared method and field tables are rebuilt on every call once Object reaches
            // state 5, so they follow its latest method and field lists.
            if (app._arraySuperClass != null && app._arraySuperClass.getResolutionState() >= 5) {
                List objMethods = app._arraySuperClass.getMethods();
                app._arrayMethods = new Method[objMethods.size()];

                // slot 0 is reserved for the array's own clone method
                int j = 1;
                // Example: if Object lists n methods, one of them clone, the other n - 1 fill
                // slots 1 to n - 1, and slot 0 stays empty for constructArrayType.
                for (int i = 0; i < objMethods.size(); i++) {
                    Method m = (Method)objMethods.get(i);
                    if (!m.getID().equals("clone")) app._arrayMethods[j++] = m;
                }

                List objFields = app._arraySuperClass.getFields();

                app._arrayFields = new Field[objFields.size() + 1];

                // Every array's fields are length, a public final int whose constant counts as
                // resolved, followed by Object's fields.
                Field length = new Field(IClass.Types.NOTYPE, "length");
                length.setPublic();
                length.setType(IClass.Types.INT);
                length.setFinal(true);
                length.setResolvedAnnotations();
                length.setResolvedConstants(true);

                app._arrayFields[0] = length;

                for (int i = 0; i < objFields.size(); i++) {
                    app._arrayFields[i + 1] = (Field)objFields.get(i);
                }
            }

            ic = constructArrayType(elementType, app);
        }

        return ic;
    }

    public static IClass constructArrayType(ITypeInfo elementType, Application app) {
        // Without a resolved Object the result is the error type. With no method table the array
        // gets no methods, and the interfaces may still be null.
        if (app._arraySuperClass != null) {
            Method[] mthds;
            if (app._arrayMethods != null) {
                // The shared table is cloned so slot 0 can hold a fresh public clone method for
                // each array type. Its return type is then set to the new array class, so
                // int[].clone() returns int[].
                mthds = (Method[])app._arrayMethods.clone();

                // each array type gets its own public clone method
                mthds[0] = Method.newInstance(IClass.Types.NOTYPE, "clone", 0);

                mthds[0].setPublic();
            }
            else {
                mthds = Clazz.NO_METHODS;
            }

            Clazz c = new Clazz(elementType, app._arraySuperClass,
                app._arrayIntfs, mthds, app._arrayFields, elementType.getCPL());

            if (mthds.length > 0) mthds[0].setReturnType(c);

            return c;
        }
        else return IClass.Types.ERROR;
    }

    /**
     * Whether code is inside an explicit constructor invocation. Block and user type scopes keep
     * the flag; the unit and top-level scopes answer false and ignore updates.
     */
    public abstract boolean isInsideCtrInvoc();

    public abstract void setInsideCtrInvoc(boolean insideCtrInvoc);
}
