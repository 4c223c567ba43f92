/*
 * Computes code-completion candidates for a cursor offset in a Java source. The public
 * getCompletions reads the token before the cursor and finds the AST path to it with
 * HelperUtils.findNode. It then either hands a JavaDoc comment to JavaDocCodeHelper or calls
 * setup. setup copies the compilation unit with bodies cut at the cursor and checks that pruned
 * tree against a dummy source file in a child CPL, keeping the resulting locator and preserved
 * scope. The private getCompletions overloads then gather members of a type, contents of a
 * package, or scope entries (locals, members, inner and imported types), and the nested *InfoImpl
 * classes wrap methods, variables, types and packages as completion entries.
 */
package javelin.java;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;
import com.bea.compiler.IScope;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.IToken;
import com.bea.compiler.client.CodeHelper;
import com.bea.languages.CompletionList;
import com.bea.languages.Language;
import com.bea.languages.java.ast.IBlock;
import com.bea.languages.java.ast.IClassBodyDeclaration;
import com.bea.languages.java.ast.ICompilationUnit;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IImportDeclaration;
import com.bea.languages.java.ast.IInitializerBlock;
import com.bea.languages.java.ast.IJavaDocComment;
import com.bea.languages.java.ast.IMethodInvocation;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.ISwitchStatement;
import com.bea.languages.java.ast.IVariableInitializer;
import com.bea.wlw.filesystem.IFile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javelin.Ast;
import javelin.CPL;
import javelin.EnvironmentBuilder;
import javelin.SourceFile;
import javelin.java.ast.ArrayInitializer;
import javelin.java.ast.Block;
import javelin.java.ast.ClassBodyDeclaration;
import javelin.java.ast.ClassDeclaration;
import javelin.java.ast.ClassInstanceCreationExpression;
import javelin.java.ast.CompilationUnit;
import javelin.java.ast.EnumConstant;
import javelin.java.ast.Expression;
import javelin.java.ast.FieldAccess;
import javelin.java.ast.FieldDeclaration;
import javelin.java.ast.ImportDeclaration;
import javelin.java.ast.InitializerBlock;
import javelin.java.ast.MethodDeclaration;
import javelin.java.ast.Statement;
import javelin.java.ast.VariableInitializer;
import javelin.java.javadoc.ast.JavaDocCodeHelper;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeSet;
import javelin.java.typesystem.Name;
import javelin.mirror.Utilities;

import workshop.util.filesystem.FS;

/**
 * Holds one completion request: the AST, cursor offset and trigger character are fixed at
 * construction, while the dummy CPL, dummy file, locator and scope are created only when setup
 * runs, and delete releases the dummy file and its CPL.
 */
class JavaCompletionHelper 

{
    /**
     * Counter shared by all instances and appended to the dummy CPL and dummy file names, so each
     * init call gets distinct names; init increments it as its last step.
     */
    private static int             INDEX                = 0;
    private final IAst             _ast;
    /**
     * Cursor offset in the source text; getCompletions inspects the token at offset - 1, and
     * copyBlock and copyInitializer prune the copied tree against this offset.
     */
    private final int              _offset;
    /**
     * A '.' makes the name before the cursor the thing whose members are completed; any other
     * character makes that name a partial identifier, so its qualifier or its context is completed
     * instead.
     */
    private final char             _completionChar;

    private final ISourceFile      _srcFile;
    private final JavaCodeHelper   _javaCodeHelper;

    /**
     * Nodes of the path from the root to the cursor; each copy method swaps an original node for
     * its copy here, so after setup the set holds the copied path nodes handed to ExtendedAst.
     */
    private Set                    _scopeNodes          = null;
    /**
     * Both are null until setup has run; the members that read them are only reached after a setup
     * call.
     */
    private JavaLocator            _locator             = null;
    JavaScope                      _scope               = null;

    /**
     * Created by init and released by delete.
     */
    private CPL                    _dummyCPL            = null;
    SourceFile                     _dummySourceFile     = null;

    /**
     * Set by delete; init throws IllegalStateException once it is true.
     */
    boolean                        _isClosed            = false;

    /**
     * Only stores its arguments; no CPL or file exists until setup calls init.
     */
    JavaCompletionHelper(ISourceFile sourceFile, IAst ast, int offset,
            char completionChar, JavaCodeHelper javaCodeHelper) {
        _ast = ast;
        _offset = offset;
        _completionChar = completionChar;
        _srcFile = sourceFile;
        _javaCodeHelper = javaCodeHelper;
    }

    /**
     * Builds the isolated environment that the pruned tree is checked in: a child CPL that uses
     * the source file's CPL as its binary path, so the project's types resolve, plus an empty
     * dummy source file in that CPL.
     */
    private void init() 

    {
        if( _isClosed ) throw new IllegalStateException( "helper has been closed" );

        // INDEX in the name keeps CPLs created by separate init calls apart.
        _dummyCPL = (CPL)
            _srcFile.getCPL().getApplication().createCPL("_##childCPL_##" + INDEX);

        _dummyCPL.initializeBinaryPaths(Collections.singletonList(_srcFile.getCPL()));

        // the dummy file is placed next to the source file, in its parent directory
        IFile iFile = _srcFile.getIFile();
        // With no file or no parent directory the path prefix stays empty.
        String filePath = "";
        if (iFile != null && iFile.getParentIFile() != null)
            filePath = iFile.getParentIFile().getDisplayPath();

        // The URL is the parent path, a marker, INDEX and the file name; for example parent P,
        // INDEX 3 and name A.java give file:P_###DUMMY###_3A.java.
        IFile dummyIFile = 
            FS.getIFile("file:" + filePath + "_###DUMMY###_" + INDEX
                + (iFile != null ? iFile.getName() : ""));
        // A JavaSourceFile source gets a JavaSourceFile dummy built with the original passed in;
        // any other file gets a dummy made by its language's createFile.
        if (_srcFile instanceof JavaSourceFile) {
            _dummySourceFile =
                new JavaSourceFile(_dummyCPL, dummyIFile, "",
                    (SourceFile) _srcFile, true, null);
        }
        else {
            _dummySourceFile = (SourceFile)
                ((Language)_srcFile
                    .getLanguage())
                    .createFile( dummyIFile, _dummyCPL );
        }
        try {
            // Loaded with empty text; the text that is checked comes from the pruned AST that
            // setup passes to checkSourceFile.
            _dummySourceFile.load(new StringReader(""));
        }
        catch (IOException ioe) {
            // TODO logging
        }

        // Incremented only after everything else, so names created inside this call share one
        // index.
        INDEX++;
    }

    /**
     * Returns null when no completion applies; otherwise a list of fields, methods, variables,
     * classes and packages, or, inside a JavaDoc comment, whatever JavaDocCodeHelper returns.
     */
    public List getCompletions()
    {


        // At offset 0 there is no character before the cursor to look at.
        if( _offset == 0 ) return null;

        // Takes the token covering offset - 1, the last character before the cursor.
        IToken curToken =
            _ast.getTokenStream().getTokenAtOffset(_offset - 1, false);

        if( curToken == null ) return null;

        // adjust the offset, or give up, depending on the token before the cursor
        int correctedOffset = _offset;
        // Token types 20, 21 and 105 directly before the cursor stop completion; type 13 moves the
        // lookup offset back; every other type keeps the cursor offset.
        switch ( curToken.getType() )
        {
            case 13:
            {
                // If findPrevToken finds an earlier type-13 token from offset - 1, completion
                // stops.
                IToken prevTokenDot = HelperUtils.findPrevToken(
                    _ast, _offset - 1, 13 );
                if ( prevTokenDot != null)
                    return null;
                // The node lookup then starts at this token rather than at the cursor.
                correctedOffset = curToken.getStartingOffset();
                IToken wsPreToken = HelperUtils.findPrevToken(
                    _ast, curToken.getStartingOffset(), 105 );
    
                // continue from just before an earlier token of type 105, if any
                if (wsPreToken != null)
                    correctedOffset = wsPreToken.getStartingOffset() - 1;
                break;
            }

            case 20:
            case 21:
            case 105:
                return null;
        }

        // The path runs from the root to the deepest node at the corrected offset; its last
        // element is the node under the cursor.
        List path = HelperUtils.findNode(_ast, correctedOffset);
        if (path == null || path.isEmpty())
            return null;

        int size = path.size();
        IName nameNode = null;
        IAstNode context = null;

        // Walks up from the parent of the last node, skipping node types 4 and 111 (which the
        // switch below casts to IName), so context is the nearest enclosing node that is not a
        // name, or null.
        for (int i = size - 2; i >= 0; --i) {
            IAstNode node = (IAstNode) path.get(i);
            if (node.getNodeType() == 4
                    || node.getNodeType() == 111)
                continue;
            context = node;
            break;
        }
        
        IAstNode last = (IAstNode) path.get(size - 1);
        switch (last.getNodeType()) {

        // A type-50 node is cast to IMethodInvocation and contributes its method name.
        case 50:

            nameNode = ((IMethodInvocation) last).getMethodName();
            break;

        case 4:
        case 111:

            nameNode = (IName) last;
            break;

        // A type-100 node is a JavaDoc comment; its nested AST is completed with the original
        // offset, not the corrected one.
        case 100: {
            IJavaDocComment comment = (IJavaDocComment) last;
            JavaDocCodeHelper javaDocHelper = new JavaDocCodeHelper(comment
                    .getNestedAst(), _javaCodeHelper);

            return javaDocHelper.getCompletions(_offset, _completionChar);
        }
        // Any other node is completed only after a '.' typed at or past its end, using the type
        // the node itself evaluates to.
        default:

            List result = null;
            if (_completionChar == '.'
                    && _offset >= last.getEndingOffset()) {

                setup(path);

                // setup leaves _scope null when the locator preserves no scope.
                if (_scope == null)
                {
                    return null;
                }

                // Passing a fresh list means an unresolved node yields an empty list rather than
                // null.
                return getCompletions(last, new ArrayList());
            }
            
            return null;
        }

        if (nameNode == null)
            return null;

        // at this point, nameNode is the name before the cursor

        setup(path);

        // After '.', the members of the name itself are completed.
        if (this._completionChar == '.') {
            return getCompletions(nameNode, context, new ArrayList());
        }
        else {
            // the qualifier corresponds to the type/field to the *left* of the cursor
            IName qualifier = nameNode.getNext();

            // Without a qualifier the partial identifier stands alone, so the enclosing context
            // decides what is completed, and an empty result falls back to scope completion.
            if ( qualifier == null )
            {
                if ( context == null )
                {
                    return null;
                }

                List result = new ArrayList();

                switch (context.getNodeType()) {
                // A type-49 context is a FieldAccess: a super access completes the super node, a
                // class-name access completes that name, and otherwise the type of the class
                // expression is completed.
                case 49: {
                    FieldAccess access = (FieldAccess) context;
                    if (access.isSuper()) {
                        getCompletions(access.getSuperNode(), access, result);
                    } else if (access.getClassName() != null) {
                        getCompletions(access.getClassName(), access, result);
                    } else {
                        getCompletions(access.getClassExpression(), result);
                    }
                    break;
                }

                // For a method invocation the receiver expression's type is completed; a null
                // receiver adds nothing, so the scope fallback below runs.
                case 50: {

                    IMethodInvocation inv = (IMethodInvocation) context;
                    getCompletions(inv.getClassExpression(), result);
                    break;
                }

                default:
                    getCompletions(context, result);
                    break;
                }

                // An empty result means no member list applied, so locals, class members and
                // visible types are offered instead.
                if (result.isEmpty())
                    return getScopeCompletion(result, path);

                return result;
            }
            else
            {
                // The name after the cursor side is partial, so completion is based on the
                // qualifier to its left.
                return getCompletions(qualifier, context, new ArrayList());
            }
        }
    }

    /*
     * <code>nameNode</code> is the name whose members are completed,
     * <code>context</code> the nearest enclosing node that is not a name.
     */
    private List getCompletions(IName nameNode, IAstNode context, List result) {

        // An unresolved name yields null rather than an empty list.
        ILocator.INameInfo info = _locator.getNameInfo(nameNode, true);
        if (info == null)
            return null;

        ITypeInfo type = null;
        boolean staticOnly = false;

        // The info type selects how the resolved object is read: 2 is cast to ITypeInfo, 3 to a
        // scope variable whose type is used, 5 to a method whose return type is used, 4 gives no
        // type, and 1 is handled below as a package.
        switch (info.getType()) {

        // A name that resolves to a type gets only static members, unless its first token has type
        // 41 or 40; either way namesType is set below.
        case 2:

            type = (ITypeInfo) info.get();

            // unless the name starts with token 41 or 40,
            if (nameNode.getFirstToken().getType() != 41
                    && nameNode.getFirstToken().getType() != 40)

                // only static members are offered

                staticOnly = true;
            break;

        case 3:

            IScope.IVariable var = (IScope.IVariable) info.get();
            type = var.getType();
            break;

        case 4:

            type = null;
            break;

        case 5:

            IMethod method = (IMethod) info.get();
            type = method.getReturnType();
            break;

        default:
            break;
        }

        // The last argument records that the qualifier named a type, which in the type overload
        // grants protected access.
        if (type != null)
            getCompletions(type, result, staticOnly, info.getType() == 2);
        else if (info.getType() == 1) {

            // Accessibility is checked against a package: the scope location when there is no user
            // type and that location is a package, otherwise the user type's package.
            IPackage contextPackage = null;
            if (_scope.getUserType() == null
                    && _scope.getLocation() instanceof IPackage)
                contextPackage = (IPackage) _scope.getLocation();
            else if (_scope.getUserType() != null)
                contextPackage = _scope.getUserType().getPackage();

            if ( contextPackage == null )

                // no package to check accessibility against

                return null;

            IPackage pkg = (IPackage) info.get();

            // When the context has node type 6 or 5, isPkgImp makes the package overload leave out
            // this file's own top-level types.
            boolean isPkgImp = (context != null)
                    && (context.getNodeType() == 6
                    ||context.getNodeType() == 5);

            getCompletions(pkg, result, isPkgImp, contextPackage);
        }

        return result;
    }

    /*
     * returns the completions when this completion isn't based on a name
     * to the left of the cursor: enum constants in a case label, or
     * local variables, members of the enclosing type and visible types.
     */
    private List getScopeCompletion(List result, List path) 

    {
        // In a case label of a switch over an enum, only that enum's fields are returned.
        if ( enumCaseCompletion( result, path ) )
        {
            return result;
        }

        // A block nested in a kept statement is not pruned, so its variables declared after the
        // cursor are left out here.
        List vars = _scope.getLocalVariables();
        // Keeps only locals declared before the cursor; for example, with the cursor at 100, a
        // variable declared at 120 is dropped.
        for (int i = 0; i < vars.size(); i++)
            if (((IScope.IVariable) vars.get(i)).getLocation().getStartingOffset() < _offset)
                result.add(vars.get(i));

		boolean inClassCreation = false;
		boolean hasVarInit = false;
		IFieldDeclaration fieldDecl = null;
        // Walks outward from the cursor skipping node types 4, 111 and 2: type 46 marks a class
        // creation, type 17 a variable initializer, and a type-10 node met after an initializer is
        // taken as the enclosing field declaration.
        for ( int i = path.size() - 2; i >= 0; --i )
        {
            IAstNode node = (IAstNode) path.get(i);
            if (node.getNodeType() == 4
                    || node.getNodeType() == 111
                    || node.getNodeType() == 2)
                continue;
            if (node.getNodeType() == 46)
                inClassCreation = true;
			else if (node.getNodeType() == 17)
			{
				hasVarInit = true;
			}
			else if (node.getNodeType() == 10
				&& hasVarInit)
			{
				fieldDecl = (IFieldDeclaration)node;
			}
        }

		// A type-1 scope is a UserTypeScope and is told which field initializer holds the cursor.
		if (_scope.getScopeType() == 1 
			&& fieldDecl != null)
		{
			((JavaScope.UserTypeScope)_scope).setInitializer(fieldDecl);
		}

        // Computed once and used for every instance member and inner type below.
        int staticness = getStaticness();

        // Phase 5 gives access to fields, methods and member types; with no user type the result
        // holds only the locals.
        IClass contextType =
			JavaScope.resolveToPhase( _scope.getUserType(), 5 );

        if (contextType == null)
            return result;
        
        List fields = contextType.getFields();
        int size = fields.size();
        // Static fields are always offered; instance fields only where the scope allows non-static
        // access at this staticness.
        for (int i = 0; i < size; i++) {
            IField field = (IField) fields.get(i);
            if (field.isStatic())
                result.add(field);
            else if (_scope.isNonStaticAccessible(field, staticness))
                result.add(field);
        }

        List methods = contextType.getMethods();
        int size1 = methods.size();
        for (int i = 0; i < size1; i++) {
            IMethod method = (IMethod) methods.get(i);

            // Methods follow the same rule as fields: static always, instance ones only where
            // non-static access is possible.
            if (method.isStatic())
                result.add(method);
            else if (_scope.isNonStaticAccessible(method, staticness))
                result.add(method);
        }
        //we also need to show all inner classes when a user types :
        //MyClass cls = new M [CTRL+SPACE]
        List innerClasses = contextType.getTypes();
        int size2 = innerClasses.size();
        for (int i = 0; i < size2; i++) {
            IClass inner = (IClass) innerClasses.get(i);
            // In a creation expression only static member types, or inner types whose outer
            // instance is reachable, can be instantiated; elsewhere every member type is added.
            if (inClassCreation) {
                if (inner.isStatic()) {
                    result.add(inner);
                } else if ( inner.isInnerClass()
                        && isInnerTypeAccessible( inner, contextType,
                            staticness ) ) {
                    result.add(inner);
                }
            } else {
                result.add(inner);
            }
        }

        // Imported types, the context package and java.lang are added after the members.
        getImportedTypes(result, contextType.getPackage());
        return result;
    }

    /**
     * Scope types -1 and 2 give staticness 1 directly; every other scope type defers to
     * JavaChecker with the scope and locator.
     */
    private int getStaticness() {
        switch (_scope.getScopeType()) {
        case -1:
        case 2:
            return 1;
        default:
            return JavaChecker.getStaticness(_scope, _locator);
        }
    }

    /**
     * Appends the types reachable without qualification: explicit imports, the context package and
     * java.lang, the package ones filtered by accessibility from contextPackage.
     */
    private List getImportedTypes(List result, IPackage contextPackage) {

        // The root is cast to ICompilationUnit, so the AST must have a compilation unit at its
        // root.
        ICompilationUnit unit = (ICompilationUnit) _ast.getRoot();
        List imports = unit.getImports();

        int size = imports.size();

        for (int i = 0; i < size; i++) {

            IImportDeclaration importDecl = (ImportDeclaration) imports.get(i);
            IName name = importDecl.getName();

            // Imports that do not resolve are skipped.
            ILocator.INameInfo info = _locator.getNameInfo(name);
            if (info == null)
                continue;

            // An on-demand package import adds that package's accessible types and subpackages; a
            // non-on-demand package name adds nothing; a single-type import adds the type without
            // an accessibility check.
            if (info.getType() == 1) {
                if (importDecl.isMultiple())
                    getCompletions((IPackage) info.get(), result, false,
                            contextPackage);
            } else if (info.getType() == 2)
                result.add(info.get());
        }

        // add implicitly imported package

        getCompletions(contextPackage, result, false, contextPackage);

        // add java.lang

        IPackage javaLangPkg = _dummyCPL.getApplication().getPackage(
                Name.JAVA_LANG);

        // The package overload returns null for a null package, and the return value is not used
        // here, so a missing java.lang only leaves those types out.
        getCompletions(javaLangPkg, result, false, contextPackage);
        return result;
    }


    /*
     *  Adds the enum constants when the cursor is in a case label of a
     *  switch over an enum type.
     */
    private final boolean enumCaseCompletion (List result, List<IAstNode> path) 
    {
        ISwitchStatement stmt = null;
        IAstNode node;
        boolean foundLabel = false;

        // Walks from the cursor node outward: types 4 and 58 are passed over and type 29 marks a
        // case label. Once a label is seen, other nodes are ignored and the next type-27 node is
        // the switch. Any other node before a label, or a type-27 node before one, returns false.
        for (int i = path.size() - 1; i >= 0; --i) {
            
            node = (IAstNode) path.get(i);
            
            switch (node.getNodeType()) {

            case 4:
            case 58:
                break;

            case 27:
                if (foundLabel)
                    stmt = (ISwitchStatement) node;
                else
                    return false;
                break;

            case 29:
                foundLabel = true;
                break;

            default:
                if (foundLabel)
                    break;
                return false;
            }

            if (stmt != null)
                break;
        }

        // The walk can reach the root without finding a switch.
        if (stmt == null)
            return false;

    	IExpression switchExpr = stmt.getSwitchExpression();
        
        // The switch expression's declared entity is read as its type; an unresolved or error type
        // gives up so the caller falls back to general scope completion.
        ITypeInfo switchType = (ITypeInfo) _locator.getDeclaredEntity(switchExpr);
        if( switchType == null || switchType.isErrorType() ) 
        {
            return false;
        }

        // Phase 1 is enough to ask isEnum; phase 5 is needed later for the fields.
        IClass switchClass = 
            (IClass)JavaScope.resolveToPhase( switchType, 1 );
        if (!switchClass.isEnum()) 
        {
            return false;
        }

        // We need the enum constant fields now
        switchClass = JavaScope.resolveToPhase( switchClass, 5 );

        // get this enum's constant fields
        List fields = switchClass.getFields();
        // Every field that getFields returns for the enum class is added.
        for (int i = 0, size = fields.size(); i < size; ++i)
        {
            result.add( fields.get( i ) );
        }

        return true;
    }

    /**
     * Adds the completions for the type that <code>node</code>
     * evaluates to.
     * @param node the node to find the completions for
     * @param result the list in which to place the completions
     * @return <code>result</code>
     */
    final List getCompletions( IAstNode node, List result )
    {
        // A null node adds nothing, which lets callers pass optional receivers such as a missing
        // class expression.
        if (node == null)
        {
            return result;
        }
        ITypeInfo type = null;
        // Only node types 0, 45, 46, 50, 51 and 52 are resolved; any other node, or an entity that
        // is not a type, adds nothing.
        switch (node.getNodeType())
        {
            case 0:
            case 45:
            case 46:
            case 50:
            case 51:
            case 52:
            {
                IDeclaredEntity entity = _locator.getDeclaredEntity(node, true);
            	if (entity == null)
                {
            		return result;
            	}
                if( entity instanceof ITypeInfo ) type = (ITypeInfo)entity;
                break;
            }
            
        }
        if (type != null)
        {
            // Always completed as an expression: instance members included and protected access
            // decided by subclass rules.
            getCompletions(type, result, false, false);
        }
        return result;
    }

    private List getCompletions( IPackage pkg, List result, 
				 boolean isPkgImp, IPackage contextPackage ) 
    {
        // A null package or context package gives null, and nothing is added.
        if ((pkg == null) || (contextPackage == null)) return null;

        // Names of resolved types in this package, so a subpackage with the same name as a type is
        // not offered.
        Set                typeNames  = new HashSet();
        ITypeSet[]         types      = pkg.getTypeSets();
        ITypeInfo[] topLevelTypes = _locator.getTopLevelClasses();
        
        for (int i = 0; i < types.length; i++) 
        {
            // Each type set is resolved against the source file's CPL; an unresolved set adds
            // nothing and its name is not recorded.
            ITypeInfo winner = types[i].getType(_srcFile.getCPL());
            if (winner != null) {
                boolean add = true;
                // Inside a package import, this file's own top-level types are skipped.
                if (isPkgImp) {
                    for (int j = 0; j < topLevelTypes.length; j++) {
                        if (winner == topLevelTypes[j]) {
                            add = false;
                            break;
                        }
                    }
                }
                if (add) {
                    // Resolved to phase 2 for the access check from the context package.
                    IClass clazz = JavaScope.resolveToPhase(
                        winner, 2 );
                    if( clazz.isAccessibleFrom( contextPackage ) )
                    {
                        result.add(clazz);
                    }
                }
                // The name is recorded even for a skipped or inaccessible type, so a same-named
                // subpackage is still hidden.
                typeNames.add(winner.getName());
            }
        }

        IPackage[] subPkgs = pkg.getSubPackages();
        for (int i = 0; i < subPkgs.length; i++) 
        {
            if (!typeNames.contains(subPkgs[i].getName())) 
            {
                IPackage subPkg = subPkgs[i];

                ITypeSet[] typeSet = subPkg.getTypeSets();

                // Outside a package import every subpackage is included. Inside one, a subpackage
                // whose type-set count differs from the number of top-level types is included at
                // once; for example 2 top-level types and 3 type sets. Otherwise it is included
                // only if some resolved type in it is not one of this file's top-level types.
                boolean include = isPkgImp ?
                    typeSet.length != topLevelTypes.length : true;
                if (isPkgImp) 
                {
                    for (int j = 0; j < typeSet.length && !include; j++)
                    {
                        ITypeInfo subType = typeSet[j].getType(_srcFile.getCPL());
                        if (subType != null) {
                            include = true;
                            for (int k = 0; k < topLevelTypes.length; k++) {
                                if (subType == topLevelTypes[k]) {
                                    include = false;
                                    break;
                                }
                            }
                        }
                    }
                }
                if( include )
                {
                    result.add( subPkg ) ;
                }
            }
        }

        return result;
    }

    /**
     * Add the accessible members of the type to the completions. For a
     * type name only static members, enum constants and member types are added.
     * @param type a user type.  Enums are allowed and add the enum
     *   constant fields to the completions.
     * @param namesType the qualifier is a type name, this or super
     */
    private List getCompletions( ITypeInfo type, List result, boolean isTypeName, boolean namesType ) 

    {
        // Note that the scope class may be null but then this must be a type name
        IClass contextType = 
            JavaScope.resolveToPhase( _scope.getUserType(), 2 );
        // Without a user type in scope, only a type-name completion continues; an expression
        // completion returns null.
        if (contextType == null && !isTypeName) {
            return null;
        }

        // Used only for the inner-type check below.
        int staticness = getStaticness();

        // Phase 5 makes fields, methods and member types available.
        IClass clazz = 
            JavaScope.resolveToPhase(type, 5 );

        // A type name, this or super reaches protected members as the context type's body does;
        // an expression needs a type that is the context type or its subclass. Without a context
        // type there is no protected access.
        boolean isProtectedAccessible = 
            (contextType == null ) ? false :
            (namesType) ? true :
            JavaChecker.isProtectedAccessible( clazz, contextType );

        // Non-constant fields and methods need to be static when a type name was given, and must
        // pass the scope's access check with the protected flag computed above.
        List fields = clazz.getFields();
        int size = fields.size();

        for( int i = 0; i < size; i++ ) 

        {
            IField field = (IField)fields.get(i);

            // Enum constants are offered only after a type name, never after an expression.
            if( field.isEnumConstant() ) 

            {
                if( isTypeName )
                {
                    result.add( field );
                }
            }
            else if( (!isTypeName || field.isStatic()) && 
                _scope.accessible( field, isProtectedAccessible ) )
            {
                result.add( field );
            }
        }

        List methods = clazz.getMethods();
        int size1 = methods.size();
        for (int i = 0; i < size1; i++) 
        {
            IMethod method = (IMethod)methods.get(i);

            if( (!isTypeName || method.isStatic()) &&
                _scope.accessible( method, isProtectedAccessible ))
            {
                result.add( method );
            }
        }

        List innerClasses = clazz.getTypes();
        // Member types are listed only after a type name; non-static inner ones also need a
        // reachable outer instance from the context type.
        if (isTypeName) 
        {
            int size2 = innerClasses.size();
            for (int i = 0; i < size2; i++) 
            {
                IClass inner = (IClass)innerClasses.get(i);
                if ((!inner.isInnerClass() ||
                     isInnerTypeAccessible( inner, contextType, staticness )) && 
                        _scope.accessible( inner, isProtectedAccessible ) )
                {
                    result.add( inner );
                }
            }
        }
        return result;
    }

    private boolean isInnerTypeAccessible( IClass type, 
            IClass scopeClass, int staticness ) 
    {
        // With no scope class there is no enclosing instance to supply.
        if( scopeClass == null ) 
        {
            return false;
        }
        // Walks out from the scope class through its enclosing classes, each resolved to phase 2,
        // until one is a subclass of the inner type's outer type, or none remains.
        Name requiredOuter = type.getOuterType().getName();
        IClass instance = null;
        for( instance = scopeClass;
            instance != null && !instance.isSubclassOf(requiredOuter);
            instance = JavaScope.resolveToPhase(
                instance.getOuterClass(), 2)
        ) 
        {
            // walk out to the enclosing class that is a subclass of the required outer type
        }
        // That class must give a this reference at this staticness (hasThis is told whether it is
        // the scope class itself) and be reachable as an outer this from the scope class.
        if( instance != null 
            && JavaChecker.hasThis(scopeClass.equals(instance), staticness)
            && JavaChecker.hasOuterThis(scopeClass, instance) ) 
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the local variables in scope when the nearest node on the path at offset, after
     * skipping node types 1, 2, 3, 4 and 7, has type 14 or 11 (the types copyDeclaration copies as
     * method declarations); otherwise null.
     */
    List getParameterCompletions(int offset) {

        List path = HelperUtils.findNode(_ast, offset);
        if (path == null || path.isEmpty())
            return null;

        IAstNode context = null;

        for (int i = path.size() - 1; i >= 0; --i) {

            IAstNode node = (IAstNode) path.get(i);
            switch (node.getNodeType()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                continue;
            default:
                context = node;
                break;
            }
            // The break in the switch leaves only the switch; this one ends the loop once a
            // context is set.
            break;
        }

        if (context == null)
            return null;

        switch (context.getNodeType()) {

        case 14:
        case 11:

            // setup runs here so that the scope reflects the pruned method.
            setup(path);
            if (_scope == null)
                return null;

            return _scope.getLocalVariables();

        default:
            break;
        }

        return null;
    }

    /**
     * Must run before _locator or _scope are read; each call runs init again and builds a new
     * dummy CPL and file.
     */
    private void setup(List path) {

        if (path == null || path.isEmpty())
            return;

        init();

        // Seeded with the original path; the copy methods below replace each original they
        // rebuild, so the set ends up naming the copied path nodes.
        _scopeNodes = new HashSet(path);

        IAstNode root = _ast.getRoot();

        CompilationUnit copiedRoot = copyCompilationUnit((CompilationUnit) root);

        // The pruned tree reuses the original token stream and line info; only the node structure
        // is new.
        Ast prunedAst = new ExtendedAst(_ast.getTokenStream(), _ast
                .getTokenStream().getAbsoluteLineInfo(), _scopeNodes);

        prunedAst.setRoot(copiedRoot);

        // Checking against the dummy file keeps the analysis of the pruned tree apart from the
        // real source file.
        _locator = (JavaLocator) _javaCodeHelper.getEnvironment()
                .checkSourceFile(_dummySourceFile, prunedAst);

        // May be null; the public entry points return null in that case.
        _scope = _locator.getPreservedScope();
    }

    private CompilationUnit copyCompilationUnit(CompilationUnit origUnit) {

        List origClasses = origUnit.getClasses();

        // A unit without classes is returned as is, so _scopeNodes keeps the original unit.
        if (origClasses.isEmpty())
            return origUnit;

        ClassDeclaration origClassDecl, newClassDecl;

        List newClasses = new ArrayList(origClasses.size());

        int size = origClasses.size();
        for (int i=0;i < size;i++) {
            origClassDecl = (ClassDeclaration) origClasses.get(i);
            newClassDecl = copyClassDeclaration(origClassDecl);
            newClasses.add(newClassDecl);
        }

        // Package and imports are shared with the original; only the classes are rebuilt.
        CompilationUnit newUnit = new CompilationUnit(origUnit.getPackage(),
                origUnit.getImports(), newClasses);

        if (_scopeNodes.contains(origUnit)) {
            _scopeNodes.remove(origUnit);
            _scopeNodes.add(newUnit);
        }

        return newUnit;
    }

    private ClassBodyDeclaration copyDeclaration( IClassBodyDeclaration decl ) 
    { 
        // Node types 8, 10, 13, 11 and 14 are copied; any other type throws IllegalStateException.
        switch( decl.getNodeType() ) 
        {
            case 8:
            return copyClassDeclaration( (ClassDeclaration)decl );

            case 10:
            return copyFieldDeclaration( (FieldDeclaration)decl );

            case 13:
            return copyInitializerBlock( (InitializerBlock)decl );

            case 11:
            case 14:
            return copyMethodDeclaration( (MethodDeclaration)decl );

            default:
            throw new IllegalStateException(
                "unexpected class body declaration node type " +
                decl.getNodeType());
        }
    }

    private InitializerBlock copyInitializerBlock( IInitializerBlock origBlock ) 
    {
        Block newBlock = copyBlock( origBlock.getBody() );
        // copyBlock returns null only for a null body; the initializer is then left out of the
        // copied class.
        if( newBlock == null ) return null;

        InitializerBlock newInitBlock = 
            new InitializerBlock( newBlock, origBlock.isStatic() );

        if( _scopeNodes.contains( origBlock ) ) 

        {
            _scopeNodes.remove( origBlock );
            _scopeNodes.add( newInitBlock );
        }
        return newInitBlock;
    }

    private ClassDeclaration copyClassDeclaration(ClassDeclaration origDecl) { 

        List<ClassBodyDeclaration> origBodyDecls = origDecl.getBodyDeclarations();
        List<EnumConstant> origEnumConstants = origDecl.getEnumConstants();

        // Nothing to prune, so the original is returned and stays in _scopeNodes.
        if (origBodyDecls.isEmpty() && origEnumConstants.isEmpty()) return origDecl;

        List<ClassBodyDeclaration> newBodyDecls = new ArrayList<ClassBodyDeclaration>(origBodyDecls.size());
        List<EnumConstant> newEnumConstants = new ArrayList<EnumConstant>(origEnumConstants.size());

        int size = origBodyDecls.size();
        for (int i=0;i < size;i++) {
            ClassBodyDeclaration origBodyDecl = origBodyDecls.get(i);
            ClassBodyDeclaration newBodyDecl = copyDeclaration( origBodyDecl );
            // A declaration whose copy is null is left out of the copied class.
            if( newBodyDecl != null )
            {
                newBodyDecls.add(newBodyDecl);
            }
        }
        int size1 = origEnumConstants.size();
        for (int i=0;i < size1;i++) {
            EnumConstant origEnumConst = origEnumConstants.get(i);
            EnumConstant newBodyDecl = copyEnumConstant( origEnumConst );
            if( newBodyDecl != null )
            {
                newEnumConstants.add(newBodyDecl);
            }
        }

        // Everything except the body declarations and enum constants is shared with the original.
        ClassDeclaration newClassDecl = 
            new ClassDeclaration( origDecl.getNameNode(),
                                  origDecl.getDeclarationType(),
                                  origDecl.getModifiers(),
                                  origDecl.getSuperClassType(),
                                  origDecl.getInterfaceTypes(),
                                  newBodyDecls,
                                  newEnumConstants,
                                  origDecl.getAnnotations(),
                                  origDecl.getTypeParameters());

        if (_scopeNodes.contains(origDecl)) {
            _scopeNodes.remove(origDecl);
            _scopeNodes.add(newClassDecl);
        }

        return newClassDecl;
    }

    private EnumConstant copyEnumConstant( EnumConstant origEConst ) 
    {
        List<ClassBodyDeclaration> origBodyDecls = origEConst.getBodyDeclarations();

        // A constant without a body is returned as is.
        if (origBodyDecls.isEmpty()) return origEConst;

        List<ClassBodyDeclaration> newBodyDecls = new ArrayList<ClassBodyDeclaration>(origBodyDecls.size());

        int size = origBodyDecls.size();
        for (int i=0;i < size;i++) {
            ClassBodyDeclaration origBodyDecl = origBodyDecls.get(i);
            ClassBodyDeclaration newBodyDecl = copyDeclaration( origBodyDecl );
            if( newBodyDecl != null )
            {
                newBodyDecls.add(newBodyDecl);
            }
        }

        // Name and arguments are shared; only the body is rebuilt.
        EnumConstant newEConst = 
            new EnumConstant( origEConst.getName(),
                              origEConst.getArguments(),
                              newBodyDecls );

        if (_scopeNodes.contains(origEConst)) {
            _scopeNodes.remove(origEConst);
            _scopeNodes.add(newEConst);
        }

        return newEConst;
    }

    private FieldDeclaration copyFieldDeclaration( FieldDeclaration origDecl ) 
    {
        // A new declaration is always built; its initializer survives only when it spans the
        // cursor, so other fields appear without initializers in the pruned tree.
        FieldDeclaration newDecl = new FieldDeclaration( origDecl.getModifiers(),
            origDecl.getNameNode(),
            origDecl.getType(),
            origDecl.getAnnotations(),
            copyInitializer( origDecl.getInitializer() ));

        if (_scopeNodes.contains(origDecl)) {
            _scopeNodes.remove(origDecl);
            _scopeNodes.add(newDecl);
        }

        return newDecl;
    }

    private VariableInitializer copyInitializer(IVariableInitializer origInit) {

        // new initializer will be null if
        // original initializer doesnt
        // contain offset

        if (origInit == null)
            return null;

        // Both ends are inclusive; an initializer from 20 to 35 is kept for any offset from 20
        // through 35.
        if (!(origInit.getStartingOffset() <= _offset && origInit
                .getEndingOffset() >= _offset))
            return null;

        // Elements are copied recursively, and a new array initializer is built only when some
        // element changed.
        if (origInit.isArray()) {

            ArrayInitializer origArrayInit = (ArrayInitializer) origInit
                    .getArrayInitializer();
            boolean copy = false;

            List inits = origArrayInit.getInitializerList();
            List newInits = new ArrayList(inits.size());

            int size = inits.size();
            for (int i = 0; i < size; i++) {
                VariableInitializer origSubInit = (VariableInitializer) inits
                        .get(i);
                VariableInitializer newSubInit = copyInitializer(origSubInit);
                // an element without the offset is kept as it is
                if (newSubInit == null)
                    newSubInit = origSubInit;

                // For example, with elements at 10-15 and 20-40 and offset 30, only the second is
                // rebuilt, so copy becomes true.
                copy = copy || (origSubInit != newSubInit);
                newInits.add(newSubInit);
            }

            if (copy)
                return new VariableInitializer(new ArrayInitializer(newInits));
            else
                return (VariableInitializer) origInit;
        }

        // A type-46 expression is a class instance creation whose anonymous body is pruned; any
        // other expression is kept unchanged.
        if (origInit.getInitializerExpression().getNodeType() == 46) {

            Expression newExpr = copyCreationExpr((ClassInstanceCreationExpression) origInit
                    .getInitializerExpression());

            if (newExpr == origInit.getInitializerExpression())
                return (VariableInitializer) origInit;

            return new VariableInitializer(newExpr);

        } else
            return (VariableInitializer) origInit;
    }

    private ClassInstanceCreationExpression copyCreationExpr(
            ClassInstanceCreationExpression origExpr) {

        // Without an anonymous body there is nothing to prune.
        if (origExpr.hasBody() == false)
            return origExpr;

        // the origDecls in a creation expr, i.e.
        //
        // new Foo() {
        // --origDecl1--
        // --origDecl2--
        // };

        List body = origExpr.getBodyDeclarations();
        List newBody = new ArrayList();

        boolean copy = false;

        int size = body.size();
        for (int i = 0; i < size; ++i) {

            ClassBodyDeclaration origDecl = (ClassBodyDeclaration) body.get(i);
            ClassBodyDeclaration copyDecl = copyDeclaration(origDecl);

            // A dropped declaration also counts as a change.
            if (copyDecl == null)
                copy = true;
            else {
                copy = copy || origDecl != copyDecl;
                newBody.add(copyDecl);
            }
        }

        // The original is reused when nothing changed, so _scopeNodes keeps pointing at it.
        if (copy) {

            ClassInstanceCreationExpression newExpr = new ClassInstanceCreationExpression(
                    origExpr.getQualifier(), origExpr.getType(), origExpr
                            .getTypeArguments(), origExpr.getArguments(), true,
                    newBody);

            if (_scopeNodes.contains(origExpr)) {
                _scopeNodes.remove(origExpr);
                _scopeNodes.add(newExpr);
            }

            return newExpr;
        } else
            return origExpr;

    }

    private MethodDeclaration copyMethodDeclaration(MethodDeclaration origDecl) {

        // The body is pruned by copyBlock; a null body stays null.
        Block body = copyBlock(origDecl.getBody());

        MethodDeclaration newMethod = new MethodDeclaration(origDecl
                .getNameNode(), origDecl.isMethod(), origDecl.getModifiers(),
                origDecl.getReturnType(), origDecl.getThrowList(), origDecl
                        .getParameters(), body, origDecl.getAnnotations(), origDecl.getTypeParameters());

        if (_scopeNodes.contains(origDecl)) {
            _scopeNodes.remove(origDecl);
            _scopeNodes.add(newMethod);
        }

        return newMethod;
    }

    /**
     * Returns null only for a null block. A block whose range does not contain _offset becomes an
     * empty block, which empties the bodies the cursor is not in. Inside the containing block,
     * statements starting after _offset are dropped. For example, statements starting at 10, 40
     * and 90 with an offset of 50 leave the first two. Kept statements are the original objects,
     * so blocks nested in them are not pruned; getScopeCompletion leaves out their later variables.
     */
    private Block copyBlock(IBlock origBlock) {

        if (origBlock == null)
            return null;

        List newStmtList = new ArrayList();

        if (!(origBlock.getStartingOffset() <= _offset && origBlock
                .getEndingOffset() >= _offset))
            return new Block(newStmtList);

        List origStmts = origBlock.getStatementList();
        int size = origStmts.size();

        for (int i = 0; i < size; ++i) {

            Statement origStmt = (Statement) origStmts.get(i);
            // The loop stops at the first statement starting past the cursor, so any statements
            // after it are dropped too.
            if (origStmt.getStartingOffset() > _offset)
                break;

            newStmtList.add(origStmt);
        }

        Block newBlock = new Block(newStmtList);

        if (_scopeNodes.contains(origBlock)) {
            _scopeNodes.remove(origBlock);
            _scopeNodes.add(newBlock);
        }

        return newBlock;
    }

    /**
     * Marks the helper closed first, so even a helper that never ran setup refuses init later.
     * Deletes the dummy CPL and then the dummy file; an IOException from the file is rethrown
     * unchecked.
     */
    public void delete() {

        _isClosed = true;

        if (_dummySourceFile == null)
            return;

        IFile dummyIFile = _dummySourceFile.getIFile();

        _dummySourceFile.getCPL().delete(Collections.EMPTY_SET);
        // Clearing the field makes a second delete return early.
        _dummySourceFile = null;

        if (dummyIFile != null) {
            try {
                dummyIFile.delete();
            } catch (java.io.IOException ioe) {
                throw new RuntimeException( ioe );
            }
        }

    }

    /**
     * Runs delete when the object is collected; delete returns at once when no dummy file exists.
     */
    @Override
    public void finalize() throws Throwable {

        delete();
        super.finalize();
    }

/**
 * Completion entry for a method or constructor, typed METHOD; parameter and return-type entries
 * are built anew on each call.
 */
static class MethodInfoImpl
    extends CompletionList.CompletionInfoBase
    implements CodeHelper.MethodInfo
{
    private final IMethod _method;
    private final EnvironmentBuilder _env;
    MethodInfoImpl( IMethod method, EnvironmentBuilder env )
    {
        // The id passed to the base is the method's ID, which format prints, while getID below
        // returns the signature.
        super( null, method.getID(), null, CodeHelper.InfoType.METHOD );
        _method = method;
        _env = env;
    }
    @SuppressWarnings("unchecked")
    public List<CodeHelper.VariableInfo> getParameters()
    {
        // Names and types are paired by index, over the number of names.
        List paramNames = _method.getParameterNames();
        List paramTypes = _method.getParameterTypes();
        List<CodeHelper.VariableInfo> result = 
                new ArrayList<CodeHelper.VariableInfo>(paramNames.size());
        for (int i=0,size=paramNames.size();i < size;i++) {
            String name = (String)paramNames.get(i);
            ITypeInfo type = (ITypeInfo)paramTypes.get(i);
            CodeHelper.Variable var = new JavaScope.Variable(name, type, null);
            result.add(new VariableInfoImpl(var, _env));
        }
        return result;
    }
    public CodeHelper.TypeInfo getReturnType()
    {
        // A constructor has no return type, so format omits it.
        return isConstructor() ? null : 
            new TypeInfoImpl(_method.getReturnType(), _env);
    }
    public boolean isConstructor() { return _method.isConstructor(); }
    public boolean isMethod() { return _method.isMethod(); }

    /** The signature, so that overloads differ. */
    @Override
    public String getID() { return _method.getSignature(); }

    @Override
    public String format()
    {
        StringBuilder builder = new StringBuilder();
        CodeHelper.TypeInfo returnType = getReturnType();
        if (returnType != null)
        {
            builder.append(returnType.format() + " ");
        }
        // For id m, a return type formatted as int and parameters formatted as a and b, the result
        // is "int m (a, b)".
        builder.append(_id + " (");
        List<CodeHelper.VariableInfo> params = getParameters();
        for (int i = 0,size=params.size();i < size;i++)
        {
            if (i > 0)
                builder.append(", ");
            builder.append(params.get(i).format());
        }
        builder.append(')');
        return builder.toString();
    }

    @Override
    public Object get() {
        // Returns a wrapper of the method for the environment, not the method itself.
        return Utilities.createWrapper(_method, _env);
    }
}

/**
 * Exactly one of _field and _var is non-null, depending on the constructor. A field has
 * InfoType.FIELD, a local variable or parameter InfoType.VARIABLE.
 */
static class VariableInfoImpl
    extends CompletionList.CompletionInfoBase
    implements CodeHelper.VariableInfo
{
    private final IField _field;
    private final CodeHelper.Variable _var;
    private final EnvironmentBuilder _env;
    VariableInfoImpl(IField field, EnvironmentBuilder env )
    {
        super( null, field.getID(), null, CodeHelper.InfoType.FIELD );
        _field = field;
        _var = null;
        _env = env;
    }
    VariableInfoImpl(CodeHelper.Variable var, EnvironmentBuilder env )
    {
        super( null, var.getName(), null, CodeHelper.InfoType.VARIABLE );
        _field = null;
        _var = var;
        _env = env;
    }
    /**
     * The type comes from whichever of the two fields the constructor set.
     */
    private ITypeInfo retrieveType() {
        return _field == null ? _var.getType() : _field.getType();
    }
    public CodeHelper.TypeInfo getType() {
        return new TypeInfoImpl(retrieveType(), _env);
    }
    public boolean isField() {
        return _field != null;
    }
    public boolean isParameterOrVariable() {
        return _var != null;
    }

    @Override
    public String format()
    {
        // For example, a variable whose type's simple name is String and whose id is name gives
        // "String name".
        return retrieveType().getSimpleName() + " " + _id;
    }

    @Override
    public Object get() {
        // A field is wrapped for the environment; a local variable or parameter is returned as is.
        if (isField())
            return Utilities.createWrapper(_field, _env);
        else
            return _var;
    }
}

/**
 * Type entry whose id is the simple name and whose formatted string is the display name; the two
 * getters read those back.
 */
static class TypeInfoImpl
    extends CompletionList.CompletionInfoBase
    implements CodeHelper.TypeInfo
{
    private final EnvironmentBuilder _env;
    private final ITypeInfo _type;
    TypeInfoImpl( ITypeInfo type, EnvironmentBuilder env )
    {
        super( null, type.getSimpleName(), type.getDisplayName(), CodeHelper.InfoType.TYPE );
        _type = type;
        _env = env;
    }
    public String getFullyQualifiedName() { return _formattedString; }
    public String getSimpleName() { return _id; }

    @Override
    public Object get() {
        // Returns a mirror type for the environment rather than the type info itself.
        return Utilities.createMirrorType(_type, _env);
    }
}

/**
 * Package entry whose id is the package's local name and whose formatted string is its full name.
 */
static class PackageInfoImpl
    extends CompletionList.CompletionInfoBase
{
    private final EnvironmentBuilder _env;
    private final IPackage _pkg;
    PackageInfoImpl( IPackage pkg, EnvironmentBuilder env )
    {
        super(null, pkg.getLocalName(), pkg.getName().toString(),
                CodeHelper.InfoType.PKG );
        _pkg = pkg;
        _env = env;
    }
    @Override
    public Object get() {
        // Returns a wrapper of the package for the environment.
        return Utilities.createWrapper(_pkg, _env);
    }
}
}
