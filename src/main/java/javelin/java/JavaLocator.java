/*
 * Records everything the compiler works out for one Java source file: which entity, type,
 * annotation or name info each AST node resolves to, the reverse link from each entity back to its
 * declaring node, the types the file declares, constant values, file and package dependencies, and
 * the file's diagnostics. Compilation fills these tables through the set, mark and add methods
 * while the locator is writable, and setReadOnly then freezes the diagnostics and drops the outer
 * scope. Results found during error recovery go into a separate table, which lookups read only
 * when the caller asks for them. getUses scans the node table to collect every source range that
 * refers to one identifier. Most methods synchronize on the locator itself.
 */
package javelin.java;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.IScope;
import com.bea.compiler.IToken;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.LocatorBase;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.ILocalVariableDeclaration;
import com.bea.languages.java.ast.IName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.java.ast.ClassDeclaration;
import javelin.java.ast.EnumConstant;
import javelin.java.ast.FieldDeclaration;
import javelin.java.ast.MethodDeclaration;
import javelin.java.ast.NameNode;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IAnnotationValue;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.ITypeInfo;

import workshop.util.ArrayMap;

public class JavaLocator
    extends LocatorBase
    implements IJavaLocator
{
    /**
     * Shared argument array for token diagnostics that carry no message arguments.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];

    private final JavaSourceFile _sourceFile;
    private final IAst _ast;
    /**
     * Declared types, each keyed by the class object itself; the LinkedHashMap keeps insertion
     * order, so getTypes and getTopLevelClasses list types in the order addType saw them.
     */
    private final Map _types;
    /**
     * Reverse table from an entity, type, annotation or annotation value to the AST node that
     * declares it; filled by the setAstNode overloads.
     */
    private final Map _typeEntity2AstNode;
    /**
     * Forward table from an AST node to whatever set() stored for it: a declared entity, type
     * info, annotation or name info.
     */
    private final Map<IAstNode,Object> _astNode2TypeEntity;
    /**
     * Forward table used only for results stored with recovery set to true; created on the first
     * such store.
     */
    private Map _er_astNode2TypeEntity = null;
    private Set _accessedEntity = null;
    /**
     * Holds IConstant values keyed by AST node, and also constant fields keyed by the field itself
     * (see setConstant), so one map serves both kinds of lookup.
     */
    private Map _astNode2Constant = null;
    /**
     * Not final: setWritable and setDiagnosticList replace it with a new list.
     */
    private DiagnosticList _diagnosticList;

    private final Set _fileDependencies;
    private final Set<IPackage> _packageDependencies;
    /**
     * Only needed during compilation; cleanup() clears it when the locator becomes read-only.
     */
    private JavaScope.UnitScope _outerScope;
    
    /**
     * Each value is either a single IAnnotation or a Collection of them; see
     * setFormalParameterAnnotations.
     */
    private Map<IFormalParameter,Object> _formalParam2Annotations = null;

    private Map _nameGenerators = null;
    /**
     * Arbitrary key-to-object storage for callers, created on the first setCookie.
     */
    private Map _cookies;

    private ICheckResult _checkResult;

    private boolean _readOnly;
    private JavaScope _scope;
    
    /**
     * When true, every addDiagnostic overload returns without recording anything.
     */
    private final boolean _suppressDiag;
    
    /**
     * Creates a Java locator
     *
     * @param sourceFile the Java SourceFile that owns this locator
     * @param ast the AST nodes
     */
    public JavaLocator(
        JavaSourceFile sourceFile,
        IAst ast
    ) {
        // Delegates with suppressDiag false, so diagnostics are recorded.
        this(sourceFile, ast, false);
    }
    
    /**
     * Creates a Java locator
     *
     * @param sourceFile the Java SourceFile that owns this locator
     * @param ast the AST nodes
     * @param suppressDiag whether diagnostics are dropped
     */
    public JavaLocator(
            JavaSourceFile sourceFile,
            IAst ast,
            boolean suppressDiag
        ) {
            assert sourceFile != null;
            assert ast != null;
    
            _sourceFile = sourceFile;
            _ast = ast;
            // Each entity maps to a single node, so a later setAstNode call for the same entity
            // replaces the earlier node.
            _typeEntity2AstNode = new ArrayMap<IDeclaredEntity,IAstNode>(10);
            _astNode2TypeEntity = new HashMap<IAstNode,Object>();
            // The list takes its line information from the AST's token stream, so the offsets
            // recorded later can be mapped to lines.
            _diagnosticList =
                new DiagnosticList(getLanguage(), 
                        ast.getTokenStream().getAbsoluteLineInfo());
            _types = new LinkedHashMap();
            _fileDependencies = new HashSet();
            _packageDependencies = new HashSet();
            
            _suppressDiag = suppressDiag;
        }
    
    /**
     * The helper is bound to this file and to this locator, so it answers queries from the tables
     * held here.
     */
    public CodeHelper createCodeHelper(IHelperEnvironment env) {
        return new JavaCodeHelper(_sourceFile, this, env);
    }
    
    public synchronized IAst getAst() {
        return _ast;
    }
    
    /**
     * Returns a read-only view, not a copy, so callers see types added or removed later.
     */
    public synchronized Collection getTypes() {
        return Collections.unmodifiableCollection(_types.values());
    }

    public synchronized Map<IAstNode,Object> getAst2TypeEntityMap() {
        return Collections.unmodifiableMap(_astNode2TypeEntity);
    }
    
    /**
     * Unlike getTypes, this builds a snapshot that holds only the types for which
     * hasCanonicalName() is true.
     */
    public synchronized Collection<? extends IClass> getNamedTypes() {
        List<IClass> result = new ArrayList<IClass>();
        for (Iterator it = _types.values().iterator(); it.hasNext();) {
            IClass c = (IClass) it.next();
            if (c.hasCanonicalName()) {
                result.add(c);
            }
        }
        return Collections.unmodifiableList(result);
    }
    
    public synchronized void addType(IClass type) {
        // The class is both key and value, so getClass(ITypeInfo) finds it whenever the type info
        // equals the class object.
        _types.put(type, type);
    }
    
    
    public synchronized IClass getClass(ITypeInfo type) {
        return (IClass) _types.get(type);
    }
    
    /**
     * Keeps only types that are neither nested nor type variables, in insertion order.
     */
    public synchronized IClass[] getTopLevelClasses() {
        List topLevelTypes = new ArrayList();
        for (Iterator iter = _types.values().iterator(); iter.hasNext();) {
            IClass clazz = (IClass) iter.next();
            if (!clazz.isNested() && !clazz.isTypeVariable()) {
                topLevelTypes.add(clazz);
            }
        }
        IClass[] topLevelArray = (IClass[])(IClass[])
        topLevelTypes.toArray(new IClass[topLevelTypes.size()]);         
        return topLevelArray;
    }

    /**
     * Clears the private references when the compilation is complete.
     */
    private void cleanup() {
        _outerScope = null;
    }

    /**
     * Drops the compile-time outer scope, freezes the diagnostic list, then sets the flag that the
     * mutator asserts check.
     */
    public synchronized void setReadOnly() {
        cleanup();
        _diagnosticList.setReadOnly();
        _readOnly = true;
    }

    synchronized void setWritable() {
        // Start a fresh writable list seeded from the current diagnostics
        _diagnosticList = new DiagnosticList(_diagnosticList);
        _readOnly = false;
    }

    /**
     * "Ensures" readonly state. Really means "asserts".
     *
     * @see #getDiagnosticList(boolean)
     */
    public synchronized void ensureReadOnly() {
        assert _readOnly;
    }

    public synchronized IDeclaredEntity getDeclaredEntity(IAstNode node) {
        return getDeclaredEntity(node, false);
    }

    /**
     * Reads through get(), then returns null when the stored value is not an IDeclaredEntity, for
     * example when the node maps to an annotation or a name info.
     */
    public synchronized IDeclaredEntity
        getDeclaredEntity(
            IAstNode node,
            boolean includeErrorRecovery
        ) {
        Object result = get(node, includeErrorRecovery);
        if (result instanceof IDeclaredEntity) {
            return (IDeclaredEntity)result;
        }
        else {
            return null;
        }
    }
    
    
    public synchronized IAnnotation getAnnotation(IAstNode node) {
        return getAnnotation(node, false);
    }

    /**
     * Same lookup as getDeclaredEntity, filtered to IAnnotation values.
     */
    public synchronized IAnnotation
        getAnnotation(
            IAstNode node,
            boolean includeErrorRecovery
        ) {
        Object obj = get(node, includeErrorRecovery);
        if (obj instanceof IAnnotation) {
            return ((IAnnotation)obj);
        }
        return null;
    }
    
    public synchronized IAnnotationValue getAnnotationValue(IAstNode node) {
        return getAnnotationValue(node, false);
    }

    /**
     * Same lookup, filtered to IAnnotationValue; none of the setters here store that type, so a
     * match depends on entries added by other means.
     */
    public synchronized IAnnotationValue
        getAnnotationValue(
            IAstNode node,
            boolean includeErrorRecovery
        ) {
        Object obj = get(node, includeErrorRecovery);
        if (obj instanceof IAnnotationValue) {
            return (IAnnotationValue)obj;
        }
        return null;
    }
    
    /**
     * The recovery table is read only when the main table has no entry and the caller asked for
     * it; for example, a node stored only with recovery true comes back as null when
     * includeErrorRecovery is false.
     */
    private synchronized Object get(IAstNode node, boolean includeErrorRecovery) {
        Object result = _astNode2TypeEntity.get(node);
        if ((result == null) && (includeErrorRecovery)) {
            return (_er_astNode2TypeEntity==null ? null : 
                _er_astNode2TypeEntity.get(node));
        } else
            return result;
    }
    
    public synchronized void setDeclaredEntity(IAstNode node, IClass entity) {
        setDeclaredEntity(node, entity, false);
    }
    
    /**
     * This and the setDeclaredEntity, setAnnotation and setNameInfo overloads below all route to
     * set(); only the static type of the value differs.
     */
    public synchronized void
        setDeclaredEntity(
            IAstNode node,
            IClass entity,
            boolean recovery
        ) {
        set(node, entity, recovery);
    }
    
    public synchronized void setDeclaredEntity(IAstNode node, ITypeInfo entity) {
        setDeclaredEntity(node, entity, false);
   }
    public synchronized void setDeclaredEntity(
            IAstNode node,
            ITypeInfo entity,
            boolean recovery) {
        set(node, entity, recovery);
    }
    
    public synchronized void
        setDeclaredEntity(
            IAstNode node,
            IDeclaredEntity entity
        )
    {
        setDeclaredEntity(node, entity, false);
    }

    public synchronized void           
        setDeclaredEntity(
            IAstNode node,
            IDeclaredEntity entity,
            boolean recovery
        )
    {
        set(node, entity, recovery);
    }
    
    public synchronized void setAnnotation(IAstNode node, IAnnotation annotation) {
        setAnnotation(node, annotation, false);
    }

    public synchronized void
        setAnnotation(
            IAstNode node,
            IAnnotation annotation,
            boolean recovery
        ) {
        set(node, annotation, recovery);
    }
    
    /**
     * Shared writer behind every forward-table setter; the recovery flag picks which table
     * receives the entry.
     */
    private synchronized void set(
        IAstNode node,
        Object value,
        boolean recovery
    ) {
        Map map;
        
        // The recovery table is created here, on the first recovery store, even if the null check
        // below then skips the store.
        if (recovery) {
            // lazy creation
            if (_er_astNode2TypeEntity == null)
                _er_astNode2TypeEntity = new HashMap();
            
            map = _er_astNode2TypeEntity;
        }
        else {
            map = _astNode2TypeEntity;
        }
        
        assert !_readOnly;
        // A null node or null value is ignored rather than stored.
        if (node == null || value == null)
            return;
        // The back-leveling check always compares against the main table, even when the value goes
        // to the recovery table. The cast in the message only runs when isBackLeveling returned
        // true, which needs an ITypeInfo value.
        assert !isBackLeveling(node, value) :
            "Attempt to back-level a type. Type: " 
            + ((ITypeInfo)value).getDisplayName() + " Ast node: " + node;
        // Replaces any earlier value for the same node.
        map.put(node, value);
    }
    
    /**
     * Stores the annotations of a formal parameter. A single annotation is
     * stored directly instead of in a collection.
     */
    public synchronized void setFormalParameterAnnotations(IFormalParameter param,
            Collection<IAnnotation> annos) {
        assert !_readOnly;
        // A null parameter, or a null or empty collection, leaves the table unchanged, so an
        // earlier entry for the parameter stays in place.
        if (param == null) return;
        
        if (annos == null || annos.isEmpty()) 
            return;
        if (_formalParam2Annotations == null)
            _formalParam2Annotations = 
                new HashMap<IFormalParameter,Object>();
        // Example: one annotation is stored as the IAnnotation itself; two or more are stored as
        // the caller's collection object.
        if (annos.size() == 1) 
            _formalParam2Annotations.put(param, annos.iterator().next());
        else
            _formalParam2Annotations.put(param, annos);
    }

    /**
     * Returns the annotations of a formal parameter; a directly stored
     * single annotation is wrapped in a list.
     */
    public synchronized Collection<IAnnotation> getFormalParameterAnnotations(
            IFormalParameter param) {
        // Returns null when no parameter annotations were ever stored in this locator, but an
        // empty list when other parameters have some and this one has none.
        if (_formalParam2Annotations == null)
            return null;
        Object value = _formalParam2Annotations.get(param);
        if (value == null)
            return Collections.emptyList();
        
        // A stored collection is returned as it is; a single stored annotation is wrapped in a new
        // one-element list.
        if (value instanceof Collection)
            return (Collection<IAnnotation>) value;
        List<IAnnotation> annos = new ArrayList<IAnnotation>(1);
        annos.add((IAnnotation) value);
        return annos;
    }
    
    /**
     * Removes the entity's reverse link, then the forward entry of the node it pointed to, then
     * the type itself; the forward entry is removed only if a reverse link existed.
     */
    public synchronized void removeType(ITypeInfo t) {
        assert !_readOnly;
        IAstNode n = (IAstNode)_typeEntity2AstNode.remove(t);
        if (n != null)
            _astNode2TypeEntity.remove(n);
        _types.remove(t);
    }
    
    /**
     * True only when both the stored and the new value are ITypeInfo with equal, non-null names
     * and the new one has a lower resolution state. Example: stored state 2, new state 1, same
     * name gives true, and set() asserts against it; with unequal names or a missing name the
     * answer is false.
     */
    public synchronized boolean isBackLeveling(IAstNode node, Object entity) {
        Object oldObject = _astNode2TypeEntity.get(node);
        if (oldObject == null || !(oldObject instanceof ITypeInfo) || !(entity instanceof ITypeInfo))
            return false;
        ITypeInfo oldType = (ITypeInfo)oldObject;
        ITypeInfo newType = (ITypeInfo)entity;
        if (oldType.getName() == null || newType.getName() == null)
            return false;
        if (!oldType.getName().equals(newType.getName()))
            return false;
        if (newType.getResolutionState() <  oldType.getResolutionState())
            return true;
        return false;
    }
    
    /**
     * All getAstNode overloads read the same reverse table and differ only in the static type of
     * the key.
     */
    public synchronized IAstNode getAstNode(IDeclaredEntity type) {
        return (IAstNode)_typeEntity2AstNode.get(type);
    }
    
    public synchronized IAstNode getAstNode(IAnnotation annotation) {
        return (IAstNode)_typeEntity2AstNode.get(annotation);
    }
    
    
    public synchronized IAstNode getAstNode(IAnnotationValue value) {
        return (IAstNode)_typeEntity2AstNode.get(value);
    }
    
    public synchronized IAstNode getAstNode(ITypeInfo type) {
        return (IAstNode)_typeEntity2AstNode.get(type);
    }
    
    public synchronized IAstNode getAstNode(IClass type) {
        return (IAstNode)_typeEntity2AstNode.get(type);
    }
    
    /**
     * Null node or entity is ignored; set() and setAstNode fill separate tables, so callers need
     * both to link a node and an entity in both directions.
     */
    public synchronized void setAstNode(IAstNode node, IDeclaredEntity type) {
        assert !_readOnly;
        if (node == null || type == null)
            return;
        _typeEntity2AstNode.put(type, node);
    }
    
    public synchronized void setAstNode(IAstNode node, ITypeInfo type) {
        assert !_readOnly;
        if (node == null || type == null)
            return;
        _typeEntity2AstNode.put(type, node);
    }
    
    public synchronized void setAstNode(IAstNode node, IAnnotation annotation) {
        assert !_readOnly;
        if (node == null || annotation == null)
            return;
        _typeEntity2AstNode.put(annotation, node);
    }
    
    public synchronized void setAstNode(IAstNode node, IAnnotationValue value) {
        assert !_readOnly;
        if (node == null || value == null)
            return;
        _typeEntity2AstNode.put(value, node);
    }
    
    
    public synchronized IScope getScopes(IAstNode node)
    {
        return null;
    }
    
    public synchronized IScope getScopes(int offset)
    {
        return null;
    }
    
    /**
     * Builds the list of source ranges that refer to the identifier, plus the index of the
     * declaring range in that list, with -1 meaning no declaration was found.
     */
    public synchronized CodeHelper.UseInfo getUses(CodeHelper.IdentifierInfo idinfo) {
        if (idinfo instanceof JavaCodeHelper.JavaIdentifierInfo == false) {            
            // Identifier info from another helper type yields an empty list and declaration index
            // -1.
            return new CodeHelper.UseInfo(getAst().getTokenStream().getAbsoluteLineInfo(),
                    Collections.emptyList(), -1);
        }
        
        JavaCodeHelper.JavaIdentifierInfo info =
            (JavaCodeHelper.JavaIdentifierInfo)idinfo;
        boolean isVariable = info.getInfoType() == CodeHelper.InfoType.VARIABLE;
        Object idInfoObject = info.getJavelinTypeObj();
        int declIndex = -1;
        
        List<StructureHelper.Range> results = new ArrayList<StructureHelper.Range>();
        
        // For a variable declared in this file, its declaration range goes first, so its
        // declaration index is 0.
        if (isVariable
                && info.getFile() == _sourceFile.getIFile()) {
            // Use location for formal parameters and local variables
            IAstNode idInfoAstNode = ((IScope.IVariable)idInfoObject).getLocation();
            results.add(getRange(idInfoAstNode));
            declIndex = 0;
        }
        
        // The table is a HashMap, so apart from that first declaration entry the ranges come out
        // in no set order.
        for (Iterator it = this._astNode2TypeEntity.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            IAstNode astNode = (IAstNode) entry.getKey();
            Object o = entry.getValue();
            // Only name-info entries are uses; entries that hold entities, types or annotations
            // are skipped.
            if (o == null || !(o instanceof ILocator.INameInfo)) continue;
            ILocator.INameInfo nameInfo = (ILocator.INameInfo)o;
            Object nameInfoObject = nameInfo.get();

            if (isVariable) {
                // name info type 3: variable
                if (nameInfo.getType() == 3) {
                    // Two variables are treated as the same when their location nodes are the same
                    // object.
                    IAstNode nameInfoAstNode = ((IScope.IVariable)nameInfoObject).getLocation();
                    IAstNode idInfoAstNode = ((IScope.IVariable)idInfoObject).getLocation();
                    
                    if (nameInfoAstNode == idInfoAstNode) {
                        results.add(getRange(astNode));
                    }
                }
                // In variable mode, entries of any other name-info type are never matched.
                continue;
            }

            if (nameInfo.getType() == 3) {
                // A local variable can't be a use of a field
                IScope.IVariable nameInfoVar = (IScope.IVariable)nameInfoObject;
                // Each name whose variable is the identifier's field adds a range; it becomes the
                // declaration index when the node is the name node of that field's declaration.
                if (nameInfoVar.isField() && nameInfoVar.getField().equals(idInfoObject)) {
                    IAstNode astField = getAstNode(nameInfoVar.getField());
                    results.add(getRange(astNode));
                    if (astField == null) continue;
                    IName fieldName;
                    // node type 10: field declaration
                    if (astField.getNodeType() == 10) {
                        fieldName = ((FieldDeclaration)astField).getNameNode();
                    }
                    else {
                        // Any field node other than node type 10 is cast to an enum constant.
                        fieldName = ((EnumConstant)astField).getNameNode();
                    }
                    
                    if (fieldName == entry.getKey()) {
                        declIndex = results.size() - 1;
                    }
                }
            }
            else if (nameInfo.getType() == 1) {
                continue;
            }
            else if (nameInfo.getType() == 4) {
                continue;
            }
            else if (nameInfoObject.equals(idInfoObject)) {
                // Calculate declaration index
                IAstNode astDefinition = getAstNode((IDeclaredEntity)nameInfoObject);
                results.add(getRange(astNode));
                IName name;
                if (astDefinition == null) {
                    name = null;
                }
                // node type 8: class declaration
                else if (astDefinition.getNodeType() == 8) {
                    name = ((ClassDeclaration)astDefinition).getNameNode();
                }
                // node type 11: method declaration
                else if (astDefinition.getNodeType() == 11) {
                    name = ((MethodDeclaration)astDefinition).getNameNode();
                }
                else {
                    name = null;
                }
                
                // Identity comparison: the entry counts as the declaration only when it is that
                // exact name node.
                if (name != null && name == entry.getKey()) {
                    declIndex = results.size() - 1;
                }
            }
        }
        return new CodeHelper.UseInfo(getAst().getTokenStream().getAbsoluteLineInfo(),
                results, declIndex);
    }
    
    /**
     * Narrows a node to its name where it has one: a name node itself, or the name of a formal
     * parameter or local variable declaration; any other node covers its full offsets.
     */
    private StructureHelper.Range getRange(IAstNode astNode) {
        IName name = null;
        switch (astNode.getNodeType()) {
        case 4: // name
            name = (IName)astNode;
            break;
        case 12: { // formal parameter
            IFormalParameter param = (IFormalParameter)astNode;
            name = param.getNameNode();
            break;
        }

        case 21: { // local variable declaration
            ILocalVariableDeclaration decl = (ILocalVariableDeclaration)astNode;
            name = decl.getNameNode();
            break;
        }
        }
        if (name == null) {
            return new StructureHelper.Range(astNode.getStartingOffset(), astNode.getEndingOffset());
        } else {
            int start = name.getStartingOffset();
            int end = name.getEndingOffset();

            // Example: a name spanning 10 to 25 whose next node ends at 19 yields the range 20 to
            // 25.
            if (name.getNext() != null)
                start = name.getNext().getEndingOffset() + 1;

            return new StructureHelper.Range(start, end);
        }
    }
    
    public synchronized ILocator.INameInfo getNameInfo(IAstNode node) {
        return getNameInfo(node, false);
    }
    
    /**
     * Same two-table lookup as get(), filtered to INameInfo values.
     */
    public synchronized ILocator.INameInfo
        getNameInfo(
            IAstNode node,
            boolean includeErrorRecovery
        ) {
        Object result = _astNode2TypeEntity.get(node);
        if ((includeErrorRecovery) && (result == null)) {
            result = (_er_astNode2TypeEntity==null ? null : 
                _er_astNode2TypeEntity.get(node));
        }
        return (result instanceof ILocator.INameInfo) ? (ILocator.INameInfo) result : null;
    }
    
    public synchronized void
        setNameInfo(
            NameNode name,
            ILocator.INameInfo nameInfo
        ) {
        setNameInfo(name, nameInfo, false);
    }
    
    public synchronized void
        setNameInfo(
            NameNode name,
            ILocator.INameInfo nameInfo,
            boolean recovery
        ) {
        set(name, nameInfo, recovery);
    }
    
    /**
     * Records entities that compiled code marked as accessed; the set is created on the first
     * mark.
     */
    public synchronized void
        markAsAccessed(
            IDeclaredEntity entity
        ) {
        assert !_readOnly;
        if (_accessedEntity == null)
           _accessedEntity = new HashSet();
        _accessedEntity.add(entity);
    }
    
    public synchronized boolean
        isAccessedByInnerClass(
            IDeclaredEntity entity
        ) {
        // Returns false for any entity when nothing was ever marked.
        if (_accessedEntity == null)
            return false;
        return _accessedEntity.contains(entity);
    }

    
    /**
     * The locator lock covers only the local set; the package then records this source file
     * through the concrete Package type outside the lock.
     */
    public void addDependency(IPackage pkg) {
        assert !_readOnly;

        synchronized(this) {
            _packageDependencies.add(pkg);            
        }

        ((javelin.java.typesystem.Package)pkg).addAntidep(_sourceFile);
    }
    
    /**
     * Besides the local record, the file dependency is also registered with the application that
     * owns the source file's CPL.
     */
    public void addDependency(IJavelinFile javFile) {
        assert !_readOnly;

        synchronized(this) {
            _fileDependencies.add(javFile);
        }

        _sourceFile.getCPL().getApplication().
                   addDependency(_sourceFile, javFile);
    }
    
    public synchronized Set<IPackage> getPackageDependencies() {
        return Collections.unmodifiableSet(_packageDependencies);
    }
    
    /**
     * Adds to the caller's set instead of returning a view, so several locators can fill one set.
     */
    public synchronized void getPackageDependencies(Set<IPackage> packages) {
        packages.addAll(_packageDependencies);
    }
    
    public synchronized Set getFileDependencies() {
        return Collections.unmodifiableSet(_fileDependencies);
    }
    
    public synchronized boolean isConstant(IAstNode node) {
        // A node counts as constant only when a non-null value is stored for it, which
        // markAsConstant ensures.
        if (_astNode2Constant == null)
            return false;
        return _astNode2Constant.get(node) != null;
    }
    
    public synchronized IConstant getConstant(IAstNode node) {
        if (_astNode2Constant == null)
            return null;
        return (IConstant)_astNode2Constant.get(node);
    }
    
    public synchronized void markAsConstant(IAstNode node, IConstant value) {
        assert !_readOnly;
        // A null value is ignored, so it cannot hide a constant stored earlier for the same node.
        if (value == null)
            return;
        if (_astNode2Constant == null)
            _astNode2Constant = new ArrayMap<IAstNode,IConstant> (16);
        _astNode2Constant.put(node, value);
    }
    
    // Stores a constant field keyed by itself
    synchronized void setConstant(IField f)
    {
        assert !_readOnly;
        if(f == null)
            return;

        if(_astNode2Constant == null)
            _astNode2Constant = new ArrayMap<IAstNode,IConstant> (16);
        _astNode2Constant.put(f, f);
    }
    
    synchronized IField getConstant(IField f)
    {  
        if(_astNode2Constant == null)
            return null;
        return (IField)_astNode2Constant.get(f);
    }
    
    /**
     * Gets the name generator for the specified type
     * @param clazz the class that is being generated
     * @return the name generator
     */
    public synchronized JavaNameGenerator
        getNameGenerator(
            ITypeInfo clazz
        ) {
        JavaNameGenerator gen = null;
        // When the table has just been created the lookup is skipped, since it cannot hold a
        // generator yet.
        if (_nameGenerators == null)
            _nameGenerators = new ArrayMap(5);
        else 
            gen = (JavaNameGenerator)_nameGenerators.get(clazz);
        if (gen == null)
        {
            gen = new JavaNameGenerator();
            _nameGenerators.put(clazz, gen);
        }
        return gen;
    }
    
    /**
     * Not synchronized; returns null once setReadOnly has run cleanup().
     */
    public JavaScope.UnitScope getOuterScope() {
        return _outerScope;
    }
    
    /**
     * Sets the outer scope; cleared when the locator is made read-only.
     */
    public void setOuterScope(JavaScope.UnitScope outerScope) {
        _outerScope = outerScope;
    }
    
    @Override
    public synchronized Object getCookie(Object key) {
        if (_cookies == null)
            return null;
        return _cookies.get(key);
    }

    @Override
    public synchronized void setCookie(Object key, Object obj) {
        if (_cookies == null)
            _cookies = new HashMap();
        _cookies.put(key, obj);
    }
    
    /**
     * Holds whatever check result a caller set; this class only stores it.
     */
    public synchronized ICheckResult getCheckResult() {
        return _checkResult;
    }

    public synchronized void setCheckResult(ICheckResult checkResult) {
        _checkResult = checkResult;
    }
        
    public JavaSourceFile getSourceFile() {
        return _sourceFile;
    }
    
    /**
     * Only valid once the locator is read-only. With aggregateUpstream true it returns a new list
     * that combines this file's diagnostics with the AST's own list.
     */
    public synchronized DiagnosticList getDiagnosticList(boolean aggregateUpstream)
    {
        assert _readOnly;
        if (aggregateUpstream)
           return new DiagnosticList(_diagnosticList, _ast.getDiagnosticList(true));
        else
           return _diagnosticList;
    }
    
    /**
     * Checks a read-only copy so the live list stays writable, then the AST's diagnostics, and
     * returns true as soon as either reports IDE_ERROR severity.
     */
    public synchronized boolean containsErrorsSoFar()
    {
        DiagnosticList tempDiags = new DiagnosticList(_diagnosticList);
        tempDiags.setReadOnly();
        boolean diagErrors = tempDiags.hasSeverity(true, Diagnostic.Severity.IDE_ERROR);
        if (diagErrors) {
            return true;
        }
        DiagnosticList astDiags = _ast.getDiagnosticList(true);
        if (astDiags.hasSeverity(true, Diagnostic.Severity.IDE_ERROR)) {
            return true;
        }
        return false;
    }
    
    public synchronized void addDiagnostic(
        IAstNode node,
        String mesgId,
        Object... mesgArgs)
    {
        // Node diagnostics without an explicit severity are recorded as ERROR.
        addDiagnostic(node, mesgId, Diagnostic.Severity.ERROR, mesgArgs);
    }
            
    public synchronized void addDiagnostic(
        IAstNode node,
        String mesgId,
        Diagnostic.Severity severity,
        Object... mesgArgs)
    {
        // Checked before the read-only assertion, so a suppressing locator accepts diagnostics
        // even after setReadOnly.
        if (_suppressDiag)
            return;
        assert !_readOnly;
        if (node == null)
            throw new IllegalArgumentException("node cannot be null");
        // Example: for a class declaration spanning 100 to 900 whose header ends at 130, the
        // diagnostic covers 100 to 130; for a name node it starts at the name's last token.
        int start = node.getStartingOffset();
        int end = node.getEndingOffset();
        // node type 8: class declaration, only its header is marked
        if (node.getNodeType()==8)
            end=((ClassDeclaration)node).getHeaderLastToken().getEndingOffset();
        // node type 4: name, only its last token is marked
        if (node.getNodeType()==4 && node.getLastToken()!=null) {
            start = node.getLastToken().getStartingOffset();
        }
        
        _diagnosticList.add(
            start,
            end,
            mesgId,
            mesgArgs,
            severity);
    }
    
    public synchronized void
        addDiagnostic(
            IToken token,
            String mesgID
        )
    {
        assert !_readOnly;
        if (_suppressDiag)
            return;
        if (token == null)
            throw new IllegalArgumentException("token cannot be null");
        // Uses the list's add overload without a severity argument, so the severity comes from
        // that overload.
        _diagnosticList.add(
            token.getStartingOffset(),
            token.getEndingOffset(),
            mesgID,
            EMPTY_ARGS);
    }
    
    public synchronized void
        addDiagnostic(
            IToken token,
            String mesgId,
            Diagnostic.Severity severity,
            Object... mesgArgs
        )
    {
        assert !_readOnly;
        if (_suppressDiag)
            return;
        if (token == null)
            throw new IllegalArgumentException("token cannot be null");
        _diagnosticList.add(
            token.getStartingOffset(),
            token.getEndingOffset(),
            mesgId,
            mesgArgs,
            severity);
    }

    public synchronized void
        addDiagnostic(
            String mesgId,
            Diagnostic.Severity severity,
            Object... mesgArgs
        )
    {
        assert !_readOnly;
        if (_suppressDiag)
            return;
        // Offsets of -1 record a diagnostic that is not tied to any position in the source.
        _diagnosticList.add(
            -1,
            -1,
            mesgId,
            mesgArgs,
            severity);
    }
    
    /**
     * Replaces the live list outright; diagnostics added to the old list are not carried over.
     */
    synchronized void setDiagnosticList(DiagnosticList diagnosticList)
    {
        _diagnosticList = diagnosticList;
    }
    
    synchronized void setScope(JavaScope scope)
    {
        _scope = scope;
    }
    
    /**
     * Returns the scope stored by setScope, or null if none was set.
     */
    public synchronized JavaScope getPreservedScope()
    {
        return _scope;
    }
    
    public boolean suppressDiagnostics()
    {
        return _suppressDiag;
    }
    
    /**
     * Creates an empty list that shares this file's line information; nothing is recorded in this
     * locator until it is passed to addNestedDiagnosticList.
     */
    public DiagnosticList createJavaDocDiagnosticList(ILanguage language)
    {
        return new DiagnosticList(
                language,
                ((DiagnosticList) _diagnosticList).getLineInfo());
    }
    
    public void addNestedDiagnosticList(DiagnosticList dlist)
    {
        // Freezes the nested list, then merges it only when hasSeverity reports INFO severity;
        // otherwise its contents are dropped.
        dlist.setReadOnly();
        if (dlist.hasSeverity(true, Diagnostic.Severity.INFO))
            _diagnosticList.add(dlist);
    }

    public synchronized boolean isReadOnly() {
        return _readOnly;
    }
}
