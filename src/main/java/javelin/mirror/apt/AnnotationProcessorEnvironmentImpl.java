/*
 * Gives annotation processors their environment for one source file in one phase, built on the CPL
 * passed to the superclass. The constructor records whether the locator already holds errors,
 * copies the previously generated files and freezes the build options. Lookups then turn
 * type-system entities into mirror declarations through one shared MirrorEnvironment. flush checks
 * or code-generates each file in the new-generated set that it has not handled yet, depending on
 * the phase. close expires the mirror environment, makes checkValid reject later service calls and
 * then flushes. The Javelin-specific operations work only after enableProprietaryExtensions.
 */
package javelin.mirror.apt;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ISourceFile;
import com.bea.languages.java.ICPLBuilder;
import com.bea.languages.java.IJavelinAnnotationProcessorEnvironment;
import com.bea.languages.java.IJavelinBaseEnvironment;
import com.bea.languages.java.IJavelinCheckEnvironment;
import com.bea.languages.java.IMirrorLocator;
import com.bea.languages.java.ast.IAnnotationInstance;
import com.bea.languages.java.ast.IClassBodyDeclaration;
import com.bea.languages.java.ast.IEnumConstant;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorListener;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.util.Declarations;
import com.sun.mirror.util.Types;

import java.io.File;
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
import javelin.CPL;
import javelin.EnvironmentBuilder;
import javelin.SourceFile;
import javelin.java.CyclicDependencyException;
import javelin.java.IJavaLocator;
import javelin.java.JavaLocator;
import javelin.java.JavaSourceFile;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;
import javelin.java.typesystem.ParamType;
import javelin.mirror.AnnotationDeclarationImpl;
import javelin.mirror.PackageDeclarationImpl;
import javelin.mirror.ParameterDeclarationImpl;
import javelin.mirror.TypeDeclarationImpl;
import javelin.mirror.Utilities;
import javelin.mirror.utils.DeclarationsImpl;
import javelin.mirror.utils.TypesImpl;

import workshop.util.filesystem.FS;

/**
 * Implementation of AnnotationProcessorEnvironment.
 *
 */
public final class AnnotationProcessorEnvironmentImpl extends EnvironmentBuilder
        implements AnnotationProcessorEnvironment,
                   IJavelinAnnotationProcessorEnvironment, IJavelinCheckEnvironment {
    /**
     * The phase decides which operations are allowed. flush and getJavaLocator act only in CHECK
     * and GENERATE, addDependency needs CHECK, and registerForCPLBuild and the FilerImpl file
     * creation need GENERATE.
     */
    public enum Phase { CHECK, GENERATE, EXTRA_INFO }

    private Phase _phase;
    private final SourceFile _srcFile;          // source file being analyzed
    private final IJavaLocator _locator;        // may be null
    private final DiagnosticList _diagList;     // diags collected so far
    private final Set _outdatedSourceFiles;     // to avoid cyclic dependencies
    /**
     * Never read here; it is passed unchanged to CPL lookups and to check and codeGen.
     */
    private final Object _trackingObject;   
    private MessagerImpl _messager = null;
    /**
     * Raw set holding the disk files of classes returned by getTypeDeclaration and the source
     * files given to getTypesInFile; getTypeFileDependencies exposes it.
     */
    private Set _typeFileDeps = new HashSet();  // files depended upon
    private boolean _valid = true;              // see #close()
    private final IFile           _binaryOutputDir; // for class files
    /**
     * A copy of the generated files passed to the constructor. A null argument leaves it empty.
     */
    private final Set<JavaSourceFile> _originalGeneratedFiles;
    /**
     * Starts empty. flush reads it, and getNewGeneratedSourceFiles hands out this same set.
     */
    private final Set<JavaSourceFile> _newGeneratedFiles;
    /**
     * Files that flush has already checked or generated, so later flushes skip them.
     */
    private final Set<JavaSourceFile> _compiledFiles;
    private final Map<String, String> _buildProperties;
    private final Set<IFile> _fileDeps;
    /**
     * Starts false, so the Javelin-specific operations throw until enableProprietaryExtensions is
     * called.
     */
    private boolean _enableProprietaryExtensions;
    private final MirrorEnvironment _mirrorEnv;
    /**
     * Computed once from the locator when the environment is built. hasCheckErrors combines it
     * with the live analyzer diagnostics.
     */
    private final boolean _hasCheckErrors;
    
    public AnnotationProcessorEnvironmentImpl(Phase phase, 
                           SourceFile srcFile,
                           IJavaLocator locator,
                           DiagnosticList analyzerDiags,
                           Set outdatedSourceFiles,
                           Object trackingObject,
                           Collection<JavaSourceFile> generatedSourceFiles,
                           IFile binaryOutputDir,
                           Map<String, String> buildProperties,
                           CPL cpl,
                           Set<IFile> fileDeps) {
        super(cpl);
        _phase = phase;
        _locator = locator;
        // Without a locator there is no earlier diagnostic list to inspect, so no earlier errors
        // are assumed. Otherwise any ERROR already in the locator's list is remembered.
        _hasCheckErrors = locator == null ? false : 
                locator.getDiagnosticList(true).hasSeverity(true,
                    Diagnostic.Severity.ERROR);
        _srcFile = srcFile;
        _diagList = analyzerDiags;
        _outdatedSourceFiles = outdatedSourceFiles;
        _trackingObject = trackingObject;
        _binaryOutputDir = binaryOutputDir;
        _originalGeneratedFiles = new HashSet<JavaSourceFile>();
        if (generatedSourceFiles != null) {
            _originalGeneratedFiles.addAll(generatedSourceFiles);
        }
        _newGeneratedFiles = new HashSet<JavaSourceFile>();
        _compiledFiles = new HashSet<JavaSourceFile>();
        _fileDeps = fileDeps;        
        _mirrorEnv = new MirrorEnvironment(this);
        // This must stay after _binaryOutputDir is assigned, because setBuildProperties reads it.
        // buildProperties must be non-null, since its size is read.
        _buildProperties = setBuildProperties(buildProperties);
    }
    
    /**
     * Preserve all user-specified build options while adding a few necessary 
     * ones
     * @param map User-specified build options
     * @return Specified options plus some of mine
     */
    private Map<String, String> setBuildProperties(Map<String, String> map) {
        // Starts from every user option, then overwrites a few keys. A user value for outputDir,
        // -cp or -classpath does not survive.
        Map<String, String> opts = new HashMap<String, String>(map.size() + 5);
        opts.putAll(map);
        // With no binary output directory, outputDir falls back to the JVM temporary directory
        // given by java.io.tmpdir. Otherwise it is the absolute path of the output directory.
        if (_binaryOutputDir == null) {
            opts.put("outputDir", 
                     System.getProperty("java.io.tmpdir"));
        }
        else {
            opts.put("outputDir", 
                     _binaryOutputDir.getFile().getAbsolutePath());
        }
        StringBuilder buffer = new StringBuilder();
        assert _cpl != null;
        // The CPL writes its binary path into the buffer. The same string is stored under both
        // classpath spellings so that either lookup finds it.
        _cpl.getBinaryPathString(buffer);
        String classpath = buffer.toString();
        // TODO -- There may be other classpath options that we don't recognize
        opts.put("-cp", classpath);
        opts.put("-classpath", classpath);
        
        // use the WLW velocity control generator
        opts.put("-AcontrolGenerator=com.bea.wlw.runtime.control.generator.WlwVelocityGenerator", "");
        // The map is read-only, so callers of getOptions and getBuildProperties cannot change it.
        return Collections.unmodifiableMap(opts);
    }

    // ====== Miscellaneous services =============================
    
    public Collection<Declaration> getDeclarationsAnnotatedWith(
            AnnotationTypeDeclaration annoDecl) {
        checkValid();
        // The cast requires the annotation declaration to come from this mirror implementation.
        IClass annotationClass = ((AnnotationDeclarationImpl) annoDecl).getTypeDeclaration();
        // locator will be null when we're resolving types asynchronously
        // outside of the normal compilation/generation cycle
        if (_locator == null) {
            // TODO: warning/assert that we probably shouldn't be doing this
            return Collections.emptyList();
        }
        // Walks the whole AST of the current file from its root and collects the nodes whose
        // annotations resolve to annotationClass. A node is added once for each matching
        // annotation instance.
        IAstNode root = _locator.getAst().getRoot();
        List<IAstNode> nodes = getAnnotatedNode(root, annotationClass, new ArrayList<IAstNode>());
        List<Declaration> results = new ArrayList<Declaration>(nodes.size());
        int size = nodes.size();
        for (int i = 0; i < size; i++) {
            IAstNode node = nodes.get(i);
            // A formal parameter becomes a ParameterDeclarationImpl built straight from the AST
            // node and this file. Every other node is first mapped to its declared entity by the
            // locator.
            switch (node.getNodeType()) {
            case 12:  // formal parameter
                IFormalParameter param = (IFormalParameter) node;
                ParameterDeclaration mirrorDecl = 
                    new ParameterDeclarationImpl(param, 
                        _srcFile.getIFile().getFile(), _mirrorEnv);
                results.add(mirrorDecl);
                break;
            default:
                if (_locator != null) {
                    IDeclaredEntity entity = _locator.getDeclaredEntity(node);
                    // For an enum constant the locator gives the enclosing class. That class is
                    // replaced by its field with the constant's name, so the wrapper describes the
                    // constant and not the enum.
                    if (node.getNodeType() == 107) {  // enum constant
                        IClass enumClass = (IClass)entity;
                        entity = enumClass.getField(((IEnumConstant)node).getName().getID());
                    }
                    Declaration decl = (Declaration) Utilities.
                        createWrapper(entity, _mirrorEnv);
                    // createWrapper can return null for an entity it cannot wrap, and such
                    // entities are left out of the results.
                    if (decl != null) {
                        results.add(decl);
                    }
                }
            }
        }
        return results;
    }
    
    /**
     * Recursive depth-first walk that fills and returns the same result list at every level. Node
     * kinds not listed add nothing, and their children are not visited. Type declarations only
     * recurse, methods and constructors check their own annotations and then visit their
     * parameters, and class body declarations check annotations and recurse into their children.
     * Fields, parameters and enum constants are leaves.
     */
    private List<IAstNode> getAnnotatedNode(IAstNode node, IClass annotationType, 
                                            List<IAstNode> result) {
        List annotations = null;
        List<? extends IAstNode> kids = null;
        switch (node.getNodeType()) {  // this is a subset of the full language
        case 5 :  // type declaration; support for nested type decl
            kids = node.getChildren();
            break;
        case 11 :  // method declaration
        case 14 :  // constructor declaration
            IMethodDeclaration methodDecl = (IMethodDeclaration)node; 
            kids = methodDecl.getParameters();
            if (methodDecl.hasAnnotation()) {
                annotations = methodDecl.getAnnotations();
            }
            break;
        case 10 :  // field declaration
            IFieldDeclaration fieldDecl = (IFieldDeclaration)node;
            if (fieldDecl.hasAnnotation()) {
                annotations = fieldDecl.getAnnotations();
            }
            break;
        case 12 :  // formal parameter
            IFormalParameter param = (IFormalParameter)node;
            if (param.hasAnnotation()) {
                annotations = param.getAnnotations();
            }
            break;
        case 8 :  // class body declaration
            IClassBodyDeclaration decl = (IClassBodyDeclaration)node;
            if (decl.hasAnnotation()) {
                annotations = decl.getAnnotations();
            }
            kids = decl.getChildren();
            break;
        case 107:  // enum constant
            IEnumConstant eConst = (IEnumConstant) node;
            if (eConst.hasAnnotation()) {
                annotations = eConst.getAnnotations();
            }
            break;
        } 
        if (annotations != null) {
            int size = annotations.size();
            for (int i = 0; i < size; i++) {
                IAnnotationInstance instance = (IAnnotationInstance) annotations.get(i);
                // Each annotation's type name is resolved through the locator and compared with
                // the requested class. This depends on _locator being non-null, which
                // getDeclarationsAnnotatedWith checks before the walk starts.
                ITypeInfo instanceType = (ITypeInfo)_locator.getDeclaredEntity(instance.getType());
                if (annotationType.equals(instanceType)) {
                    result.add(node);
                }
            }
        }
        if (kids != null) {
            int size = kids.size();
            for (int i = 0; i < size; i++) {
                IAstNode kid = kids.get(i);
                getAnnotatedNode(kid, annotationType, result);
            }
        }
        return result;
    }

    /**
     * Returns the shared singleton without calling checkValid, so it stays usable after close.
     */
    public Declarations getDeclarationUtils() {
        return DeclarationsImpl.INSTANCE;
    }

    /**
     * Creates a new FilerImpl on each call. All of them read this environment's phase and output
     * roots.
     */
    public Filer getFiler() {
        checkValid();
        return new FilerImpl(this);
    }

    public MessagerImpl getMessager() {
        checkValid();
        // The messager is created on first use and reused afterwards. getResolvedType also uses it
        // to report cyclic dependencies.
        if (_messager == null) {
            _messager = new MessagerImpl(this);
        }
        return _messager;
    }

    public Map<String, String> getOptions() {
        checkValid();
        return _buildProperties;
    }

    public PackageDeclaration getPackage(String name) {
        checkValid();
        Application app = _cpl.getApplication();
        // The application turns the dotted string into a Name. An unknown package returns null
        // rather than throwing.
        Name fullName = app.toName(name);
        IPackage pkgInfo = app.getPackage(fullName);
        if (pkgInfo == null) {
            return null;
        }
        return new PackageDeclarationImpl(pkgInfo, _mirrorEnv, null);
    }

    public Collection<TypeDeclaration> getSpecifiedTypeDeclarations() {
        checkValid();
        // locator will be null when we're resolving types asynchronously
        // outside of the normal compilation/generation cycle
        if (_locator == null) {
            // TODO: warning/assert that we probably shouldn't be doing this
            return Collections.emptyList();
        }
        
        // Named types come from the current file's locator. Each one is wrapped, and only the
        // types the instance-type test does not mark as non-concrete are kept.
        Collection<? extends IClass> types = _locator.getNamedTypes();
        Collection<TypeDeclaration> mirrorTypes = new ArrayList<TypeDeclaration>(types.size());
        for (Iterator i = types.iterator(); i.hasNext(); ) {
            ITypeInfo type = (IClass) i.next();
            TypeDeclarationImpl mirrorType = Utilities.createReferenceType(type, _mirrorEnv);
            // skip non-concrete types
            if (mirrorType.getInstanceType() != 7 ) {
                mirrorTypes.add(mirrorType);
            }
        }
        return mirrorTypes;
    }

    /**
     * Tries three sources in order: the type itself if it is already resolved far enough, then
     * this file's locator, then the CPL for types declared in other files. A type from this file
     * that the locator has not resolved far enough gives null. A cyclic dependency found by the
     * CPL is reported as an error and also gives null.
     */
    public IClass getResolvedType(ITypeInfo type, int desiredPhase) {
        checkValid();
        // Resolution states are ordered, so any state at or beyond desiredPhase is accepted as is.
        if (type.getResolutionState() >= desiredPhase) {
          return (IClass)type; 
        }

        if (_locator != null) {
            // A parameterized type of this file is found by its declaration and wrapped back, as in
            // CPL.getClassFromType.
            boolean param = type.isParameterizedClass();
            IClass c = _locator.getClass(param ? ((ParamType)type).getTypeDeclaration() : type);
            // The locator's class must itself be resolved far enough. For a parameterized type,
            // the resolved declaration is put back into the parameterized wrapper through
            // updateDeclaration.
            if ((c != null) && (c.getResolutionState() >= desiredPhase)) {
                return param ? ((ParamType)type).updateDeclaration(c) : c;
            } 
        }

        // This compares object identity. Types whose declaring file is this same source file
        // object are never sent to the CPL.
        if (type.getDeclaringFile() != _srcFile) {
            try {
                return _cpl.getClassFromType(type, desiredPhase, _outdatedSourceFiles, _trackingObject);
            } catch (CyclicDependencyException e) {
                getMessager().printError("cyclic dependency detected.");
                return null;
            }
        }
        return null;  // for example: class extends its own inner class
    }

    public TypeDeclaration getTypeDeclaration(String name) {
        checkValid();
        // Resolves the name through the CPL relative to this source file. Only when a declaration
        // is actually returned is its class's disk file recorded as a dependency; unknown names
        // and non-concrete types give null and record nothing.
        IClass clazz = _cpl.getResolvedClass(name, _srcFile, _outdatedSourceFiles, _trackingObject);
        if (clazz == null) {
            return null;
        }
        TypeDeclarationImpl result = Utilities.createReferenceType(clazz, _mirrorEnv);
        // non-concrete types are not returned
        if (result.getInstanceType() == 7) {
            return null;
        }
        _typeFileDeps.add(clazz.getDiskFile());
        return result;
    }

    public Collection<TypeDeclaration> getTypeDeclarations() {
        // same as getSpecifiedTypeDeclarations
        return getSpecifiedTypeDeclarations();
    }

    public Types getTypeUtils() {
        checkValid();
        // Creates a new TypesImpl on each call, bound to the shared mirror environment.
        return new TypesImpl(_mirrorEnv);
    }

    // ======= Lifecycle Methods =============================================

    public void flush() {
        // Only CHECK and GENERATE act here. flush never calls checkValid, which lets close run it
        // after the environment has been invalidated.
        Phase phase = getPhase();
        if ( (phase != Phase.CHECK) && (phase != Phase.GENERATE)) {
            return;  // Other phases don't compile/generate anything.
        }
        // Uses the difference between the newly generated files and the files already compiled.
        // Calling flush several times therefore checks or generates each generated file only once.
        Set<JavaSourceFile> toCompileFiles = 
                        new HashSet<JavaSourceFile>(_newGeneratedFiles);
        toCompileFiles.removeAll(_compiledFiles);
        // ensure everything is parsed/type resolved first
        for (JavaSourceFile jsf : toCompileFiles) {
            // Every AST is built before any file is checked or generated, so a generated file that
            // refers to another one in the same batch finds it already parsed.
            jsf.getAst();
        }
        for (JavaSourceFile jsf : toCompileFiles) {
            if (phase == Phase.CHECK) {
                jsf.check(getOutdatedSourceFiles(), getTrackingObject());
            }
            else if (phase == Phase.GENERATE) {
                // In GENERATE, code goes to the binary root with the frozen build options and the
                // same outdated-file set and tracking object used for lookups.
                jsf.codeGen(getBinaryRoot(), getBuildProperties(),
                        getOutdatedSourceFiles(), getTrackingObject(), false);
            }            
        }
        // remember which files have already been processed
        _compiledFiles.addAll(toCompileFiles);
    }
    
    public void close() {
        // The mirror environment expires and the flag is cleared before flushing. After close, the
        // services that call checkValid throw IllegalStateException.
        _mirrorEnv.expire();
        _valid = false;
        flush();
    }
    
    public boolean isValid() { return _valid; }
    
    void checkValid() {
        if ( ! _valid) {
            // Thrown once close has run. isValid lets callers test this first.
            throw new IllegalStateException("Attempt to use IJavelinToolEnvironment outside of scope");
        }
    }
    
    // ====== accessors ======================================================

    public SourceFile getSourceFile() { return _srcFile; }

    public Set getOutdatedSourceFiles() { return _outdatedSourceFiles; }
    
    public void setPhase(Phase phase) { _phase = phase; }

    public Phase getPhase() { return _phase; }

    public IFile getBinaryRoot() {
        return _binaryOutputDir;
    }

    public IFile getSourceRoot() {
        // With -s, files of the source tree go below it, as new source files do.
        String genSrcDir = (String) _buildProperties.get("-s");
        return genSrcDir != null ? FS.getIFile(new File(genSrcDir)) : _srcFile.getSourceRoot();
    }

    /**
     * Both generated-file sets are returned as the live fields, so a caller's changes to the new
     * set affect what flush compiles.
     */
    public Set<JavaSourceFile> getOriginalGeneratedSourceFiles() {
        return _originalGeneratedFiles;
    }
    public Set<JavaSourceFile> getNewGeneratedSourceFiles() {
        return _newGeneratedFiles;
    }

    /**
     * The same read-only map that getOptions returns.
     */
    public Map getBuildProperties() {
        return _buildProperties;
    }

    public Object getTrackingObject() { return _trackingObject; }
    
    public DiagnosticList getDiagnosticList() { return _diagList; }

    
    /**
     * The live set filled by getTypeDeclaration and getTypesInFile.
     */
    public Set getTypeFileDependencies() { return _typeFileDeps; }

    public void removeListener(AnnotationProcessorListener listener) {
        // Listeners are not supported; adding or removing one always throws.
        throw new UnsupportedOperationException();
    }

    public void addListener(AnnotationProcessorListener listener) {
        throw new UnsupportedOperationException();
    }

    public IJavaLocator getJavaLocator() {
        checkValid();
        // Beyond the validity check, only CHECK and GENERATE allow access. The result can still be
        // null when the environment was built without a locator.
        if (_phase != Phase.CHECK && _phase != Phase.GENERATE) {
            throw new IllegalStateException(
                "Invalid operation during any phase other than checking or generating");
        }
        return _locator;
    }
    
    public IMirrorLocator getLocator() {
        // Builds a new MirrorLocator on each call through getJavaLocator, so the same phase rules
        // and validity checks apply.
        return new MirrorLocator(this.getJavaLocator(), _mirrorEnv);
    }
    
    public MirrorEnvironment getMirrorEnvironment() {
        return _mirrorEnv;
    }

    // ======================================================================
    // Javelin environment operations
    
    public ICPL getCPL() {
        checkValid();
        return _cpl;
    }
    
    public ICheckResult getLastCheckResult(IFile file, String className) {
        checkValid();
        // Javelin-specific operations need enableProprietaryExtensions to have been called. The
        // shared fileDeps set from the constructor is passed to the source file along with the
        // query.
        if ( ! _enableProprietaryExtensions) {
            throw new IllegalStateException("Javelin environment operations not available within vanilla APT");
        }
        return _srcFile.getLastCheckResult(file, className, _fileDeps);
    }

    public void addDependency(IFile file, boolean onlyOnExistence) {
        checkValid();
        if ( ! _enableProprietaryExtensions) {
            throw new IllegalStateException("Javelin environment operations not available within vanilla APT");
        }
        // Dependencies can be added only while checking, and also only when the extensions are
        // enabled.
        if (_phase != Phase.CHECK) {
            throw new IllegalStateException("Invalid operation during any phase other than checking");
        }
        _srcFile.addDependency(file, onlyOnExistence, _fileDeps);
    }    
    
    public IJavelinBaseEnvironment getJavelinEnvironment() {
        checkValid();
        if ( ! _enableProprietaryExtensions) {
            throw new IllegalStateException("Javelin environment operations not available within vanilla APT");
        }
        // Returns this same object, which implements the base environment itself.
        return this;
    }
    
    /**
     * The two toggles skip checkValid, so they can be flipped at any time, even after close.
     */
    public void enableProprietaryExtensions() { 
        _enableProprietaryExtensions = true;
    }
    
    public void disableProprietaryExtensions() { 
        _enableProprietaryExtensions = false;
    }

    public List<TypeDeclaration> getTypesInFile(ISourceFile sourceFile) {
        checkValid();
        // The file is recorded as a dependency first, even if it turns out to hold no types.
        _typeFileDeps.add(sourceFile);
        Collection<? extends ITypeInfo> types;
        // When the locator is a JavaLocator for this very file, its named types are used;
        // otherwise the file's own type list is used. An empty result returns the shared immutable
        // empty list, while a non-empty one returns a new modifiable list without non-concrete
        // types.
        if (_locator != null && _locator instanceof JavaLocator && 
            ((JavaLocator)_locator).getSourceFile().equals(sourceFile)) {
            types = _locator.getNamedTypes();
        }
        else {
            types = sourceFile.getTypes();
        }
        if (types.size() == 0) {
            return Collections.emptyList();
        }
        List<TypeDeclaration> mirrorTypes = new ArrayList<TypeDeclaration>(types.size());
        for (ITypeInfo type : types) {
            TypeDeclarationImpl typeDecl =
                Utilities.createReferenceType(type, _mirrorEnv);
            if (typeDecl.getInstanceType() != 7) {
                mirrorTypes.add(typeDecl);
            }
        }
        return mirrorTypes;
    }

    public void registerForCPLBuild(ICPLBuilder builder) {
        checkValid();
        // Builders can be registered with the CPL only during GENERATE.
        if (_phase != Phase.GENERATE) {
            throw new IllegalStateException(
                    "Invalid operation (registerForCPLBuild) during any phase other than generate");
        }
        _cpl.registerBuilder(builder);
    }

    public boolean hasCheckErrors() {
        // True if the locator held errors when the environment was built, or if errors have since
        // been added to the analyzer diagnostics.
        return _hasCheckErrors || _diagList.hasSeverity(true, Diagnostic.Severity.ERROR);
    }
}
