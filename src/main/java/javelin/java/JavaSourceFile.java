/*
 * Compiles one Java source file inside a build: it lexes and parses the text, builds a per-check
 * JavaLocator that holds this file's unresolved top-level classes and scopes, resolves types on
 * demand, checks them, runs annotation processors and translates the classes to code. The public
 * check entry reaches the private _check, which calls fullResolve, then initForResolve, then
 * createUnresolvedTypes, and then incResolve for each top-level class, before JavaChecker and
 * aptDispatch run. After each check the file compares its new named types, file dependencies and
 * package dependencies with those of the previous check. It drops stale registrations and adds
 * dependent files to the caller's outdated set. State is shared across threads under three
 * monitors: getLock() for fields, _resolveLock for locator creation and _checkLock for full
 * resolution and dependency updates.
 */
package javelin.java;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ICodegenResult;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.formatting.IColumnCounter;
import com.bea.compiler.formatting.ISourceFormatter;
import com.bea.compiler.options.IOptions;
import com.bea.languages.formatting.SourceFormatter;
import com.bea.languages.java.IJavelinAnnotationProcessor;
import com.bea.languages.java.IJavelinAnnotationProcessorFactory;
import com.bea.languages.java.ast.IAnnotationInstance;
import com.bea.languages.java.ast.IAnnotationMemberValue;
import com.bea.languages.java.ast.IClassBodyDeclaration;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.ICompilationUnit;
import com.bea.languages.java.ast.IEnumConstant;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.languages.java.ast.IModifiers;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.Application;
import javelin.Ast;
import javelin.CPL;
import javelin.CodegenResult;
import javelin.FileListenerWrapper;
import javelin.Javelin;
import javelin.JavelinUtil;
import javelin.ResolveLock;
import javelin.SourceFile;
import javelin.client.NullClientContext;
import javelin.java.ast.ClassDeclaration;
import javelin.java.ast.CompilationUnit;
import javelin.java.ast.JavaNode;
import javelin.java.ast.JavaParser;
import javelin.java.ast.NameNode;
import javelin.java.ast.TypeParameter;
import javelin.java.codegen.BeAst;
import javelin.java.codegen.IRTranslator;
import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.DeclaredEntity;
import javelin.java.typesystem.Field;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IAnnotationValue;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.Name;
import javelin.java.typesystem.Package;
import javelin.java.typesystem.TypeVariable;
import javelin.java.typesystem.UnresolvedClass;
import javelin.mirror.TypeDeclarationImpl;
import javelin.mirror.Utilities;
import javelin.mirror.apt.AnnotationProcessorEnvironmentImpl;
import javelin.text.StringTextBuffer;
import javelin.util.FileSystemUtil;

import org.apache.beehive.controls.runtime.generator.apt.TwoPhaseAnnotationProcessor;

import workshop.util.ArrayMap;
import workshop.util.filesystem.FS;

/**
 * Adds Java-specific resolution state to the generic SourceFile; the mutable fields below are read
 * and written under getLock() unless a comment says otherwise.
 */
public class JavaSourceFile extends SourceFile
{
    /**
     * Monitor that lets only one thread at a time build the locator in initForResolve; delete also
     * takes it so that it waits for pending resolves.
     */
    private final Object _resolveLock = new Object();
    /**
     * Created lazily and keyed by both types and fields: types map to ResolveLock objects and
     * fields map to plain Object monitors. _check sets it to null at the end of each check, so
     * locks never outlive one resolution pass.
     */
    private Map _resolveTypeLocks = null; // map from types and fields to their locks
    /**
     * Non-null only while a resolve or check is running; volatile so that getPackageDeps and
     * hasErrors can read it without taking the file lock.
     */
    volatile JavaLocator _locator; /* set to null before we finish check */
    /**
     * The read-only locator of the last check, kept for getLocator; lex, incLex and unload clear
     * it because new text makes its AST mappings stale.
     */
    JavaLocator _oldLocator;
    /**
     * Named types produced by the last completed check; null until the first check finishes, and
     * the base that TypeDiff and getRemovedTypes/getNewTypes compare against.
     */
    private IClass[] _prevNamedClasses; 
    /**
     * Package dependencies of the last check; volatile because getPackageDeps reads it without the
     * lock.
     */
    private volatile Package[] _prevPackageDeps;
    /**
     * Snapshot of forward file dependencies taken when the locator is built; _check subtracts the
     * new dependencies from it to find ones to remove.
     */
    private Set /* <IJavelinFile> */ _prevFileDeps; 
    /**
     * Class name inferred from the path plus the package anti-dependencies gathered at
     * construction; handlePreCompilationData reads it once and then sets it to null.
     */
    private PreCompilationData _preCompData;
    // true while a check of this file is running
    private boolean _inCheck = false; 

    /**
     * Source file that generated this one; a non-null value is what makes isGenerated return true.
     */
    protected SourceFile _author; 

    /**
     * Passes extraInfo=false, so on a command-line build no class name is inferred from the path
     * and no pre-compilation data is created.
     */
    public JavaSourceFile(javelin.CPL cpl, IFile ifile)
    {
        this(cpl, ifile, false, null);
        assert JavelinUtil.assertCallAllowed();
    }

    /**
     * When extraInfo is set or the build is not command line, infers the file's fully qualified
     * class name from its path below the source root. It registers an UnresolvedClass under that
     * name so other files can find the type before this one is parsed. Example: root "/src" and
     * file "/src/a/b/C.java" give localName "a/b/C.java", which splits into [a, b, C.java]; the
     * last element is cut at the extension, producing the name a.b.C.
     */
    private JavaSourceFile(javelin.CPL cpl, IFile ifile, boolean extraInfo, String localName)
    {
        super(cpl, ifile, cpl.getApplication().getJavelin().getJavaLanguage());
        UnresolvedClass unknownGuy = null;
        Set packageAntiDeps = new HashSet();
        if (extraInfo || !_cpl.getApplication().getJavelin().isCommandline())
        {
            if (localName == null)
            {
                String ifileStr = ifile.toString();
                IFile root = getSourceRoot(ifile);
                // calculate localName since it is not passed in
                if (root != null)
                {
                     // The +1 skips the separator that follows the root path.
                     localName = ifileStr.substring(root.toString().length() + 1, ifileStr.length());
                }
            }
            if (localName != null)
            {
                String[] eleArray = _cpl.split(localName, File.separatorChar);
                String baseName = ifile.getName();
                String extension = ifile.getNameExtension(true);
                // The last path element is cut at the first occurrence of the extension string,
                // which leaves the bare type name.
                int extensionIndex = baseName.indexOf(extension);
                eleArray[eleArray.length - 1] = baseName.substring(0, extensionIndex);
                unknownGuy = new UnresolvedClass(_cpl.getApplication().toName(eleArray), this);
                try
                {
                    // The application fills packageAntiDeps during this call;
                    // handlePreCompilationData later adds those files to the outdated set.
                    _cpl._app.addTypeWithDependencies(unknownGuy, packageAntiDeps);
                }
                catch (DuplicateSourceTypesException dste)
                {
                    // not sure what to do here since there's not
                    // really a locatorBase to call addDiagnostic()
                    _cpl._app.removeType(unknownGuy);
                }
            }
            // Pre-compilation data is always created in this branch; its inferred class is null
            // when no local name could be worked out.
            if (unknownGuy != null)
                _preCompData = new PreCompilationData(unknownGuy, packageAntiDeps);
            else
                _preCompData = new PreCompilationData(null, Collections.EMPTY_SET);
        }
    }

    /**
     * The string argument is wrapped in a StringTextBuffer and becomes the file's in-memory text,
     * with no read from disk.
     */
    public JavaSourceFile(javelin.CPL cpl, IFile ifile, String name, SourceFile author, 
                          boolean generated, String localName)
    // should ONLY be called from framework!
    {
        this(cpl, ifile, new StringTextBuffer(name), author, generated, localName);
        assert JavelinUtil.assertCallAllowed();
    }

    /**
     * Forces extraInfo to true, so a class name is inferred even on command-line builds. For
     * generated files the pre-compilation data is then dropped, so addTypesToList and
     * handlePreCompilationData ignore the inferred class.
     */
    JavaSourceFile(javelin.CPL cpl, IFile ifile, ITextBuffer buf, SourceFile author, 
                   boolean generated, String localName)
    {
        this(cpl, ifile, true, localName);
        assert JavelinUtil.assertCallAllowed();
        // Stores the supplied buffer in the superclass's in-memory content field.
        _inMemoryCruft  = buf;
        if (generated) _preCompData = null;
        _author = author;
    }

    @Override
    protected ITokenStream lex(ITextBuffer buf)
    {
        // A new token stream makes the retained locator's node mappings invalid.
        _oldLocator = null;
        return new JavaLexer(buf, getLanguage(), _loaded).lex();
    }

    /**
     * Relexes only the edited region, described by the starting offset and the deleted and
     * inserted sizes, and reuses the unchanged tokens of the old stream.
     */
    @Override
    protected ITokenStream incLex(ITokenStream oldTokenStream,
                                  int startingOffset, int deletedSize, int insertedSize)
    {
        _oldLocator = null;
        return (new JavaLexer(_textBuffer,
                              oldTokenStream,
                              getLanguage(), true).incLex(startingOffset,
                                                          deletedSize, insertedSize));
    }

    /**
     * On command-line builds the locator is built right after parsing, so this file's top-level
     * types are registered in the application before other files try to resolve against them.
     */
    @Override
    protected IAst parse(ITokenStream tokenStream)
    {            
        assert tokenStream.getLanguage().isJavaBased() : "Language of token stream is not java: " + tokenStream.getLanguage();
        IAst retVal =  new JavaParser(tokenStream, isLoaded()).parse();
        // only do this processing for the command line compiler
        if (_cpl._app.getJavelin().isCommandline())
        {
            initForResolve((Ast)retVal);
        }
        return retVal;
    }

    /**
     * Builds the Clazz for one class declaration and records it in the locator, together with its
     * type variables. For outer classes it also checks the top-level modifiers and, for a public
     * class, whether the name matches the file name. Example: in "Foo.java" a public class Bar
     * produces java.expected-type.wrong-id with "Bar" and "Foo".
     */
    Clazz createClazz(ClassDeclaration cd, Name name, JavaLocator locator, boolean outer)
    {
        IModifiers mods = cd.getModifiers();
        if (outer && mods != null)
        {
            if (mods.isProtected() || mods.isPrivate())
                locator.addDiagnostic(cd, "java.class.top-level.access");
            if (mods.isStatic())
                locator.addDiagnostic(cd, "java.class.top-level.static");
            if (mods.isPublic())
            {
                String filename = _ifile.getName();
                // The file name is cut at its first dot, so "Foo.java" and "Foo.x.java" both
                // compare against "Foo".
                int i = filename.indexOf('.');
                if (i != -1)
                    filename = filename.substring(0, i);
                    
                String name1 = cd.getName();

                if (!name1.equals(filename))
                   locator.addDiagnostic(cd, "java.expected-type.wrong-id", name1, filename);
            }
        }
        
        // The new class starts at resolution state 1; incResolve raises it later through
        // JavaResolver.
        Clazz clazz = new Clazz(name, this, 1);
        clazz.setDeprecated(cd.isDeprecated());

        JavaSourceResolver.setFlags(cd.getModifiers(), clazz);

        // Interfaces are forced to abstract, non-final and static no matter what modifiers were
        // written; annotation types are also flagged here.
        if (cd.isInterface())
        {
            clazz.setInterface(true);
            clazz.setAbstract(true);
            clazz.setFinal(false);
            clazz.setStatic(true);
            clazz.setAnnotation(cd.isAnnotation());
        }

        if (cd.isEnum())
        {
            clazz.setEnum(cd.isEnum());
            clazz.setStatic(true);
        }

        // A type parameter whose name repeats an earlier one gets a diagnostic and is renamed with
        // "#" plus its index, so each TypeVariable stays distinct. Example: for <T, T> the second
        // becomes "T#1".
        List typeParams = cd.getTypeParameters();
        if (!typeParams.isEmpty())
        {
            ITypeVariable[] tvars = new ITypeVariable[typeParams.size()];
            Set/*<String>*/ names = new HashSet();
            for (int i = 0; i < typeParams.size(); i++)
            {
                TypeParameter tp = (TypeParameter)typeParams.get(i);

                String name1 = tp.getTypeVariable().getID();
                if (names.contains(name1))
                {
                    locator.addDiagnostic(tp.getTypeVariable(), "java.member.type.name-in-use");
                    name1 = name1 + "#" + i;
                }
                else
                    names.add(name1);

                TypeVariable tv = new TypeVariable(name1, clazz, 1, this);
                tvars[i] = tv;
                tv.setPublic();
                tv.setAbstract(true);
                locator.setDeclaredEntity(tp, tv);
                locator.setAstNode((IAstNode)tp, (IDeclaredEntity)tv);
                locator.setNameInfo(tp.getTypeVariable(), JavaScope.toNameInfo(2, tv));
                locator.addType(tv);
            }
            clazz.setTypeParameters(tvars);
        }

        // Maps the declaration node to the class in both directions and gives the name node its
        // name info, so lookups from the AST and from the type agree.
        locator.setDeclaredEntity((IAstNode)cd, (ITypeInfo)clazz);
        locator.setAstNode((IAstNode)cd, (ITypeInfo)clazz);
        locator.setNameInfo(cd.getNameNode(), JavaScope.toNameInfo(2, clazz));
        locator.addType(clazz);

        return clazz;
    }

    /**
     * Creates and registers the top level classes declared in the
     * compilation unit, reporting duplicate class names.
     */
    private List createUnresolvedTypes(Ast ast, JavaLocator locator)
    {
        CompilationUnit unit = (CompilationUnit)ast.getRoot();
        List classes = new ArrayList();
        Set classNames = new HashSet();

        for (int i = 0; i < unit.getClasses().size(); i++)
        {
            ClassDeclaration cd = (ClassDeclaration)unit.getClasses().get(i);
            String localname = cd.getName();

            // Declarations with a null name are skipped and produce no type.
            if (localname != null)
            {
                // A repeated name within this same file is reported against this file, and no
                // second type is created.
                if (classNames.contains(localname))
                {
                    duplicateError(locator, cd, this);
                }
                else
                {
                    classNames.add(localname);
                    // A null package name means the default package, so the class name has no
                    // qualifier.
                    Name name = unit.getPackageName() == null ? null : _cpl._app.toName(unit.getPackageName().getNameParts());
                    name = _cpl._app.toName(cd.getName(), name);
                    IClass c = null;
                    try
                    {
                        c = createClazz(cd, name, locator, true);
                        registerType(c, locator);           
                        classes.add(c);
                    }
                    catch (DuplicateSourceTypesException e)
                    {
                        // A clash with another file is reported against the first of the other
                        // files; any class already added to the locator is removed so the locator
                        // matches the application table.
                        duplicateError(locator, cd, e.getOtherSourceFiles()[0]);
                        if (c != null) locator.removeType(c);
                    }
                }
            }
        }
        return classes;
    }

    @Override
    public boolean isGenerated()
    {
        // A file counts as generated exactly when it has an author.
        return _author != null;
    }

    @Override
    public SourceFile getCreator()
    {
        return _author;
    }

    /**
     * Prefers the named classes from the last check; before any check it falls back to the class
     * inferred from the path, if there is one.
     */
    @Override
    protected void addTypesToList(List<ITypeInfo> list)
    {
        synchronized (getLock())
        {
            if (_prevNamedClasses != null)
            {
                for (int i = 0; i < _prevNamedClasses.length; i++)
                {
                    list.add(_prevNamedClasses[i]);
                }
            }
            else if (_preCompData != null)
            {
                ITypeInfo inferredClass = _preCompData.getInferredClass();
                if (inferredClass != null)
                {
                    list.add(inferredClass);
                }
            }
        }
    }

    /**
     * Returns the field with its constant value resolved. It finds the outer class either through
     * the resolver's locator or by resolving the class to state 5, then computes the constant
     * under a per-field monitor and caches it in the locator. It returns null when the class or
     * field cannot be found, or when the field is unresolved and no locator is active to hold the
     * result.
     */
    IField resolveConstant(IField field, ITypeResolver resolver)
    {
        // One-element array used as an out-parameter, so that incResolve can hand back the locator
        // it used or created.
        JavaLocator[] hack = new JavaLocator[1];
        IClass c;
        if (resolver != null)
        {
            hack[0] = ((JavaSourceResolver)resolver)._locator;
            c = hack[0].getClass(field.getOuterClass());
        }
        else
        {
            c = incResolve(field.getOuterClass(), 5, null, hack);
        }
        if (c == null) return null;

        Field f = (Field)c.getField(field.getID());
        
        if (f == null) return null;

        if (f.isResolvedConstants()) return f;
        // Without an active locator there is nowhere to compute and cache the constant.
        if (hack[0] == null) return null;

        Object lock = getMonitorForField(f);
        // If this thread already holds the field's monitor, the constant depends on itself through
        // resolution, so a cycle is reported instead of re-entering.
        if (Thread.holdsLock(lock))
            throw new CyclicDependencyException();
        synchronized (lock)
        {
            IField f2 = hack[0].getConstant(f);
            // Another thread may have cached the constant while this one waited for the monitor.
            if (f2 != null) return f2;

            if (resolver == null) resolver = new JavaSourceResolver(c, hack[0]);
            IField result = JavaResolver.resolve(resolver, c, f);
            hack[0].setConstant(result);
            return result;
        }
    }

    /**
     * Public entry that starts with an empty locator slot, so the active locator or a new one is
     * used.
     */
    public IClass incResolve(ITypeInfo info, int resolutionState, ITypeResolver resolver)
    {
        return incResolve(info, resolutionState, resolver, new JavaLocator[1]);
    }

    /**
     * Returns info's class resolved to at least resolutionState. It first tries the application
     * table when no locator is active or when the locator does not know the type. Otherwise it
     * resolves through JavaResolver under the type's lock. Example: if the locator lacks the type
     * and the table holds it only at state 4 while 6 is asked for, the result is null.
     */
    private IClass incResolve(ITypeInfo info, int resolutionState, ITypeResolver resolver, JavaLocator[] hack)
    {
        if (info == null) return null;

        synchronized(getLock())
        {
            if (hack[0] == null) hack[0] = _locator;
        }

        //   If the locator is null, then that means that either we've finished
        // compiling completely or we haven't tried to compile it yet.  Either
        // way, since we're not currently compiling we can search the
        // application type table first.  If the locator does not know the
        // type, only the application type table can have it.
        boolean needToCheckPkgTree = hack[0] == null;
        boolean mustCheckPkgTree = hack[0] != null && hack[0].getClass(info) == null;
        if (needToCheckPkgTree || mustCheckPkgTree)
        {
            ITypeInfo actualType = findTypeInPkgTree(info);
            // there was one and it's already been resolved up to the state we want
            if ((actualType != null) && (actualType.getResolutionState() >= resolutionState))
            {
                return (IClass)actualType;
            }
            if (mustCheckPkgTree) return null;
        }
        // Sometimes we arrive in this method with a live and kicking
        // locator that the caller wants us to use.
        if (hack[0] == null)
        {
            // No locator is active, so one is built from the current AST; this registers the
            // file's types and scopes.
            hack[0] = initForResolve(null);
        }
        ITypeInfo actualType = hack[0].getClass(info);
        if (actualType == null) return null;
        if (actualType.getResolutionState() >= resolutionState) return (IClass)actualType;
        // Only named types are resolved here; anonymous and local types are resolved as part of
        // their enclosing code.
        if (info.isAnonymous() || info.isLocal())
            throw new IllegalStateException("Should not resolve anonymous or local types.");
        // If this thread already holds the type's ResolveLock, the type's resolution depends on
        // itself.
        if (Thread.holdsLock(getLockForType(info)))
            throw new CyclicDependencyException();

        if (resolver == null)
        {
            if (!info.isTypeVariable())
                resolver = new JavaSourceResolver(info, hack[0]);
            else
                resolver = new TypeParameterResolver(hack[0]);
        }
        // Ordinary resolution is capped at state 7; requests above 7 also run full resolution of
        // the class's nested types below.
        IClass c = JavaResolver.resolve(resolver, Math.min(resolutionState, 7), info, getLockForType(info));
        if (resolutionState > 7)
        {
            assert Thread.holdsLock(_checkLock) : "Attempt to resolve a class fully without the check lock";
            IClass[] types = JavaResolver.resolveFull(resolver, (Clazz)c);
            // The nested types go onto a copy promoted to state 8, and the resolver is told to
            // replace the old class, because registerType makes registered types read-only.
            Clazz clazz = (Clazz)((DeclaredEntity)c).copy();
            clazz.setTypes(types);
            clazz.setResolutionState(8);
            resolver.updateType(c, clazz);
            try
            {
                registerType(clazz, hack[0]);
            }
            catch (DuplicateSourceTypesException e)
            {
                // A clash found at this stage is reported on the AST node of the class.
                duplicateError(hack[0], clazz, e.getOtherSourceFiles()[0]);
            }
            c = clazz;
        }
        return c;
    }

    /**
     * Looks info up in the application type table. Plain types are found by name. A type parameter
     * of a class is found through the registered class and the parameter's ID. A type parameter of
     * a method is found by scanning the registered owner's methods for an equal method and asking
     * it by local name. It returns null when the owner or method is not registered.
     */
    private ITypeInfo findTypeInPkgTree(ITypeInfo info)
    {
        // only type variables require special lookup in the above type table
        // at the moment, we really shouldn't be sent unresolved anonymous or local types in
        if (!info.isTypeVariable())
            return _cpl.getType(info.getName());
        // info is a type variable
        ITypeVariable tvar = (ITypeVariable)info;
        IDeclaredEntity decl = tvar.getGenericDeclaration();
        if (decl.isType())
        {
            IClass sourceClass = (IClass)decl;
            // find the outer class, it should be in the application symbol table
            sourceClass = (IClass)_cpl.getType(sourceClass.getName());
            if (sourceClass == null)
            {
                // couldn't find outer class
                return null;
            }
            return sourceClass.getTypeParameter(tvar.getID());
        }
        else
        {
            // must be a method
            IMethod method = (IMethod)decl;
            // find the outer class
            IClass methodOwner = method.getOuterClass();
            methodOwner = (IClass)_cpl.getType(methodOwner.getName());
            if (methodOwner == null)
            {
                // couldn't find method owner
                return null;
            }
            // now look through the methods of the class to find it
            List methods = methodOwner.getMethods();
            for (int i = 0; i < methods.size(); ++i)
            {
                IMethod m = (IMethod)methods.get(i);
                if (m.equals(method))
                    return m.getTypeParameter(tvar.getLocalName());
            }
        }
        return null;
    }

    /**
     * Returns the ResolveLock object being used by this JavaSourceFile to
     * lock type.
     */
    private ResolveLock getLockForType(ITypeInfo type)
    {
        synchronized (getLock())
        {
            if (_resolveTypeLocks == null) _resolveTypeLocks = new ArrayMap();
            ResolveLock result = (ResolveLock)_resolveTypeLocks.get(type);
            if (result == null)
            {
                result = new ResolveLock(this);
                _resolveTypeLocks.put(type, result);
            }
            return result;
        }
    }
    
    /**
     * Same scheme as getLockForType, but fields get a plain monitor that resolveConstant uses with
     * synchronized.
     */
    private Object getMonitorForField(IField field)
    {
        synchronized(getLock())
        {
            if (_resolveTypeLocks == null)
                _resolveTypeLocks = new ArrayMap();
            
            Object ret = _resolveTypeLocks.get(field);
            if (ret == null)
            {
                ret = new Object();
                _resolveTypeLocks.put(field, ret);
            }
            
            return ret;
        }
    }

    /*
     * Given list of top level types in this class, if we inferred a
     * class name from the file path, then we remove it from the
     * Applications table if it's not needed any more.
     */
    private void handleInferredClass(List namedTypes)
    {
        assert Thread.holdsLock(_resolveLock) : "Attempt to handle inferred class without the check lock";

        PreCompilationData pcd;
        synchronized (getLock())
        {
            pcd = _preCompData;
        }
        // Generated files have no pre-compilation data, so there is nothing to clean up.
        if (pcd == null)
            return;
        ITypeInfo inferredClass = pcd.getInferredClass();
        // If a declared type equals the inferred one, the placeholder is the real type and stays
        // in the application table.
        if (inferredClass != null)
        {
            Iterator iter = namedTypes.iterator();
            while (iter.hasNext())
            {
                ITypeInfo type = (ITypeInfo)iter.next();
                if (type.equals(inferredClass))
                    return;
            }
            // not there, so we remove it
            _cpl.getApplication().removeType(inferredClass);
        }
    }
    
    private JavaLocator initForResolve(Ast ast)
    {
        return initForResolve(ast, false);
    }

    /**
     * Factory hook, so subclasses can supply their own locator type.
     */
    protected JavaLocator createJavaLocator(IAst ast, boolean suppressDiagnostics) 
    {
        return new JavaLocator(this, ast, suppressDiagnostics);
    }

    /**
     * Returns the active locator, or builds one when there is none. Building creates the top-level
     * classes, drops an inferred class that is no longer declared, and sets up the top-level and
     * unit scopes. The locator is published to _locator only after the scopes exist, and the
     * forward dependencies are recorded at the same moment.
     */
    private JavaLocator initForResolve(Ast ast, boolean suppressDiagnostics)
    {
        // The locator is created at most once while holding _resolveLock.
        synchronized(_resolveLock)
        {
            JavaLocator locator;
            synchronized(getLock())
            {
                locator = _locator;
            }
            if (locator == null)
            {
                // A null AST means the file's current AST.
                if (ast == null) ast = (Ast)getAst();
                locator = createJavaLocator(ast, suppressDiagnostics);

                // Create the scopes, globals first
                List namedTypes = createUnresolvedTypes(ast, locator);
                handleInferredClass(namedTypes);
                JavaScope.TopLevelScope tls = new JavaScope.TopLevelScope((CompilationUnit)ast.getRoot(), getCPL(), this, locator);
                JavaScope.UnitScope s = new JavaScope.UnitScope(locator.getTopLevelClasses(), tls);
                locator.setOuterScope(s);
                // This snapshot is compared after the check to find dependencies that have gone
                // away.
                Set /* <IJavelinFile> */ currentForwardDeps = _cpl._app.getForwardDependencies(this);

                synchronized(getLock())
                {
                    _locator = locator; 
                    _prevFileDeps = new HashSet(currentForwardDeps);
                }
            }
            return locator;
        }
    }
    
    /**
     * Reports the name clash on node and names the other file by its display path.
     */
    private void duplicateError(JavaLocator locator, IAstNode node, ISourceFile ifile2)
    {
        locator.addDiagnostic(node, "java.type.name-in-use.class", ifile2.getIFile().getDisplayPath());
    }
    
    private void duplicateError(JavaLocator locator, Clazz clazz, ISourceFile ifile2)
    {
        duplicateError(locator, locator.getAstNode(clazz), ifile2);
    }
    
    /**
     * Builds or reuses the locator and then resolves every top-level class fully (state 8) with
     * that same locator. The locator's entry for each class is replaced with the fully resolved
     * copy that incResolve returns.
     */
    private JavaLocator fullResolve(Ast ast, boolean suppressDiags)
    {
        JavaLocator locatorLocal = initForResolve(ast, suppressDiags);
        JavaLocator[] hack = new JavaLocator[1];
        hack[0] = locatorLocal;

        IClass[] oldTypes = locatorLocal.getTopLevelClasses();
        for (int i = 0; i < oldTypes.length; i++)
        {
            IClass c = incResolve(oldTypes[i], 8, null, hack);
            assert c.getResolutionState() == 8;
            locatorLocal.addType(c);
        }
        return locatorLocal;
    }

    /**
     * Runs the inherited check entry point and then passes the resulting locator to the language's
     * printTypes.
     */
    @Override
    public IJavaLocator check(Set outdated, Object buildState)
    {
        IJavaLocator retMe = (IJavaLocator)check(null, outdated, buildState);
        ((javelin.java.JavaLanguage)getLanguage()).printTypes(retMe, this);
        return retMe;
    }

    /**
     * Runs one full check pass: resolve, type check, annotation processing, diagnostic bookkeeping
     * and dependency updates. It returns the checker, whose locator is read-only afterwards. Files
     * whose view of this file's types changed are added to outdatedSourceFiles. _locator is always
     * null when the method returns, either through the synchronized block or through the finally
     * block.
     */
    private JavaChecker _check(IAst ast, Set outdatedSourceFiles, Object trackingObject, Set<IFile> fileDeps, 
                               IFile outputRoot)
    {
        javelin.java.JavaLanguage lang = (javelin.java.JavaLanguage) getLanguage();
        // Every start recorded here is matched by recordCompiledResult before the method returns
        // normally.
        lang.recordStartOfCompilation(this);
        assert ast == null || ast.getLanguage().isJavaBased() : "Language of AST is not java: " + ast.getLanguage();
        JavaLocator locatorLocal = null;
        boolean localLocatorNull = false;
        try
        {
            boolean suppressDiagnostics;
            // an ExtendedAst may ask for diagnostics to be suppressed
            if (ast instanceof ExtendedAst)
            {
                suppressDiagnostics = ((ExtendedAst)ast).suppressDiagnostics();
            }
            else 
              suppressDiagnostics = false;
            locatorLocal = fullResolve((Ast)ast, suppressDiagnostics);
            JavaChecker checker = new JavaChecker(locatorLocal, this);
            checker.check();
            // Clearing the locator before processors run makes later incResolve calls go to the
            // application table; setReadOnly then fixes the locator's contents.
            synchronized(getLock()) { _locator = null; }
            locatorLocal.setReadOnly();

            // Set the JavaSourceFiles that are type dependencies of the current JavaSourceFile to outdate
            Set aptTypeDeps = aptDispatch(locatorLocal, outdatedSourceFiles, trackingObject, fileDeps, outputRoot);
         
            DiagnosticList diags = locatorLocal.getDiagnosticList(true);
            // Generated files are left out here; their diagnostics are recorded by the creating
            // file's _codeGen.
            if (!this.isGenerated())
            {
               if (diags.hasSeverity(true, Diagnostic.Severity.INFO))
                   _cpl.addFileWithDiagnostics(this, diags);
               else
                   _cpl.removeFileWithDiagnostics(this);
            }
            _cpl._app.fileChanged(this, trackingObject);

            Set prevPackageDeps = null;
            Set curPackageDeps = locatorLocal.getPackageDependencies();
            IClass[] prevNamedClasses;
            IClass[] curNamedClasses;
            Set /* <IJavelinFile> */ prevFileDeps;

            // Do this stuff all at once.  We don't want to have too many lock
            // and unlock statements.
            synchronized(getLock())
            {
                prevNamedClasses = _prevNamedClasses;
                Collection newNamedTypes = locatorLocal.getNamedTypes();
                _prevNamedClasses = (IClass[])(IClass[])newNamedTypes.toArray(new IClass[newNamedTypes.size()]);
                curNamedClasses = _prevNamedClasses;

                _locator = null;
                localLocatorNull = true;
                // Clear all of the locks and leave them for GC
                _resolveTypeLocks = null;

                // keep the locator only on non-command line builds of loaded files
                if (!_cpl._app.getJavelin().isCommandline() && _loaded)
                    _oldLocator = locatorLocal;

                // A copy is taken so that the set difference below works on a private set.
                if (_prevFileDeps != null)
                    prevFileDeps = new HashSet(_prevFileDeps);
                else
                    prevFileDeps = new HashSet();

                // Null before the first check, which leaves prevPackageDeps null and skips the
                // package cleanup below.
                if (_prevPackageDeps != null)
                {
                    prevPackageDeps = new HashSet(_prevPackageDeps.length);
                    for (int i = 0; i < _prevPackageDeps.length; i++)
                        prevPackageDeps.add(_prevPackageDeps[i]);
                }
                _prevFileDeps = null;
                _prevPackageDeps = (Package[])(Package[])curPackageDeps.toArray(new Package[curPackageDeps.size()]);
            }
            // Any dependency the previous check had and this one lacks is unregistered. Example:
            // before {A, B} and now {A, C} removes only the dependency on B.
            Set /* <IJavelinFile> */ currentForwardDeps = new HashSet(locatorLocal.getFileDependencies());
            currentForwardDeps.addAll(aptTypeDeps);
            // Compare prior fileDeps with new fileDeps
            prevFileDeps.removeAll(currentForwardDeps);

            if (prevFileDeps.size() > 0)
            {
                Iterator iter = prevFileDeps.iterator();
                while (iter.hasNext())
                {
                    IJavelinFile dep = (IJavelinFile)iter.next();
                    _cpl._app.removeDependency(this, dep);
                }
            }

            if (prevPackageDeps != null)
            {
                prevPackageDeps.removeAll(curPackageDeps);

                if (prevPackageDeps.size() > 0)
                {
                    Iterator iter = prevPackageDeps.iterator();

                    while (iter.hasNext())
                    {
                        Package pkg = (Package)iter.next();
                        pkg.removeAntiDep(this);
                    }
                }
            }
            handlePreCompilationData(outdatedSourceFiles, locatorLocal.getNamedTypes());
            // When TypeDiff.diffClasses returns false, every dependent source file is outdated,
            // types no longer declared are removed from the application, and files depending on
            // the new types' package are outdated.
            if (!TypeDiff.diffClasses(prevNamedClasses, curNamedClasses))
            {
                // outdate any dependencies on the old types
                Set depFiles = _cpl._app.getAntiDependencies(this);

                Iterator iter = depFiles.iterator();
                while (iter.hasNext())
                {
                    Object next = iter.next();
                    if (next instanceof SourceFile)
                        outdatedSourceFiles.add(next);
                }
                //Clean up the nonexistent classes
                Set removedTypes = getRemovedTypes(prevNamedClasses, curNamedClasses);

                iter = removedTypes.iterator();
                while (iter.hasNext())
                {
                    ITypeInfo type = (ITypeInfo)iter.next();
                    _cpl._app.removeType(type);
                }

                Set newTypes = getNewTypes(prevNamedClasses, curNamedClasses);

                // Outdates every source file in the package of the first new type
                for (Iterator it = newTypes.iterator(); it.hasNext();)
                {
                    IClass curType = (IClass)it.next();
                    Package pkg = (Package)curType.getPackage();
                    if (pkg == null) continue;

                    Set antiDeps = pkg.getAntideps();
                    antiDeps.remove(this); // don't outdate itself
                    outdatedSourceFiles.addAll(antiDeps);

                    break;
                }
            }
            // Set only after all bookkeeping succeeds; hasErrors and isBuildCurrent treat an
            // unchecked file as not up to date.
            _hasBeenChecked = true;
            lang.recordCompiledResult(checker.getLocator(), this);
            return checker;
        }
        finally
        {
            // Only reached with localLocatorNull false if an exception was thrown before the
            // bookkeeping block, so the next call builds a fresh locator.
            if (!localLocatorNull)
            {
                synchronized (getLock())
                {
                    _locator = null;
                }
            }
        }
    }

    /**
     * Finds the first Javelin factory whose file extensions include this file's extension and
     * swaps it to index 0. Returning true makes checkAnnotations dispatch to it even when no
     * annotation matches. Example: factories [X, Y], where Y lists "ext", for a file with
     * extension "ext" become [Y, X].
     */
    private boolean prioritizeFactories(List<AnnotationProcessorFactory> factories, String extension)
    {
        int len = factories.size();
        for (int i = 0; i < len; ++i)
        {
            if (factories.get(i) instanceof IJavelinAnnotationProcessorFactory)
            {
                IJavelinAnnotationProcessorFactory jFactory = (IJavelinAnnotationProcessorFactory)factories.get(i);
                String[] fileExts = jFactory.getFileExtensions();
                if (fileExts != null)
                {
                    int len2 = fileExts.length;
                    for (int j = 0; j < len2; j++)
                    {
                        if (extension.equals(fileExts[j]))
                        {
                            // swap the IJavelinAnnotationProcessorFactory to
                            // the head of the list
                            AnnotationProcessorFactory temp = factories.get(0);
                            factories.set(0, jFactory);
                            factories.set(i, temp);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Claims from decls the annotation declarations this factory supports. Claimed entries are
     * removed so later factories do not see them, and each one is recorded with the language. "*"
     * claims everything and returns an empty set, so dispatch still happens. The result is null
     * when nothing matched.
     */
    private Set<AnnotationTypeDeclaration> getAnnotations(AnnotationProcessorFactory factory, 
                                                          Map<String, AnnotationTypeDeclaration> decls)
    {
        Set<AnnotationTypeDeclaration> fDecls = new HashSet<AnnotationTypeDeclaration>();
        Collection<String> typesOfInterest = factory.supportedAnnotationTypes();
        javelin.java.JavaLanguage lang = (javelin.java.JavaLanguage)getLanguage();
        Iterator it = typesOfInterest.iterator();
        while (it.hasNext())
        {
            String type = (String)it.next();
            if (type.equals("*"))
            {
                lang.addFactoryInfo(factory, new HashSet<String>(decls.keySet()));
                decls.clear();
                return Collections.<AnnotationTypeDeclaration>emptySet();
            }
            else if (type.endsWith("*"))
            {
                // Drops the trailing '*' of the pattern: "a.b.*" gives the prefix "a.b.".
                String match = type.substring(0, type.length() - 1);
                Iterator<Map.Entry<String, AnnotationTypeDeclaration>> iter = decls.entrySet().iterator();
 
                while (iter.hasNext())
                {
                    Map.Entry<String, AnnotationTypeDeclaration> entry = iter.next();
                    String key = entry.getKey();
                    if (key.startsWith(match))
                    {
                        fDecls.add(entry.getValue());
                        lang.addFactoryInfo(factory, key);
                        iter.remove();
                    }
                }
            }
            else
            {
                AnnotationTypeDeclaration decl = decls.get(type);
                if (decl != null)
                {
                    fDecls.add(decl);
                    lang.addFactoryInfo(factory, type);
                    decls.remove(type);
                }
            }
        }
        return fDecls.isEmpty() ? null : fDecls;
    }

    /**
     * Collects every annotation instance in the AST and turns each resolved annotation's type into
     * a mirror declaration. Only mirrors whose instance type is 3 are kept, keyed by qualified
     * name, so repeated uses of one annotation type give one entry.
     */
    private Map<String, AnnotationTypeDeclaration> 
        getAnnotationTypeDeclarations(JavaLocator locator, AnnotationProcessorEnvironmentImpl env)
    {
        IAstNode root = locator.getAst().getRoot();
        List<IAnnotationInstance> annos = 
            findAnnotationInstance(root, new ArrayList<IAnnotationInstance>());
        Map<String, AnnotationTypeDeclaration> decls = new HashMap<String, AnnotationTypeDeclaration>();
        int size = annos.size();
        for (int i = 0; i < size; i++)
        {
            IAnnotationInstance instance = annos.get(i);
            IAnnotation annoInst = (IAnnotation)locator.getAnnotation(instance);
            
            if (annoInst != null)
            {
                // try to get an AnnotationTypeDeclaration if this is an annotation
                // declaration
                TypeDeclarationImpl tdi = 
                    (TypeDeclarationImpl)Utilities.createReferenceType(annoInst.getAnnotationType(), 
                                                                       env.getMirrorEnvironment());
                if (tdi.getInstanceType() == 3)
                    decls.put(tdi.getQualifiedName(), (AnnotationTypeDeclaration)tdi);
            }
        }
        return decls; 
    }

    /**
     * Walks depth-first and descends only into node kinds that can hold annotations, selected by
     * the node type codes below. It appends each annotation instance in visit order and returns
     * the same list it was given. Annotation instances and member values are also descended into,
     * so nested annotations are found too.
     */
    final List<IAnnotationInstance> findAnnotationInstance(IAstNode curNode, List<IAnnotationInstance> annoList)
    {
        List children = null;
        switch (curNode.getNodeType())
        {
        case 5:
        case 104:
            children = curNode.getChildren();
            break;
        case 8:
            IClassBodyDeclaration cbd = (IClassBodyDeclaration)curNode;
            children = cbd.getChildren();
            break;
        case 10:
            IFieldDeclaration fd = (IFieldDeclaration)curNode;
            if (fd.hasAnnotation())
                children = fd.getAnnotations();
            // else nothing to do
            break;
        case 11:
        case 14:
            IMethodDeclaration md = (IMethodDeclaration)curNode;
            children = new ArrayList();
            children.addAll(md.getParameters());
            if (md.hasAnnotation())
                children.addAll(md.getAnnotations());
            break;
        case 12:
            IFormalParameter fp = (IFormalParameter)curNode;
            if (fp.hasAnnotation())
                children = fp.getAnnotations();
            break;
        case 105:
            children = curNode.getChildren();
            annoList.add((IAnnotationInstance)curNode);
            break;
        case 107:
        	IEnumConstant eCon = (IEnumConstant)curNode;
        	if (eCon.hasAnnotation())
        		children = eCon.getAnnotations();
        	break;
        default:
            if (curNode instanceof IAnnotationMemberValue)
                children = curNode.getChildren();
                // else we're not interested in children that don't have
                // annotations
        }

        if (children != null)
        {
            int size = children.size();
            for (int i = 0; i < size; ++i)
            {
                IAstNode child = (IAstNode)children.get(i);
                findAnnotationInstance(child, annoList);
            }
        }
        return annoList;
    }

   /**
    * Same walk as findAnnotationInstance, but it stops at the first annotation found instead of
    * collecting them; method parameters are still visited when the method itself carries none.
    */
   private boolean hasAnnotations(IAstNode curNode)
   {
       List children = null;
       switch (curNode.getNodeType())
       {
           case 5:
           case 104:
               children = curNode.getChildren();
               break;
           case 8:
               IClassBodyDeclaration cbd = (IClassBodyDeclaration)curNode;
               children = cbd.getChildren();
               break;
           case 10:
               IFieldDeclaration fd = (IFieldDeclaration)curNode;
               if (fd.hasAnnotation())
                   return true;
               break;
           case 11:
           case 14:
               IMethodDeclaration md = (IMethodDeclaration)curNode;
               children = new ArrayList();
               children.addAll(md.getParameters());
               if (md.hasAnnotation())
                   return true;
               break;
           case 12:
               IFormalParameter fp = (IFormalParameter)curNode;
               if (fp.hasAnnotation())
                   return true;
               break;
           case 105:
        	return true;
           case 107:
               IEnumConstant eCon = (IEnumConstant)curNode;
               if (eCon.hasAnnotation())
               {
                   return true;
               }
               break;
           default:
               if (curNode instanceof IAnnotationMemberValue)
                   children = curNode.getChildren();
               // else we're not interested in children that don't have
               // annotations
       }

       if (children != null)
       {
           for (int i = 0, size = children.size(); i < size; ++i)
           {
               IAstNode child = (IAstNode)children.get(i);
               if (hasAnnotations(child))
                   return true;
           }
       }
       return false;
   }
    
    /**
     * Adds the display names of resolved annotation types only; null and ERROR types, from
     * annotations that failed to resolve, are skipped.
     */
    private  void getAnnotationNames(IAstNode node, Set<String> names, IJavaLocator locator)
    {
        List<IAnnotationInstance> annoNodes = findAnnotationInstance(node, new ArrayList<IAnnotationInstance>());        
        for (IAnnotationInstance node1 : annoNodes)
        {
            IAnnotation iAnno = locator.getAnnotation(node1);
            if (iAnno != null && iAnno.getAnnotationType() != null
                    && iAnno.getAnnotationType() != IClass.Types.ERROR)
            {
                String name = iAnno.getAnnotationType().getDisplayName();
                names.add(name);
            }
        }
    }
    
    /**
     * Reads the pre-compilation data once and sets it to null, then adds each file recorded as
     * depending on the package to the outdated set. This file is excluded, and only files whose
     * CPL contains this file's CPL are added.
     */
    private void handlePreCompilationData(Set outdatedDependencies, Collection namedTypes)
    {
        assert Thread.holdsLock(_checkLock) : "Attempt to handle precomp data without the check lock";

        PreCompilationData pcd = null;
        synchronized (getLock())
        {
            pcd = _preCompData;
            // once the precompilationdata has been accessed once, we don't need it anymore
            _preCompData = null;
        }
        if (pcd == null)
            return;
        Set packageDeps = pcd.getPackageDeps();
       if (packageDeps.size() > 0)
        {
            Iterator iter = packageDeps.iterator();

            while (iter.hasNext())
            {
               IJavelinFile depFile = (IJavelinFile)iter.next();
               if (!depFile.equals(this))
               {
                   if(((CPL)depFile.getCPL()).contains(getCPL()))
                     outdatedDependencies.add(depFile);
               }
            }
        }
    }

    /**
     * Uses the package of the first named type for all of them, asks it for the files depending on
     * those types, and adds each one except this file whose CPL contains this file's CPL. An empty
     * collection returns at once.
     */
    private void outdatePackageDeps(Collection<? extends ITypeInfo> namedTypes, Set outdatedDependencies)
    {
        assert Thread.holdsLock(_checkLock) : "Attempt to outdate package deps without holding the check lock";
        if (namedTypes.size() == 0) return;
        
        // all named types are in the same package, use the first one for package filter
        Package pkg = (Package)((ITypeInfo)namedTypes.iterator().next()).getPackage();
        Set antideps = pkg.getAntideps(namedTypes);       
 
        Iterator antiDepIter = antideps.iterator();
        while (antiDepIter.hasNext())
        {
            IJavelinFile depFile = (IJavelinFile)antiDepIter.next();
            if (!depFile.equals(this))
            {
                if(((CPL)depFile.getCPL()).contains(getCPL()))
                  outdatedDependencies.add(depFile);
            }
        }
 
    }

    /**
     * Returns old types with no equal entry among the new ones; a null old array yields the empty
     * set. Example: old [A, B] and new [B, C] give {A}.
     */
    private Set getRemovedTypes(IClass[] oldTypes, IClass[] newTypes)
    {
        if (oldTypes == null)
            return Collections.EMPTY_SET;

        Set result = null;

        label1:
        for (int i = 0; i < oldTypes.length; i++)
        {
            for (int j = 0; j < newTypes.length; j++)
            {
                if (oldTypes[i].equals(newTypes[j]))
                    continue label1;
            }
            if (result == null)
                result = new HashSet();
            result.add(oldTypes[i]);
        }
        if (result != null)
            return result;
        return Collections.EMPTY_SET;
    }

    /**
     * Returns new types with no equal entry among the old ones; a null old array counts as empty,
     * so every new type is returned. Example: old [A, B] and new [B, C] give {C}.
     */
    private Set<IClass> getNewTypes(IClass[] oldTypes, IClass[] newTypes) {
        if (oldTypes == null)
            oldTypes = new IClass[0];

        Set<IClass> result = null;

        label1:
            for (int i = 0; i < newTypes.length; i++)
            {
                for (int j = 0; j < oldTypes.length; j++)
                {
                    if (newTypes[i].equals(oldTypes[j]))
                        continue label1;
                }
                if (result == null)
                    result = new HashSet<IClass>();
                result.add(newTypes[i]);
            }
        if (result != null)
            return result;
        return Collections.<IClass>emptySet();
    }

    @Override
    public IJavaLocator _check(IAst ast, Set outdated, Object checkedAnno, Set<IFile> fileDeps, Object extraInfo)
    {
        // A nested check of this same file through this entry point counts as a cycle.
        if (_inCheck) throw new CyclicDependencyException();
        try
        {
            _inCheck = true;
            JavaChecker result = _check(ast, outdated, checkedAnno,
            								fileDeps, (IFile) extraInfo);

            // If the pass marked this file itself as outdated, the mark is removed and the file is
            // checked once more; the locator of the last pass is returned.
            if (outdated.contains(this))
            {
                outdated.remove(this);
                result = _check(ast, outdated, checkedAnno,
                				    fileDeps, (IFile) extraInfo);
            }

            return result.getLocator();
        }
        finally
        {
            _inCheck = false;
        }
    }
    
    @Override
    public ILocator getLocator()
    {
    	// Non-null only after a non-command-line check of a loaded file, and only until the next
    	// lex or unload.
    	synchronized (getLock()) { return _oldLocator; }
    }

    /**
     * May return null if file is not checked.
     */
    public IClass[] getNamedClasses()
    {
        synchronized (getLock())
        {
            if (_prevNamedClasses == null) return null;
            
            // A clone, so callers cannot change the stored array.
            return (IClass[]) _prevNamedClasses.clone();
        }
    }

    /**
     * Empty hook that subclasses may override; it does nothing here.
     */
    public void codeGenCallback(BeAst.Class aClass, IClass type, IJavaLocator locator) {}

    @Override
    public ICodegenResult codeGen(IFile outputRoot, Map options, Set outdated, Object buildState, boolean full)
    {
        // masterCheck supplies a checked locator for the output root before translation begins.
        JavaLocator locator = (JavaLocator)masterCheck(null, outdated, buildState, outputRoot);
        return _codeGen(outputRoot, locator, options, outdated, buildState);
    }

    /**
     * Translates this file to code only when the check left no errors. Each top-level class gets
     * its own IRTranslator, and package annotations are translated after the classes. A
     * CodeGenerationException ends the work early with a read-only result, since its diagnostic is
     * already recorded. After translation, generated files are compiled, and the diagnostics of
     * this file and of each generated file are recorded or cleared in the CPL.
     */
    protected ICodegenResult _codeGen(IFile outputRoot, JavaLocator locatorLocal, Map cgOptions,
                                      Set outDatedFiles, Object extraInfo)
    {
        CodegenResult cgResult = new CodegenResult(locatorLocal);
        // if there are errors, stop right here, there's no point in continuing
        if (locatorLocal.getDiagnosticList(true).hasSeverity(true, Diagnostic.Severity.ERROR))
        {
            cgResult.setReadOnly();
            return cgResult;
        }
        IAstNode root = (locatorLocal.getAst()).getRoot();
        assert root.getNodeType() == 5;
        ICompilationUnit javaRoot = (ICompilationUnit)root;
        // now translate the class declarations to Be classes
        List classDecls = javaRoot.getClasses();
        try
        {
            for (int i = 0, size = classDecls.size(); i < size; i++)
            {
                IClassDeclaration aClass = (IClassDeclaration)classDecls.get(i);
                // translate the class declaration
                IRTranslator trans = new IRTranslator(cgResult, this, outputRoot);
                try
                {
                    trans.translateClassDeclaration(aClass);
                }
                catch (IRTranslator.CodeGenerationException e)
                {
                    // if we had a code gen problem, don't keep trying, things
                    // are bound to blow. The code gen problem should show up
                    // on the diag list at this point
                    cgResult.setReadOnly();
                    return cgResult;
                }
            }
            // Package annotations go to the package-info class of the package.
            CompilationUnit unit = (CompilationUnit)javaRoot;
            if (!unit.getPackageAnnotations().isEmpty())
            {
                IRTranslator trans = new IRTranslator(cgResult, this, outputRoot);
                try
                {
                    trans.translatePackageAnnotations(unit.getPackage().toString(),
                                                      unit.getPackageAnnotations());
                }
                catch (IRTranslator.CodeGenerationException e)
                {
                    cgResult.setReadOnly();
                    return cgResult;
                }
            }
        }
        catch (RuntimeException e)
        {
            // The file path is logged so the failing file can be identified, and the exception is
            // rethrown unchanged.
            System.err.println("Exception caught while translating " + getIFile().getDisplayPath());
            throw e;
        }
        Map<SourceFile, ICodegenResult> genResults = 
            compileGeneratedFiles(outputRoot, cgOptions, outDatedFiles, extraInfo, locatorLocal);

        cgResult.setGenFilesResult(genResults);

        cgResult.setReadOnly();
        DiagnosticList diags = cgResult.getDiagnosticList(true);
        if (diags.hasSeverity(true, Diagnostic.Severity.INFO))
            _cpl.addFileWithDiagnostics(this, diags);
        else
            _cpl.removeFileWithDiagnostics(this);

        // handle diags for all generated files
        Iterator<SourceFile> itr = genResults.keySet().iterator();
        while (itr.hasNext())
        {
            SourceFile genSrcFile = itr.next();
            DiagnosticList genDiags = cgResult.getDiagnosticsList(genSrcFile);
            assert genDiags != null : "genDiags == null";
            if (genDiags != null && genDiags.hasSeverity(true, Diagnostic.Severity.INFO))
                _cpl.addFileWithDiagnostics(genSrcFile, genDiags);
            else
                _cpl.removeFileWithDiagnostics(genSrcFile);
        }
        return cgResult;
    }

    @Override
    public void delete(Set dependencies)
    {
        // Takes the locks in the order check lock, resolve lock, file lock, so that no check or
        // resolve is running while the file's named types and package anti-dependencies are
        // removed.
        synchronized(_checkLock)
        {
            // We also hold the resolveLock in order to wait for any pending
            // resolves to complete.
            synchronized(_resolveLock)
            {
                super.delete(dependencies);
                // Update the application table
                synchronized(getLock())
                {
                    for (int i = 0; _prevNamedClasses != null && i < _prevNamedClasses.length; i++)
                        _cpl._app.removeType(_prevNamedClasses[i]);
                    for (int i = 0; _prevPackageDeps != null && i < _prevPackageDeps.length; i++)
                        _prevPackageDeps[i].removeAntiDep(this);
                }
            }
        }
    }

    /**
     * Reads both shared fields once into locals so they cannot change during the method. With no
     * active check it returns a copy of the last result, or an empty array. During a check it
     * merges the live locator's package dependencies with the previous ones.
     */
    public Package[] getPackageDeps()
    {
        Package[] prevPackageDeps = _prevPackageDeps;
        JavaLocator cur = _locator; // store into temp for MT-safety
        if (cur == null && prevPackageDeps == null) return new Package[0];
        if (cur == null) return (Package[])prevPackageDeps.clone();
        Set/*<IPackage>*/ packageDeps = new HashSet();
        cur.getPackageDependencies(packageDeps);
        if (prevPackageDeps != null)
        {
            for (Package a : prevPackageDeps)
                packageDeps.add(a);
        }
        return (Package[])packageDeps.toArray(new Package[packageDeps.size()]);
    }

    /**
     * Reports errors when recorded IDE_ERROR diagnostics exist, when an in-progress check has
     * found errors so far, or when the file has never been checked.
     */
    public boolean hasErrors()
    {
        DiagnosticList diags = _cpl.getDiagnosticsForFile(this);
        if (diags != null && diags.get(true, Diagnostic.Severity.IDE_ERROR).size() > 0) return true;
        JavaLocator cur = _locator; // store it here for MT safety
        if (cur != null && cur.containsErrorsSoFar()) return true;
        if (!hasBeenChecked()) return true;
        return false;
    }

    /**
     * Finds the annotation processor factory whose class name equals name. Only Javelin factories
     * support extra info; a matching factory of any other kind gives null. The value comes from
     * the processor, in an environment opened in the EXTRA_INFO phase and closed afterwards. It
     * returns null when no factory matches.
     */
    @Override
    public Object getExtraInfo(Set outDependentFiles,
                               Object aptAnnotationHelper, 
                               ILanguage extraInfoFrom,
                               Object name,
                               Object... params)
    { 
        Application app = _cpl.getApplication();
        List<AnnotationProcessorFactory> factories = app.getJavelin().getAnnotationProcessorFactories();
        for (AnnotationProcessorFactory factory : factories)
        {
            if (factory.getClass().getName().equals(name))
            {
                AnnotationProcessorFactory apf = null;
                if (factory instanceof IJavelinAnnotationProcessorFactory)
                {
                    apf = (IJavelinAnnotationProcessorFactory)factory;
                }
                else
                {
                    return null;
                }
                AnnotationProcessorEnvironmentImpl env =
                    new AnnotationProcessorEnvironmentImpl(AnnotationProcessorEnvironmentImpl.Phase.EXTRA_INFO,
                                                           this,
                                                           null,
                                                           null,
                                                           outDependentFiles,
                                                           aptAnnotationHelper,
                                                           null,
                                                           null,
                                                           app.getAnnotationProperties(),
                                                           _cpl, null);
                IJavelinAnnotationProcessor processor =
                    (IJavelinAnnotationProcessor)((IJavelinAnnotationProcessorFactory)apf).getJavelinAptProcessorFor(null, env);
                Object retVal = processor.getExtraInfo(params);
                env.close();
                return retVal;
            }
        }
        return null;
     }
    
    /**
     * Both overloads wrap an AST in a JavaStructureHelper: the given one, or the file's current
     * AST.
     */
    public StructureHelper createStructureHelper(IAst parsedContent)
    {                
        return new JavaStructureHelper(parsedContent);
    }

    public StructureHelper createStructureHelper()                
    {
        return new JavaStructureHelper(getAst());
    }

    @Override
    public void unload()
    {
    	// The retained locator is cleared together with the superclass unload, under the same
    	// lock, so no stale locator outlives the unloaded text.
    	synchronized (getLock())
    	{
    		super.unload();
    		_oldLocator = null;
    	}
    }

    @Override
    public void resetTypes()
    {
        // Deleted or never-checked files have no named types to reset in the application.
        if (isDeleted()) return;

        IClass[] types = getNamedClasses();
        if (types == null) return;

        for(int i = 0; i < types.length; i++)
            _cpl._app.resetType(types[i]);

        super.resetTypes();
    }

    /**
     *  Overridden to record dependencies on the files that declare
     *  duplicate type names.
     *  
     * @throws DuplicateSourceTypesException
     */
    @Override
    public void registerType(ITypeInfo t, IJavaLocator jLocator) throws DuplicateSourceTypesException
    {
        assert t != null;
        // Anonymous and local types and type variables never enter the application table. Other
        // types are made read-only before being added, which is why incResolve copies a class
        // before changing it.
        if (!t.isAnonymous() && !t.isLocal() && !t.isTypeVariable())
        {
            t.setReadOnly();
            try
            {
                _cpl._app.addType(t);
            }
            catch (DuplicateSourceTypesException dste)
            {
                // this is where duplicate class errors get reported
                // now mark the files that errored with this file as being
                // dependent on them so things will get outdated if one
                // changes and deleted when either gets deleted
                assert jLocator != null :
                    "Found duplicate source types but null was passed in as a locator";
                // Each file that declares the same name becomes a dependency of this locator, so a
                // change in either file outdates the other; the exception is rethrown so the
                // caller reports the clash.
                ISourceFile[] diagForFiles = dste.getOtherSourceFiles();
                for (ISourceFile ds : diagForFiles)
                {
                    jLocator.addDependency(ds);
                    System.err.println("\n\n*** adding dep: " + getIFile().getName() + " to " + ds.getIFile().getName() + ", CPL: " + ds.getCPL() + " ***\n\n");
                }
                throw dste;
            }
        }
    }

    /**
     * Formats the range given by start and size of the current AST into a SourceFormatter using
     * the given column counter; the returned formatter holds the output.
     */
    @Override
    public ISourceFormatter reformatDocument(int start, int size, IOptions options, IColumnCounter column)
    {
        IAst astLocal = getAst();
        SourceFormatter cg = new SourceFormatter();
        cg.setColumnCounter(column);
        JavaCodeFormatter jcf = new JavaCodeFormatter(options, cg, start, size);
        jcf.reformatDocument(astLocal);
        return cg;
    }

    /**
     * Command-line driver. It sets up an application and CPL with the runtime jar from java.home
     * as binary path and the current directory as source path. It parses each argument file and
     * prints its AST, offset dump and diagnostics, then generates code into the current directory
     * and prints those diagnostics.
     */
    public static void main(String []args)
    throws IOException
    {
        FS.initialize();
        Javelin jav = new Javelin(true, false, false);
        Application app = jav.createApplication("Fuckwad", new NullClientContext());
        CPL cpl = (CPL)app.createCPL("Fuckwad");
        List binaryPath = new ArrayList();
        String rt_jar = "file:" + System.getProperty("java.home") + "/lib/rt.jar";
        binaryPath.add(FS.getIFile(rt_jar));
        cpl.initializeBinaryPaths(binaryPath);
        cpl.setSourcePaths(new IFile[] {FS.getIFile(new File("."))});
                   
        JavaSourceFile[] files = new JavaSourceFile[args.length];
        
        for (int i = 0; i < args.length; i++)
        {
            // Uses the private constructor with extraInfo true, so each file's class name is
            // inferred from its path.
            files[i] = new JavaSourceFile(cpl, FS.getIFile("file:" + args[i]), true, null);
        }

        boolean dontGen = true;
        for (int i = 0; i < args.length; i++)
        {
            IAst ast = files[i].getAst();
            System.out.println("AST:");
            System.out.println("" + ast.getRoot());
            System.out.println();
            System.out.println();

            System.out.println("Offset dump:");
            ((JavaNode)ast.getRoot()).print("");

            if (ast.getDiagnosticList(true).hasSeverity(Diagnostic.Severity.ERROR))
                dontGen = true;

            ast.getDiagnosticList(true).print(args[i]);
        }
        for (int i = 0; i < args.length; i++)
        {
            ICodegenResult r = files[i].codeGen(FS.getIFile(new File(".")),
                                               new HashMap(), new HashSet(), null, false);
            DiagnosticList list = r.getDiagnosticList(true);
            list.print(args[i]);
             
            ((JavaLocator)r.getLocator()).getTopLevelClasses();
        }
    }
    
   /**
    * Adopts an externally built token stream as this file's content. It marks the file loaded,
    * sets both the in-memory and the current text buffer to the stream's buffer, and stores the
    * stream, all under the file lock. The assertion requires the stream to cover the whole buffer.
    */
   public void doTheAlexHack(com.bea.compiler.ITokenStream ts)
   {
       assert ts.getSize() == ts.getTextBuffer().getSize();
       synchronized(getLock())
       {
           _loaded = true;
           _inMemoryCruft = _textBuffer = ts.getTextBuffer();
           _tokenStream = ts;
       }
   } 

    /**
     * Runs annotation processing in one of two modes and returns the type-file dependencies it
     * found, or an empty set. With factories present, processors run in a fresh environment: in
     * the CHECK phase, and also in the generate phase when outputRoot is non-null. Their
     * diagnostics are merged into the locator and stale generated files are removed. With no
     * factories on a command-line build, it only records which annotation types occur.
     */
    private Set aptDispatch(JavaLocator locator, Set outdated, Object buildState, Set fileDeps, IFile outputRoot)
    {
        Set typeFileDeps = Collections.emptySet();

        Application app = _cpl.getApplication();
        javelin.java.JavaLanguage lang;
        List<AnnotationProcessorFactory> factories = app.getJavelin().getAnnotationProcessorFactories();
        if (factories.size() > 0)
        {
            // Processors write to a separate list, which is merged into the locator's diagnostics
            // once they have finished.
            DiagnosticList newDiagList = 
                new DiagnosticList(locator.getDiagnosticList(false).getLanguage(), 
                                   locator.getAst().getTokenStream().getAbsoluteLineInfo());
        
            boolean codegenPh = outputRoot != null;
            AnnotationProcessorEnvironmentImpl env =
                    new AnnotationProcessorEnvironmentImpl(AnnotationProcessorEnvironmentImpl.Phase.CHECK,
                                                           this,
                                                           locator, 
                                                           newDiagList, 
                                                           outdated, 
                                                           buildState, 
                                                           _generatedSourceFiles,
                                                           outputRoot, 
                                                           app.getAnnotationProperties(), 
                                                           _cpl,
                                                           fileDeps);
            {
                Map<String, AnnotationTypeDeclaration> annoDecl = getAnnotationTypeDeclarations(locator, env);
                boolean forceDispatch = prioritizeFactories(factories, _ifile.getNameExtension(false));
                checkAnnotations(factories, annoDecl, env, outdated, forceDispatch, codegenPh);
                typeFileDeps = env.getTypeFileDependencies();
                Set origGenFiles = env.getOriginalGeneratedSourceFiles();
                Set newGenFiles = env.getNewGeneratedSourceFiles();
                env.close();
                newDiagList.setReadOnly();
                // A new combined list replaces the locator's diagnostics rather than being added
                // into the existing list.
                locator.setDiagnosticList(new DiagnosticList(locator.getDiagnosticList(false), newDiagList));
                removeOldGeneratedFiles(origGenFiles, newGenFiles, outdated);
            }
        }
        else if (getJavelin().isCommandline())
        {
            lang = (JavaLanguage)getLanguage();
            IAstNode node = locator.getAst().getRoot();
            Set<String> annoTypes = null;
            // Collecting names needs a full walk with annotation resolution; when listing is off,
            // the cheaper hasAnnotations check that stops early is enough.
            if (lang.getListAnnotationTypes())
            {
                annoTypes = new HashSet<String>();
                getAnnotationNames(node, annoTypes, locator);
                lang.addAnnotationTypes(annoTypes);
            }
            if (annoTypes != null)
            {
                if (!annoTypes.isEmpty())
                    lang.setFoundAnnotation();
            }
            else if (hasAnnotations(node))
            {
                lang.setFoundAnnotation();
            }
        }
        return typeFileDeps;
    }
    
    /**
     * Offers the file's annotation declarations to each factory in list order. A factory runs if
     * it claimed declarations, or if it is a Javelin factory while the forced dispatch from
     * prioritizeFactories is still pending; that flag is cleared after the first dispatch. Javelin
     * and two-phase processors check first and generate only in the codegen phase when the check
     * left no errors. Other processors run process once. The loop stops as soon as every
     * declaration has been claimed; otherwise the leftover types are reported as having no
     * processor.
     */
    private void checkAnnotations(List<AnnotationProcessorFactory> factories, 
                                  Map<String, AnnotationTypeDeclaration> annoDecl,
                                  AnnotationProcessorEnvironmentImpl env,
                                  Set outdated, boolean forceDispatch, boolean codegenPh)
    {
        javelin.java.JavaLanguage lang = (javelin.java.JavaLanguage)getLanguage();
        lang.addAnnotationTypes(annoDecl.keySet());
        for (int i = 0, size = factories.size(); i < size; i++)
        {
            AnnotationProcessorFactory factory = factories.get(i);
            Set<AnnotationTypeDeclaration> fDecl = getAnnotations(factory, annoDecl);
            // The phase is reset for each factory because a previous factory may have left the
            // environment in GENERATE.
            env.setPhase(AnnotationProcessorEnvironmentImpl.Phase.CHECK);
            if (fDecl != null || forceDispatch && factory instanceof IJavelinAnnotationProcessorFactory)
            {
                forceDispatch = false;
                if (factory instanceof IJavelinAnnotationProcessorFactory)
                {
                    IJavelinAnnotationProcessor jfactory = 
                            (IJavelinAnnotationProcessor)((IJavelinAnnotationProcessorFactory)factory).getJavelinAptProcessorFor(fDecl, env);
                    // Proprietary extensions are enabled only while a Javelin processor is
                    // running.
                    env.enableProprietaryExtensions();
                    ICheckResult cResult = jfactory.check();
                    _cpl.setLastCheckResult(this, factory.getClass().getName(), cResult, outdated);

                    if (codegenPh && !env.hasCheckErrors())
                    {
                        env.setPhase(AnnotationProcessorEnvironmentImpl.Phase.GENERATE);
                        jfactory.generate();
                    }
                    env.disableProprietaryExtensions();
                }
                else
                {
                    AnnotationProcessor processor = factory.getProcessorFor(fDecl, env);
                    if (processor instanceof TwoPhaseAnnotationProcessor)
                    {
                        TwoPhaseAnnotationProcessor tpProc = (TwoPhaseAnnotationProcessor)processor;
                        tpProc.check();
                        
                        if (codegenPh && !env.hasCheckErrors())
                        {
                            env.setPhase(AnnotationProcessorEnvironmentImpl.Phase.GENERATE);
                            ((TwoPhaseAnnotationProcessor) processor).generate();
                        }
                    }
                    else
                    {
                        if (codegenPh)
                        {
                            env.setPhase(AnnotationProcessorEnvironmentImpl.Phase.GENERATE);
                        }
                        processor.process();
                    }
                }
            }
            // Once every declaration is claimed, the remaining factories are not run; a "*"
            // factory empties the map and so ends the loop here.
            if (annoDecl.isEmpty()) return;
        }
        // there are some annotations that none of the factories
        // knew how to process
        lang.addAnnoTypeWithoutProcessor(annoDecl.keySet());
    }

    /**
     * The build is current only if the file was checked, has named classes, and the first class's
     * class file is no older than the originating source file or any of its file dependencies.
     * Generated files are traced back through their creators to that originating source. Example:
     * a class file stamped 100 and a source stamped 120 give false.
     */
    public boolean isBuildCurrent(IFile outputRoot)
    {
        if (!hasBeenChecked()) return false;
        IClass[] classes = getNamedClasses();
        if (classes == null || classes.length == 0) return false;
        long classMod = JavelinUtil.getTimestampForClassFile(outputRoot, classes[0]);
        SourceFile file = this;
        while (file.isGenerated())
           file = file.getCreator();
        IFile sourceFile = file.getIFile();
        long lastMod = sourceFile.lastModified();
        if (classMod < lastMod)
            return false;
        Set<IFile> fileDeps = _cpl._app.getFileDependencies(new FileListenerWrapper(this, FileListenerWrapper.ListenerType.EXISTENCE));
        for (IFile ifile: fileDeps)
           if (ifile.lastModified() > classMod)
               return false;
        return true;
    }
    
    /**
     * Writes the text of the locator's AST to outputRoot, under package directories taken from the
     * first named type, using this file's name. Example: package a.b and file G.java give
     * a/b/G.java. The platform default encoding is used unless getEncoding names a charset. IO
     * errors are printed and not rethrown.
     */
    @Override
    protected void flushGeneratedFileToDisk(File outputRoot, ILocator locator)
    {
        try
        { 
            StringBuilder buf = new StringBuilder();
            Collection<? extends IClass> types = ((IJavaLocator)locator).getNamedTypes();
            String packageDirs = "";
            if (types.size() > 0)
            {
                IClass type = types.iterator().next();
                if (type != null && type.getPackageName() != null)
                {
                    buf.append(type.getPackageName().toString().replace('.', File.separatorChar));
                    buf.append(File.separator);
                }
            }
            buf.append(getIFile().getName());
            File outputFile = new File(outputRoot, buf.toString());
            File p = outputFile.getParentFile();
            FileSystemUtil.mkdirs(p);
            Writer writer;
            String altEncodingName = getEncoding();
            if (altEncodingName == null)
            {
                writer = new FileWriter(outputFile);
            }
            else
            {
                Charset altCharset = Charset.forName(altEncodingName);
                OutputStreamWriter altWriter = new OutputStreamWriter(new FileOutputStream(outputFile), altCharset);
                writer =  altWriter;
            }
            try
            {
                writer.write(locator.getAst().getTokenStream().getTextBuffer().getText());
            }
            finally
            {
                writer.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    // cached since immutable and stateless
    private static DeletedJavaFileLocator DELETED_JAVA_FILE_LOCATOR;
    static { DELETED_JAVA_FILE_LOCATOR = new DeletedJavaFileLocator(); }
    
    /**
     * Returns the one static instance, shared by every deleted Java file.
     */
    @Override
    protected SourceFile.DeletedFileLocator getDeletedFileLocator()
    {
        return DELETED_JAVA_FILE_LOCATOR;
    }
    
    /**
     * Locator used for deleted files: every lookup returns null, false or an empty collection, and
     * every setter or adder does nothing, so callers need no special case for deleted files.
     */
    static class DeletedJavaFileLocator extends SourceFile.DeletedFileLocator implements IJavaLocator
    {
        public IClass getClass(ITypeInfo name)
        {
            return null;
        }
        
        public IDeclaredEntity getDeclaredEntity(IAstNode node)
        {
            return null;
        }

        public IAnnotation getAnnotation(IAstNode node)
        {
            return null;
        }
        
        public IAnnotationValue getAnnotationValue(IAstNode node)
        {
            return null;
        }
            
        public IAstNode getAstNode(ITypeInfo info)
        {
            return null;
        }
        
        public IAstNode getAstNode(IDeclaredEntity entity)
        {
            return null;
        }
        
        public IAstNode getAstNode(IAnnotation anno)
        {
            return null;
        }
        
        public IAstNode getAstNode(IAnnotationValue antVal)
        {
            return null;
        }

        public IConstant getConstant(IAstNode node)
        {
            return null;
        }

        public ILocator.INameInfo getNameInfo(IAstNode node)
        {
            return null;
        }

        public boolean isConstant(IAstNode node)
        {
            return false;
        }
        
        public Set getFileDependencies()
        {
            return Collections.EMPTY_SET;
        }

        public boolean isAccessedByInnerClass(IDeclaredEntity entity)
        {
            return false;
        }

        public void setAstNode(IAstNode node, IDeclaredEntity entity) {}
        
        public void setAstNode(IAstNode node, ITypeInfo typeInfo) {}
        
        public void setAstNode(IAstNode node, IAnnotation anno) {}
        
        public void setAstNode(IAstNode node, IAnnotationValue antVal) {}
        
        public void addDiagnostic(IToken token, String errorID) {}

        public void addDependency(IJavelinFile file) {}

        public void addDependency(IPackage pkg) {}

        public void setDeclaredEntity(IAstNode node, ITypeInfo info, boolean override) {}

        public void setDeclaredEntity(IAstNode node, IDeclaredEntity entity, boolean override) {}

        public void setAnnotation(IAstNode node, IAnnotation anno, boolean override) {}

        public void setNameInfo(NameNode name, ILocator.INameInfo info, boolean overrideExisting) {}

        public void addDiagnostic(IAstNode node, String id, Object ... params) {}

        public void setFormalParameterAnnotations(IFormalParameter formalParam, Collection<IAnnotation> annotations) {}

        public Collection<? extends IClass> getNamedTypes()
        {
            return Collections.emptyList();
        }
        
        public Set<IPackage> getPackageDependencies()
        {
            return Collections.emptySet();
        }
        
        public Collection<IAnnotation> getFormalParameterAnnotations(IFormalParameter formalParam)
        {
            return Collections.emptyList();
        }
    }
}
