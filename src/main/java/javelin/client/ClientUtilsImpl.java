/*
 * Provides the client-side compiler services for one Application. It maps file-system changes onto
 * the CPLs' source and class files, queues compile, parse, code-generation and schema jobs on one
 * shared thread pool, and answers type and package queries as mirror declarations. One instance
 * per application is kept in a static map: get creates it and close removes it. Most work follows
 * one path: gather outdated files into a set, reset their types, then queue a CompileJob for each
 * source file not deleted. Any further outdated files reported by a check are fed back through
 * compileAsync. Schema (type-system XML) files get their own pass ahead of other files in
 * initialCompile, compile and build.
 */
package javelin.client;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.FileChange;
import com.bea.compiler.IApplication;
import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.ICodegenResult;
import com.bea.compiler.IFileListener;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.client.ClientUtils;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.DisconnectedTextHelper;
import com.bea.compiler.client.FileChangeEvent;
import com.bea.compiler.client.IChangeListener;
import com.bea.compiler.client.IProgressWatcher;
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.client.TypeDescriptor;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.java.ICPLBuilder;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.Application;
import javelin.BaseLanguageFile;
import javelin.CPL;
import javelin.EnvironmentBuilder;
import javelin.FileListenerWrapper;
import javelin.Javelin;
import javelin.SourceFile;
import javelin.java.IJavaLocator;
import javelin.java.JavaClassFile;
import javelin.java.JavaScope;
import javelin.java.JavaSourceFile;
import javelin.java.ast.ArrayType;
import javelin.java.ast.ClassOrInterfaceType;
import javelin.java.ast.JavaParser;
import javelin.java.ast.NameNode;
import javelin.java.ast.Type;
import javelin.java.ast.Wildcard;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeSet;
import javelin.java.typesystem.Name;
import javelin.java.typesystem.ParamType;
import javelin.java.typesystem.TypeSet;
import javelin.mirror.PackageDeclarationImpl;
import javelin.mirror.TypeDeclarationImpl;
import javelin.mirror.Utilities;
import javelin.mirror.apt.AnnotationProcessorEnvironmentImpl;
import javelin.mirror.utils.TypesImpl;
import javelin.xml.TypeSystemFactory;
import javelin.xml.XmlSourceFile;

/**
 * Registered as the application's fast file listener by get, so fileChanged is called on the
 * instance that owns the change notifier for that application.
 */
public class ClientUtilsImpl implements ClientUtils.I, Application.IFastFileListener
{
    /**
     * Maps each application to its single instance. get guards it by locking
     * ClientUtilsImpl.class, and the static synchronized remove takes the same class lock, so the
     * two never interleave.
     */
    protected static HashMap s_map = new HashMap();
    
    private final Application _app;
    /**
     * Every job in this class runs here, whether initial compile, compile, parse, code generation
     * or schema. Its thread count comes from getNumThreads.
     */
    private final ThreadPool _pool;
    /**
     * Receives a FileChangeEvent from fileChanged for each change outside command-line mode.
     * Listeners are added and removed through this object.
     */
    private final ChangeNotifier _notifier;
    /**
     * Read once at construction, so fileChanged skips the notifier for the whole life of this
     * instance when the application is in command-line mode.
     */
    private final boolean _isCommandline;
    
    public ClientUtilsImpl(Application app)
    {
        _app = app;
        _pool = new ThreadPool(getNumThreads(app), 1);
        _notifier = new ChangeNotifier();
        _isCommandline = app.getJavelin().isCommandline();
    }
    
    /**
     * The assert only fires when assertions are enabled. The lookup, the creation, the listener
     * registration and the map insertion all happen under one lock, so two threads asking for the
     * same application get the same instance.
     */
    public static ClientUtilsImpl get(IApplication app)
    {
        assert !app.isClosed() : "Should not request ClientUtils for closed app " + app.getName();
        synchronized (ClientUtilsImpl.class)
        {
            ClientUtilsImpl result = (ClientUtilsImpl) s_map.get(app);
            if (result == null)
            {
                result = new ClientUtilsImpl((Application) app);
                ((Application) app).setFastFileListener(result);
                s_map.put(app, result);
            }
            return result;
        }
    }
    
    public synchronized static void remove(ClientUtilsImpl clientUtils)
    {
        // Drops the instance by its application key. After this a later get for the same
        // application would build a new instance.
        s_map.remove(clientUtils._app);
    }
    
    /**
     * Picks the pool size. JSP mode always gets 1. Otherwise it uses the processor count, minus
     * one outside command-line mode. For 4 processors an IDE gets 3 and the command line gets 4.
     * On a single processor the IDE count drops to 0 and is raised back to 1.
     */
    private static int getNumThreads(Application app)
    {
        if (app.getJavelin().isJSPMode())
        {
            return 1;
        }
        
        int result = Runtime.getRuntime().availableProcessors();
        
        if (!app.getJavelin().isCommandline())
            --result;
        
        if (result == 0)
            result = 1;
        
        return result;
    }
    
    /**
     * Applies a batch of file changes in two stages. First every change updates the CPLs and
     * gathers outdated files. Then all outdated files are reset before any is compiled. Because
     * every reset comes before the first job is queued, a job that starts at once cannot meet
     * another outdated file that still holds its old types.
     */
    public void applyChanges(List fileChanges)
    {
        Set outdatedSourceFiles = new HashSet();
        Iterator iter = fileChanges.iterator();
        while (iter.hasNext())
        {
            FileChange change = (FileChange) iter.next();
            IFile file = change.getFile();
            int type = change.getType();
            
            // Class files are recognised by extension alone, ignoring case. Any other file goes
            // down the source path, which ignores files outside every CPL's source paths.
            if ("class".equalsIgnoreCase(file.getNameExtension(false)))
                handleClassFileChange(type, file, outdatedSourceFiles);
            else
                handleSourceFileChange(type, file, outdatedSourceFiles);
            
            // Anti-dependencies are the listener wrappers registered on this file. They are read
            // after the CPLs have been updated for this change.
            Set fileAntiDeps = _app.getFileAntiDependencies(file);
            Iterator antiDepIter = fileAntiDeps.iterator();
            while (antiDepIter.hasNext())
            {
                FileListenerWrapper wrapper = (FileListenerWrapper) antiDepIter.next();
                
                // A wrapper that stands for a source file is decided here from the change type
                // alone. It is never passed to handleFileListenerWrapper, whose assert expects a
                // real file listener.
                if (wrapper.isSourceFile())
                {
                    // On delete and add, the source file listens on existence
                    // On other changes, only content listeners are affected
                    
                    if (type == 0 || type == 1)
                        outdatedSourceFiles.add(wrapper.getSourceFile()); 
                    else if (wrapper.getType() == FileListenerWrapper.ListenerType.CONTENT)
                        outdatedSourceFiles.add(wrapper.getSourceFile());
                    
                    continue;
                }
                
                // Wrappers that are plain listeners decide for themselves which source files are
                // outdated. Their dependency sets are updated along the way.
                Set sourceFilesToCompile = handleFileListenerWrapper(change, wrapper);
                outdatedSourceFiles.addAll(sourceFilesToCompile);
            }
        }
        
        // First reset all the source files that need to be compiled.
        Iterator iter1 = outdatedSourceFiles.iterator();
        while (iter1.hasNext())
        {
            // The set can hold class files as well as source files, because the class-file handler
            // adds anti-dependencies. Both kinds are reset, but only SourceFile instances are
            // compiled below.
            BaseLanguageFile file = (BaseLanguageFile) iter1.next();
            // this file may have been deleted since it's in outdatedSourceFiles
            if (!file.isDeleted())
                file.resetTypes();
        }
        
        // Now compile all those files that are reset.
        Iterator iter2 = outdatedSourceFiles.iterator();
        while (iter2.hasNext())
        {
            BaseLanguageFile file = (BaseLanguageFile) iter2.next();
            // Deleted files are skipped here as well, since a file can be deleted after it was
            // gathered.
            if (file instanceof SourceFile && !file.isDeleted())
            {
                SourceFile sf = (SourceFile) file;
                _pool.addJob(new CompileJob(sf));
            }
        }
    }
    
    // Change type: 0 = add, 1 = delete, 2 = modify
    private void handleSourceFileChange(int type, IFile file, Set outdatedSourceFiles)
    {
        // A file that lies under no CPL's source path is ignored for every change type.
        CPL cpl = getCPLContainingSourcePath(file);
        if (cpl == null)
        {
            return;
        }
        if (type == 0)
        {
            // A new file is only added when the application knows a language for it in this CPL.
            // It is marked outdated so the second stage of applyChanges compiles it.
            if (_app.getLanguage(file, cpl) != null)
            {
                ISourceFile sourceFile = cpl.addSourceFile(file);
                outdatedSourceFiles.add(sourceFile);
            }
        }
        else if (type == 1)
        {
            ISourceFile sourceFile = cpl.getSourceFile(file);
            if (sourceFile != null)
            {
                // The deleted file receives the outdated set so it can add the files that depended
                // on it.
                sourceFile.delete(outdatedSourceFiles);
            }
        }
        else if (type == 2)
        {
            ISourceFile sourceFile = cpl.getSourceFile(file);
            if (sourceFile != null)
            {
                outdatedSourceFiles.add(sourceFile);
            }
        }
    }
    
    /**
     * An add touches each CPL whose binary roots contain the file, which may be none. A delete or
     * modify touches each CPL that already holds a class-file entry for it. A modify resets the
     * class file's types and marks everything that depends on it as outdated.
     */
    private void handleClassFileChange(int type, IFile file, Set outdatedDeps)
    {
        List<CPL> cpls = _app.getCPLs();
        if (type == 0)
        {
            for (CPL cpl : cpls)
            {
                // The file may not be on cpl's classpath, so don't always update all cpls.
                IFile binaryRoot = cpl.getBinaryRootForClassFile(file);
                if (binaryRoot != null)
                {
                    cpl.addClassFile(binaryRoot, file, outdatedDeps);
                }
            }
            return;
        }
        
        for (CPL cpl : cpls)
        {
            JavaClassFile classFile = cpl.getClassFile(file);
            if (classFile == null)
                continue;
            
            if (type == 1)
            {
                classFile.delete(outdatedDeps);
                continue;
            }
            
            assert type == 2 : "File change was unexpected: " + type;
            
            // The types are reset before the anti-dependencies are gathered. Those dependents are
            // then reset and recompiled by applyChanges.
            classFile.resetTypes();
            Set antideps = _app.getAntiDependencies(classFile);
            outdatedDeps.addAll(antideps);
        }
    }
    
    /** Private/helper methods. **/
    private Set handleFileListenerWrapper(FileChange change, FileListenerWrapper wrapper)
    {
        // Existence listeners only care about adds and deletes, so a modify has nothing to report
        // to them.
        if (wrapper.getType() == FileListenerWrapper.ListenerType.EXISTENCE && change.getType() == 2)
        {
            // Skip over the case of an existence listener where the change was
            // neither an add nor a delete.
            return Collections.EMPTY_SET;
        }
        
        // The listener gets a copy of its current file dependencies and may edit it during notify.
        // The two sets are then compared. For example, if the original is {A, B} and the listener
        // leaves {B, C}, then A is unregistered and C is registered.
        Set originalDeps = _app.getFileDependencies(wrapper);
        Set newDeps = new HashSet(originalDeps);
        IFileListener listener = wrapper.getFileListener();
        assert listener != null : "handleFileListenerWrapper handed a non-filelistener wrapper";
        // Whatever the listener returns is passed back to applyChanges as outdated source files.
        Set outdatedSourceFiles = listener.notify(change, newDeps);
        
        // Remove the dependencies that are no longer reported
        Set removedFiles = new HashSet(originalDeps);
        removedFiles.removeAll(newDeps);
        Iterator iter = removedFiles.iterator();
        while (iter.hasNext())
        {
            IFile file = (IFile) iter.next();
            _app.removeFileDependency(wrapper, file);
        }
        
        // Add in the correct ones
        newDeps.removeAll(originalDeps);
        Iterator iter1 = newDeps.iterator();
        while (iter1.hasNext())
        {
            IFile file = (IFile) iter1.next();
            _app.addFileDependency(wrapper, file);
        }
        
        return outdatedSourceFiles;
    }
    
    public ILocator getLocator(ISourceFile sourceFile)
    {
        // Assumes the implementation type SourceFile. Any other ISourceFile fails the cast.
        return ((SourceFile) sourceFile).getLocator();
    }
    
    public StructureHelper getStructureHelper(ISourceFile sourceFile)
    {
        return sourceFile.createStructureHelper();
    }
    public StructureHelper getStructureHelper(IAst ast, ISourceFile sourceFile)
    {
        return sourceFile.createStructureHelper(ast);
    }
    
    public CodeHelper getCodeHelper(ILocator locator, ICPL cpl)
    {
        // Each call builds a fresh BaseToolEnvironment bound to the given CPL and to this
        // instance.
        return locator.createCodeHelper(new BaseToolEnvironment((CPL) cpl, this));
    }
    
    public DisconnectedTextHelper getDisconnectedTextHelper(ISourceFile srcFile, IAst ast)
    {
        return new DisconnectedTextHelper(srcFile, ast, new BaseToolEnvironment((CPL) srcFile.getCPL(), this));
    }
    
    /**
     * Sorts loose .java files, meaning those not inside an archive, ahead of everything else. A
     * .java entry inside an archive sorts with the non-Java group. Ties within a group follow the
     * IFile ordering, so the result is the same for the same input.
     */
    private static class InitialCompileComparator implements Comparator
    {
        public int compare(Object arg1, Object arg2)
        {
            IFile f1 = ((SourceFile) arg1).getIFile();
            IFile f2 = ((SourceFile) arg2).getIFile();
            boolean f1IsJava = (!f1.isInArchive() && f1.toString().endsWith(".java"));
            boolean f2IsJava = (!f2.isInArchive() && f2.toString().endsWith(".java"));
            if (f1IsJava && !f2IsJava)
                return -1;
            if (f2IsJava && !f1IsJava)
                return 1;
            return f1.compareTo(f2);
        }
    }
    
    /**
     * Starts the first compilation of a CPL. Schema files are set aside, and the schema job is run
     * and waited on before anything else is queued. The remaining files are sorted with
     * InitialCompileComparator and queued as InitialCompileJobs, which follow forward dependencies
     * on their own. The call blocks until the waiter reports that its jobs are finished.
     */
    public void initialCompile(ICPL cpl, IProgressWatcher progressWatcher) throws InterruptedException
    {
        Set initialFiles = cpl.getSourceFiles();
        // partition out xsd files so they can be compiled first
        HashSet<XmlSourceFile> xsdFiles = new HashSet<XmlSourceFile>(initialFiles.size());
        HashSet otherFiles = new HashSet(initialFiles.size());
        Iterator it = initialFiles.iterator();
        while (it.hasNext())
        {
            Object o = it.next();
            boolean isXsd = false;
            if (o instanceof XmlSourceFile)
                isXsd = TypeSystemFactory.isTypeSystemFile((XmlSourceFile) o);
            if (isXsd)
                xsdFiles.add((XmlSourceFile) o);
            else
                otherFiles.add(o);
        }
        
        // don't count the xsd files when reporting progress
        JobWaiter waiter = new JobWaiter(progressWatcher, otherFiles.size());
        JobWaiter scompWaiter = new JobWaiter();
        // This schema job does not spread to child CPLs, unlike SchemaCompilationJob, which
        // compileSchemaAsync uses.
        _pool.addJob(new InitialSchemaCompilationJob((CPL) cpl), scompWaiter);
        scompWaiter.blockUntilFinished();
        
        // if there are only xsd files, report completion right away
        if (otherFiles.size() == 0)
        {
            progressWatcher.percentFinished(100);
        }
        else
        {
            List files = new ArrayList(otherFiles);
            Collections.sort(files, new InitialCompileComparator());
            
            Iterator iter = files.iterator();
            while (iter.hasNext())
            {
                Object file = iter.next();
                
                // The CPL's source-file set may hold either SourceFile objects or IFile handles. A
                // handle is looked up in the CPL.
                SourceFile sourceFile = file instanceof SourceFile ? (SourceFile) file : (SourceFile) cpl
                        .getSourceFile((IFile) file);
                if (sourceFile.isDeleted())
                    continue;
                
                _pool.addJob(new InitialCompileJob(sourceFile), waiter);
            }
            
            waiter.blockUntilFinished();
        }
    }
    
    public void compile(ICPL cpl, IProgressWatcher progressWatcher) throws InterruptedException
    {
        // Copies the CPL's source set, so the overload below works on its own set.
        compile(cpl, new HashSet(cpl.getSourceFiles()), progressWatcher);
    }
    
    /**
     * Runs two passes with one waiter sized to the whole set. Pass 0 queues only schema files and
     * pass 1 only the others, each followed by a block. For {a.xsd, B.java}, a.xsd is compiled and
     * waited on before B.java is queued. Deleted files are skipped in both passes.
     */
    public void compile(ICPL cpl, Set files, IProgressWatcher progressWatcher) throws InterruptedException
    {
        JobWaiter waiter = new JobWaiter(progressWatcher, files.size());
        for (int i = 0; i < 2; ++i)
        {
            boolean compileSchema = (i == 0);
            for (Object file : files)
            {
                SourceFile sourceFile = file instanceof SourceFile ? (SourceFile) file : (SourceFile) cpl
                        .getSourceFile((IFile) file);
                boolean isXsd = false;
                if (sourceFile instanceof XmlSourceFile)
                    isXsd = TypeSystemFactory.isTypeSystemFile(sourceFile);
                if (compileSchema == isXsd && !sourceFile.isDeleted())
                    _pool.addJob(new CompileJob(sourceFile), waiter);
            }
            waiter.blockUntilFinished();
        }
    }
    
    /**
     * Accepts a set of either SourceFile objects or IFile handles. The kind is decided by the
     * first element alone. For SourceFiles the caller's own set is used: deleted entries are
     * removed from it and the rest are reset. For handles a new set of looked-up, reset source
     * files is built. An empty input returns at once.
     */
    public void compileAsync(ICPL cpl, Set files)
    {
        boolean sourceFiles = false;
        Set sourceFileSet = null;
        Iterator iter = files.iterator();
        while (iter.hasNext())
        {
            Object file = iter.next();
            
            if (sourceFileSet == null)
            {
                if (file instanceof SourceFile)
                {
                    sourceFiles = true;
                    sourceFileSet = files;
                }
                else
                {
                    sourceFiles = false;
                    sourceFileSet = new HashSet(files.size());
                }
            }
            
            if (sourceFiles)
            {
                SourceFile sourceFile = (SourceFile) file;
                if (sourceFile.isDeleted())
                {
                    iter.remove();
                }
                else
                {
                    sourceFile.resetTypes();
                }
            }
            else
            {
                SourceFile sourceFile = (SourceFile) cpl.getSourceFile((IFile) file);
                // our files may have been deleted since it's in outdatedSourceFiles
                if (!sourceFile.isDeleted())
                {
                    sourceFile.resetTypes();
                    sourceFileSet.add(sourceFile);
                }
            }
        }
        
        // Still null only when the input set was empty.
        if (sourceFileSet == null)
            return;
        
        Iterator iter1 = sourceFileSet.iterator();
        while (iter1.hasNext())
        {
            SourceFile sourceFile = (SourceFile) iter1.next();
            // A generated file is not compiled itself. The chain of creators is followed to the
            // first file that is not generated, and that file is queued. For a file generated from
            // a file that was itself generated, this walks two steps.
            while (sourceFile.isGenerated())
            {
                sourceFile = sourceFile.getCreator();
            }
            if (!sourceFile.isDeleted())
                _pool.addJob(new CompileJob(sourceFile));
        }
    }
    
    /**
     * Interrupt any compilation currently in progress.
     */
    public void interrupt()
    {
        _pool.interrupt();
    }
    
    public void addChangeListener(IChangeListener listener)
    {
        _notifier.addListener(listener);
    }
    
    public void fileChanged(IJavelinFile file, Object trackingObject)
    {
        // No event objects are created in command-line mode. Otherwise every change is forwarded
        // to the registered change listeners.
        if (!_isCommandline)
            _notifier.fileChanged(new FileChangeEvent(file, trackingObject));
    }
    
    /**
     * Recursive search in a CPL (parent CPLs too) for the source file implementation.
     * @param file The file to look for.
     * @param cpl  The CPL in which to start the search.
     * @return The source file wrapper, or null if none was found
     */
    public ISourceFile getSourceFile(IFile file, ICPL cpl)
    {
        ISourceFile sourceFile = cpl.getSourceFile(file);
        if (sourceFile != null)
        {
            return sourceFile;
        }
        // Only binary-path entries that are CPLs are searched, depth-first in list order. The
        // first hit wins, so an earlier parent CPL shadows a later one.
        List binEntries = cpl.getBinaryPaths();
        for (Iterator iter = binEntries.iterator(); iter.hasNext();)
        {
            Object obj = iter.next();
            if (obj instanceof CPL)
            {
                CPL parentCPL = (CPL)obj;
                sourceFile = getSourceFile(file,parentCPL);
                if (sourceFile != null)
                {
                    return sourceFile;
                }
            }
        }
        return null;
    }
    
    /**
     * Converts the named classes of a Java source file into mirror declarations. It returns null
     * for files that are not Java, and drops declarations whose instance type is 7.
     */
    public TypeDeclaration[] getNamedMirrorTypes(ISourceFile sourceFile)
    {
        IClass[] classes = getNamedClasses(sourceFile);
        if (classes == null)
            return null;
        
        BaseToolEnvironment env = new BaseToolEnvironment((CPL) sourceFile.getCPL(), this);
        List decls = new ArrayList(classes.length);
        for (int i = 0; i < classes.length; i++)
        {
            TypeDeclarationImpl decl = Utilities.createReferenceType(classes[i], env);
            // Exclude unknown types from the results
            if (decl.getInstanceType() != 7)
                decls.add(decl);
        }
        
        int actualSize = decls.size();
        // When nothing was dropped, the list converts directly into an array of the full length.
        // Otherwise the surviving entries are copied into a shorter array.
        if (actualSize == classes.length)
            return (TypeDeclaration[]) decls.toArray(new TypeDeclaration[classes.length]);
        
        TypeDeclaration[] actualResult = new TypeDeclaration[actualSize];
        for (int i = 0; i < actualSize; i++)
            actualResult[i] = (TypeDeclaration) decls.get(i);
        
        return actualResult;
    }
    
    public IClass[] getNamedClasses(ISourceFile sourceFile)
    {
        // Only JavaSourceFile exposes named classes, so every other source kind gets null rather
        // than an empty array.
        if (!(sourceFile instanceof JavaSourceFile))
            return null;
        JavaSourceFile jsf = (JavaSourceFile)sourceFile;
        return jsf.getNamedClasses();
    }
    
    /**
     * Returns null for a null name, an unknown package or the name of a class. An empty name means
     * the root package.
     */
    public PackageDeclaration getPackageDeclaration(String fullyQualifiedName, ICPL cpl)
    {
        if (fullyQualifiedName == null)
            return null;
        IPackage pkg;
        if (fullyQualifiedName.length() == 0)
        {
            pkg = _app.getRootPackage();
        }
        else
        {
            // The package lookup also finds the nodes under which a class's member types are
            // filed. To tell them apart, the parent package is asked for a type set under the same
            // local name. If that set has a type visible in this CPL, the name belongs to a class
            // and null is returned.
            Name name = _app.toName(fullyQualifiedName);
            pkg = _app.getPackage(name);
            // The node of a class, under which its member types are filed, is no package.
            ITypeSet typeSet = pkg == null ? null : pkg.getParentPackage().getTypeSet(pkg.getLocalName());
            if (typeSet != null && typeSet.getType(cpl) != null)
                return null;
        }
        if (pkg == null)
            return null;
        
        // The declaration argument is null, so the package mirror is built from the package node
        // alone.
        return new PackageDeclarationImpl(pkg, new BaseToolEnvironment((CPL) cpl, this), null /*declaration*/);
    }
    
    /**
     * Resolves the name fully within the CPL and wraps the class as a mirror declaration. It
     * throws on a null name or CPL, and returns null when no class is found.
     */
    public TypeDeclarationImpl getTypeDeclaration(String fullyQualifiedName, ICPL cpl)
    {
        if (fullyQualifiedName == null)
            throw new IllegalArgumentException("name cannot be null");
        if (cpl == null)
            throw new IllegalArgumentException("CPL cannot be null");
        
        Name name = _app.toName(fullyQualifiedName);
        IClass clazz = getResolvedClass(name, cpl, true /*mustFullyResolve*/);
        if (clazz == null)
            return null;
        BaseToolEnvironment env = new BaseToolEnvironment((CPL) cpl, this);
        TypeDeclarationImpl result = Utilities.createReferenceType(clazz, env);
        
        // Report unknown types as null
        return result.getInstanceType() == 7 ? null : result;
    }
    
    /**
     * Parses a source-form type name and converts it into a mirror. Surrounding whitespace is
     * trimmed first. A null or blank name returns null. A name that starts with '?' is parsed as a
     * wildcard, for example " ? super Number " becomes "? super Number". Any parse error makes it
     * throw IllegalArgumentException instead of returning null.
     */
    public TypeMirror getMirrorType(String typeName, ICPL cpl)
    {
        if (typeName == null)
        {
            return null;
        }
        typeName = typeName.trim();
        if (typeName.length() == 0)
        {
            return null;
        }
        IAst typeAst; 
        if (typeName.startsWith("?"))
        {
            typeAst = new JavaParser((Javelin)cpl.getApplication().getJavelin(), typeName).parseWildcard();
        }
        else
        {
            typeAst = new JavaParser((Javelin)cpl.getApplication().getJavelin(), typeName).parseTypeName();
        }
        if (typeAst.getDiagnosticList(true).hasSeverity(Diagnostic.Severity.ERROR))
        {
            throw new IllegalArgumentException(typeName + " is not a legal type name");
        }
        return getType((Type)typeAst.getRoot(), cpl);
    }
    
    /**
     * Dispatches on the AST type code: codes 0 to 8 map to void and the primitives, 9 to a class
     * or interface name, 10 to an array and 11 to a wildcard. Any other code throws. The
     * environment is built on every call, even for the branches that do not use it.
     */
    private TypeMirror getType(Type type, ICPL cpl)
    {
        BaseToolEnvironment env = new BaseToolEnvironment((CPL)cpl, this); 
        switch (type.getTypeCode())
        {
        case 0:
        {
            return Utilities.createMirrorType(IClass.Types.VOID, env);
        }
        case 1:
        {
            return Utilities.createMirrorType(IClass.Types.BYTE, env);
        }
        case 2:
        {
            return Utilities.createMirrorType(IClass.Types.CHAR, env);
        }
        case 3:
        {
            return Utilities.createMirrorType(IClass.Types.SHORT, env);
        }
        case 4:
        {
            return Utilities.createMirrorType(IClass.Types.INT, env);
        }
        case 5:
        {
            return Utilities.createMirrorType(IClass.Types.LONG, env);
        }
        case 6:
        {
            return Utilities.createMirrorType(IClass.Types.FLOAT, env);
        }
        case 7:
        {
            return Utilities.createMirrorType(IClass.Types.DOUBLE, env);
        }
        case 8:
        {
            return Utilities.createMirrorType(IClass.Types.BOOLEAN, env);
        }
        case 9:
        {
            ClassOrInterfaceType referenceType = (ClassOrInterfaceType)type;
            return getType(referenceType.getName(), cpl);
        }
        case 10:
        {
            return getType((ArrayType)type, cpl);
        }
        case 11:
        {
            return getType((Wildcard)type, cpl);
        }
        }
        throw new IllegalStateException("Unknown type code: " + type.getTypeCode());
    }

    /**
     * A bounded wildcard takes its single bound from a class or interface name. An extends bound
     * becomes the upper bound and any other bound the lower one. For "? super Number" the lower
     * list is [Number] and the upper list is empty. A plain "?" gets two empty lists.
     */
    private TypeMirror getType(Wildcard wildcard, ICPL cpl)
    {
        if (wildcard.hasBounds())
        {
            ClassOrInterfaceType bound =  wildcard.getBound();
            if (bound == null)
            {
                return null;
            }
            TypeDeclarationImpl mBound = getType(bound.getName(), cpl);
            
            int upperBoundSize = wildcard.isExtends() ? 1 : 0;
            int lowerBoundSize = wildcard.isSuper() ? 1 : 0;
            List<ReferenceType> upperBound = new ArrayList<ReferenceType>(upperBoundSize);
            List<ReferenceType> lowerBound = new ArrayList<ReferenceType>(lowerBoundSize);
            if (wildcard.isExtends())
            {
                upperBound.add(mBound);
            }
            else
            {
                lowerBound.add(mBound);
            }
            // The wildcard is built in the bound's own tool environment rather than a fresh one
            // for this CPL.
            TypesImpl typesUtil = new TypesImpl(mBound.getToolEnvironment());
            return typesUtil.getWildcardType(upperBound, lowerBound);
        }
        else
        {
            BaseToolEnvironment env = new BaseToolEnvironment((CPL)cpl, this); 
            TypesImpl typesUtil = new TypesImpl(env);
            return typesUtil.getWildcardType(
                    Collections.<ReferenceType>emptyList(),
                    Collections.<ReferenceType>emptyList());
        }
    }

    /**
     * Peels nested array nodes down to the innermost element type and converts that element. It
     * then wraps the element once per dimension reported by the outermost node. If the outer node
     * reports 2 over an int element, the result is int[][]. A null element or a failed wrap
     * returns null.
     */
    private TypeMirror getType(ArrayType arrayType, ICPL cpl)
    {
        Type cur = arrayType; 
        // code 10 is an array type
        while (cur.getTypeCode() == 10)
        {
            cur = ((ArrayType)cur).getElementType();
        }
        Type componentType = cur; 
        TypeMirror mElementType = getType(componentType, cpl);
        if (mElementType == null)
        {
            return null;
        }
        EnvironmentBuilder env;
        // A declared element type brings its own environment, which is reused. Primitive elements
        // fall back to a new environment for this CPL.
        if (mElementType instanceof TypeDeclarationImpl)
        {
            env = ((TypeDeclarationImpl)mElementType).getToolEnvironment();
        }
        else
        {
            env = new BaseToolEnvironment((CPL)cpl, this);
        }
        TypesImpl typesUtil = new TypesImpl(env); 
        TypeMirror result = mElementType;
        for (int dim = 0; dim < arrayType.getDimension(); dim++)
        {
            result = typesUtil.getArrayType(result);
            if (result == null)
            {
                return null;
            }
        }
        return result;
    }

    /**
     * The chain is collected through getNext and then reversed, so parts run in the opposite order
     * to the chain. Plain segments accumulate into one dotted name. That name is looked up when a
     * segment carries type arguments or when the last segment is reached, and the result is nested
     * inside the previous declared type, so its name is qualified by that type's name. For parts a,
     * b, C<X>, D the names looked up are "a.b.C" with argument X, then "a.b.C.D" with no
     * arguments. Any failed lookup makes the whole result null.
     */
    private TypeDeclarationImpl getType(NameNode typeName, ICPL cpl)
    {
        if (typeName == null)
        {
            return null;
        }
        List<NameNode> parts = new ArrayList<NameNode>(5);
        for (NameNode cur = typeName; cur != null; cur = cur.getNext())
        {
            parts.add(cur);
        }
        // getNext walks from the last segment back toward the first, so reversing puts the parts
        // in source order.
        Collections.reverse(parts);

        TypeDeclarationImpl outer = null;
        // Created from the environment of the first declaration that resolves, then reused for
        // every later segment.
        TypesImpl typesUtil = null;  // lazily allocate
        // Index of the first segment not yet folded into a looked-up name. Segments from start to
        // i form the next dotted name.
        int start = 0;
        int size = parts.size();
        for (int i = 0; i < size; ++i)
        {
            NameNode nameNode = parts.get(i);
            List<Type> typeArgs = nameNode.getTypeArguments();
            if (!typeArgs.isEmpty())
            {
                StringBuilder buffer = new StringBuilder();
                if (outer != null)
                {
                    buffer.append(outer.getTypeDeclaration().getName()).append('.');
                }
                for (int j = start; j <= i; ++j)
                {
                    if (j != start)
                    {
                        buffer.append('.');
                    }
                    buffer.append(parts.get(j).getID());
                }
                
                // Moves start past the segments just consumed, so the next lookup names only the
                // segments after this parameterised one, qualified by outer's name.
                start = i + 1;
                TypeDeclarationImpl decl = getTypeDeclaration(buffer.toString(), cpl);
                if (decl == null)
                {
                    return null;
                }
                List<TypeMirror> mArgs = getTypeArguments(typeArgs, cpl);
                if (mArgs == null)
                {
                    return null;
                }
                if (typesUtil == null)
                {
                    typesUtil = new TypesImpl(decl.getToolEnvironment());
                }
                // The previous declared type, or null for the first lookup, becomes the enclosing
                // type of this one. That is how member types of generic outer types keep the outer
                // arguments.
                outer = typesUtil.getDeclaredType(outer, decl, mArgs.toArray(new TypeMirror[mArgs.size()]));
                if (outer == null)
                {
                    return null;
                }
            }
            else if (i == size - 1)
            {
                StringBuilder buffer = new StringBuilder();
                if (outer != null)
                {
                    buffer.append(outer.getTypeDeclaration().getName()).append('.');
                }
                for (int j = start; j <= i; ++j)
                {
                    if (j != start)
                    {
                        buffer.append('.');
                    }
                    buffer.append(parts.get(j).getID());
                }

                TypeDeclarationImpl decl = getTypeDeclaration(buffer.toString(), cpl);
                if (decl == null)
                {
                    return null;
                }
                if (typesUtil == null)
                {
                    typesUtil = new TypesImpl(decl.getToolEnvironment());
                }
                outer = typesUtil.getDeclaredType(outer, decl, new TypeMirror[0]);
                if (outer == null)
                {
                    return null;
                }
            }
        }
        return outer;
    }

    /**
     * Converts each type argument in order. If one argument fails, the whole list is null, so the
     * caller gives up on the enclosing type. An empty argument list gives an empty result.
     */
    private final List<TypeMirror> getTypeArguments(List<Type> typeArgs, ICPL cpl)
    {
        List<TypeMirror> result = new ArrayList<TypeMirror>(typeArgs.size());
        int size = typeArgs.size();
        for (int i = 0; i < size; ++i)
        {
            TypeMirror typeMirror = getType(typeArgs.get(i), cpl);
            if (typeMirror == null)
            {
                return null;
            }
            result.add(typeMirror);
        }
        return result;
    }

    /**
     * Looks the name up in the CPL. When full resolution is not required and the lookup already
     * gave an IClass, that class is returned as it stands. Otherwise the lookup result goes
     * through full resolution.
     */
    public IClass getResolvedClass(Name name, ICPL cpl, boolean resolveFully)
    {
        ITypeInfo originalType = cpl.getType(name);
        if (originalType == null)
            return null;
        
        if (!resolveFully && originalType instanceof IClass)
        {
            return (IClass)originalType;
        }
        
        return getResolvedClass(originalType);
    }
    
    /**
     * Brings a type to resolution state 8. A type already in that state is returned at once.
     * Parameterised types resolve their declaration and are rebuilt only when it changes. Type
     * variables are returned unchanged. The CPL's registered type is then used if it has reached
     * 8. Failing that, a source file is checked and the class read from its locator, or a class
     * file resolves the type itself.
     */
    public IClass getResolvedClass(ITypeInfo type)
    {
        if (type.getResolutionState() == 8)
        {
            return (IClass)type;
        }
        
        IJavelinFile javFile = type.getDeclaringFile();
        if (javFile.isBinary())
        {
            // Resolve the enclosing types first, walking outwards through the resolved classes
            for (ITypeInfo outer = type.getOuterType();
                 outer != null && outer.getResolutionState() < 3;
                 outer = outer.getOuterType())
            {
                outer = getResolvedClass(outer);
            }
        }
        if (type.isParameterizedClass())
        {
            ParamType pt = (ParamType) type;
            IClass declaredClass = getResolvedClass(pt.getTypeDeclaration());
            // Identity comparison: a new ParamType is built only when resolving produced a
            // different declaration object.
            if (declaredClass != pt.getTypeDeclaration())
            {
                return pt.updateDeclaration(declaredClass);
            }
            return pt;
        }
        if (type.isTypeVariable())
        {
            return (IClass)type;
        }
        
        ITypeInfo foundType = type.getCPL().getType(type.getName());
        if (foundType != null && foundType.getResolutionState() >= 8)
        {
            return (IClass)foundType;
        }
        if (javFile.isSource())
        {
            JavaSourceFile sourceFile = (JavaSourceFile)javFile;
            Set outdatedDeps = Collections.synchronizedSet(new HashSet());
            // Checking the declaring file resolves its classes. Any other files that the check
            // finds outdated are compiled in the background rather than waited on.
            IJavaLocator loc = sourceFile.check(outdatedDeps, null /*trackingObject*/);
            if (outdatedDeps.size() > 0)
            {
                compileAsync(sourceFile.getCPL(), outdatedDeps);
            }
            
            IClass clazz = loc.getClass(type);
            return clazz;
        }
        else
        {
            assert(javFile instanceof JavaClassFile) : "Found binary file that wasn't a java class file: " + javFile.getClass();
            JavaClassFile classFile = (JavaClassFile)javFile;
            return classFile.resolve(type, 8);
        }
    }

    /**
     * Checks the file and hands back its locator without waiting. Files reported outdated during
     * the check are reset and compiled asynchronously through compileAsync.
     */
    public ILocator checkSourceFile(ISourceFile sourceFile, Object trackingObject)
    {
        Set outdatedDeps = Collections.synchronizedSet(new HashSet());
        ILocator loc = ((SourceFile) sourceFile).check(outdatedDeps, trackingObject);
        if (outdatedDeps.size() > 0)
        {
            compileAsync(sourceFile.getCPL(), outdatedDeps);
        }
        return loc;
    }
    
    /**
     * The same as the overload above, but checks against a caller-supplied AST. It requires the
     * CPL's binary paths to be set, which is asserted only when assertions are enabled.
     */
    public ILocator checkSourceFile(ISourceFile sourceFile, IAst ast, Object trackingObject)
    {
        assert sourceFile.getCPL().isBinaryPathsSet() :
                "Cannot check before setting binary paths. " +
                "CPL " + sourceFile.getCPL().getName() + ", " +
                "file " + sourceFile.getIFile().getDisplayPath();
        
        Set outdatedDeps = Collections.synchronizedSet(new HashSet());
        ILocator loc = ((SourceFile)sourceFile).check(ast, outdatedDeps, trackingObject);
        if (outdatedDeps.size() > 0)
        {
            compileAsync(sourceFile.getCPL(), outdatedDeps);
        }
        return loc;
    }
    
    public Object getExtraInfo(ISourceFile sourceFile, ILanguage lang, Object key, Object[] params)
    {
        Set outdatedDeps = Collections.synchronizedSet(new HashSet());
        // Callers may pass mirror objects. They are unwrapped so the source file receives the
        // underlying objects.
        params = Utilities.unwrapMirrorObjs(params);
        Object result = ((SourceFile) sourceFile).getExtraInfo(outdatedDeps, null /*trackingObject*/, lang, key, params);
        if (outdatedDeps.size() > 0)
        {
            compileAsync(sourceFile.getCPL(), outdatedDeps);
        }
        return result;
    }

    public void removeChangeListener(IChangeListener listener)
    {
        _notifier.removeListener(listener);
    }
    
    public Map build(ICPL cpl, IFile sourceFile, IFile outputRoot, Map buildProperties)
    throws InterruptedException
    {
        // Wraps the single file in a singleton set. The set overload accepts either SourceFile
        // objects or IFile handles, so the handle is passed as it is.
        return build(cpl, Collections.singleton((Object) sourceFile), outputRoot, buildProperties);
    }

    public Map build(ICPL cpl, IFile outputRoot, Map buildProperties)
    throws InterruptedException
    {
        return build(cpl, cpl.getSourceFiles(), outputRoot, buildProperties);
    }

    /**
     * Generates code for the given files and returns the source files that have diagnostics. In
     * JSP mode everything runs on the calling thread. Otherwise code generation runs on the pool
     * in two blocking passes, schema files first and then the rest. After that, any CPL builders
     * attached to the CPL are run once and cleared.
     */
    public Map build(ICPL cpl, Set files, IFile outputRoot, Map buildProperties)
    throws InterruptedException
    {
        if (_app.getJavelin().isJSPMode())
        {
            return buildSynchronous(cpl, files, outputRoot, buildProperties);
        }
        else
        {
            JobWaiter waiter = new JobWaiter();
            for (int i = 0; i < 2; ++i)
            {
                boolean compileSchema = (i == 0);
                for (Object file : files)
                {
                    SourceFile sourceFile = file instanceof SourceFile ? (SourceFile) file : (SourceFile) cpl
                            .getSourceFile((IFile) file);
                    // A file the CPL does not know is reported on stderr and skipped, rather than
                    // failing the whole build.
                    if (sourceFile == null)
                    {
                        System.err.println("*** Cannot codegen: " + file);
                        continue;
                    }
                    boolean isXsd = false;
                    if (sourceFile instanceof XmlSourceFile)
                        isXsd = TypeSystemFactory.isTypeSystemFile(sourceFile);
                    if (compileSchema == isXsd && !sourceFile.isDeleted())
                        _pool.addJob(new CodeGenJob(sourceFile, outputRoot, buildProperties, waiter, false), waiter);
                }
                waiter.blockUntilFinished();
            }
            
            // Process any ICplBuilder wired to this build
            Collection<ICPLBuilder> builders = ((CPL)cpl).getAndResetBuilders();
            if (builders.size() > 0)
            {
                // not currently using Diagnostics: show ICPLBuilders in stderr
                System.err.println("*** Javelin processing ICPLBuilders");
                Set outdatedFiles = new HashSet();
                AnnotationProcessorEnvironmentImpl env =
                    new AnnotationProcessorEnvironmentImpl(AnnotationProcessorEnvironmentImpl.Phase.GENERATE,
                            null, null, null, outdatedFiles,
                            null, null, outputRoot, buildProperties,
                            (CPL)cpl, null);
                env.enableProprietaryExtensions();
                for (ICPLBuilder builder : builders)
                    builder.process(env);
                // The environment is closed before its outdated set is read, after every builder
                // has run.
                env.close(); 
                // handle any outdated files generated by ICPLBuilders
                if (outdatedFiles.size() > 0)
                {
                    // Files made outdated by builders are compiled, not code-generated, and this
                    // call returns without waiting for them.
                    compileAsync(cpl, outdatedFiles);
                }
            }
            // The map holds the files whose latest code generation reported diagnostics. Entries
            // for files whose later run came back clean were removed by CodeGenJob.
            return waiter.getSourceFilesWithDiagnostics();
        }
    }

    /**
     * Code generation on the calling thread, used in JSP mode. The build set doubles as the
     * outdated set passed to codeGen, so files that codeGen adds are built in later rounds. The
     * loop ends when no file is left. Unlike build, this path does not put schema files first.
     */
    private Map buildSynchronous(ICPL cpl,
            Set files, IFile outputRoot,
            Map buildProperties)
    {
        Map diags = new HashMap();
        Set filesToBuild = new HashSet();
        for (Iterator iter = files.iterator(); iter.hasNext();)
        {
            Object file = iter.next();
            SourceFile sourceFile = file instanceof SourceFile ?
                    (SourceFile)file :
                    (SourceFile)cpl.getSourceFile((IFile)file);
            if (sourceFile == null)
            {
                System.err.println("*** Cannot codegen: " + file);
                continue;
            }
            filesToBuild.add(sourceFile);
        }
        while (filesToBuild.size() > 0)
        {
            Iterator iter = filesToBuild.iterator();
            // Takes whatever element the hash set yields first and removes it before codeGen, so
            // codeGen can add it back if it becomes outdated again.
            SourceFile sf = (SourceFile)iter.next();
            iter.remove();
            ICodegenResult result = sf.codeGen(outputRoot, buildProperties, filesToBuild, false);
            DiagnosticList dList = result.getDiagnosticList(true);
            // Only the latest result for a file counts. A file rebuilt cleanly after an earlier
            // run with diagnostics loses its entry.
            if (dList.hasSeverity(true, Diagnostic.Severity.INFO))
            {
                diags.put(sf, dList);
            }
            else
            {
                diags.remove(sf);
            }
            // Diagnostics for files generated during this codeGen are kept or dropped by the same
            // rule, under the generated file's own key.
            Map<ISourceFile,DiagnosticList> genResult = result.getGeneratedFileDiagnostics();
            for (Iterator<Map.Entry<ISourceFile, DiagnosticList>> it = genResult.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry<ISourceFile, DiagnosticList> entry = it.next();
                DiagnosticList genDiags = entry.getValue();
                SourceFile genSrcFile = (SourceFile)entry.getKey();
                assert genDiags != null : "genDiags == null";

                if (genDiags.hasSeverity(true, Diagnostic.Severity.INFO))
                {
                    diags.put(genSrcFile, genDiags);
                }
                else
                {
                    diags.remove(genSrcFile);
                }
            }
        }
        return diags;
    }

    /* Parses all Java-based source files and returns those with diagnostics.
     */
    public Map parse(ICPL cpl) throws InterruptedException
    {
        // Queues a ParseJob for each non-deleted source file whose language is Java-based, and
        // blocks until they finish. Files of other languages are not parsed and never appear in
        // the result.
        Set files = cpl.getSourceFiles();
        JobWaiter waiter = new JobWaiter();
        for (Iterator iter = files.iterator(); iter.hasNext(); )
        {
            Object file = iter.next();
                         
            SourceFile sourceFile = file instanceof SourceFile ? (SourceFile) file : (SourceFile) cpl.getSourceFile((IFile) file);
            if (sourceFile.getLanguage().isJavaBased() && !sourceFile.isDeleted())
                _pool.addJob(new ParseJob(sourceFile, waiter), waiter);
        }
        waiter.blockUntilFinished();
        return waiter.getSourceFilesWithDiagnostics();
    }

    public void removeCPL(ICPL cpl)
    {
        // Deleting the CPL gathers the files that depended on it. These may sit in other CPLs.
        Set outdatedSourceFiles = Collections.synchronizedSet(new HashSet());
        ((CPL) cpl).delete(outdatedSourceFiles);
        // Remove any parent CPLs pointing to us.
        Collection<CPL> parentCPLs = ((CPL) cpl).getParentCPLs();
        for (Iterator it = parentCPLs.iterator(); it.hasNext(); )
        {
            CPL parentCPL = (CPL) it.next();
            parentCPL.removeChildCPL((CPL) cpl);
        }
        Iterator iter = outdatedSourceFiles.iterator();
        while (iter.hasNext())
        {
            Object obj = iter.next();
            // our files may have been deleted since it's in outdatedSourceFiles
            if (obj instanceof SourceFile && !((SourceFile) obj).isDeleted())
                _pool.addJob(new CompileJob((SourceFile)obj));
        }
    }
    
    public Set getDependencies(Set files) 
    {
        // Always throws, for every input.
        throw new UnsupportedOperationException("NYI");
    }
    
    /**
     * A null CPL is ignored. Otherwise a SchemaCompilationJob is queued, which may spread on to
     * the CPL's children.
     */
    public void compileSchemaAsync(ICPL cpl)
    {
        if (cpl != null)
            _pool.addJob(new SchemaCompilationJob((CPL) cpl));
    }
    
    /**
     * Queues a schema job for each direct child. Each of those jobs moves on to its own children
     * only when it found no schema file to check, so the spread stops at any CPL that has schema
     * files.
     */
    public void compileChildCPLSchemaAsync(ICPL cpl)
    {
        if (cpl == null)
            return;

        for (Iterator childCPLs = ((CPL)cpl).getChildCPLs().iterator();
            childCPLs.hasNext();
            )
        {
            compileSchemaAsync((CPL)childCPLs.next());
        }
    }

    /**
     * The pool and notifier are shut down before the application is closed. The instance leaves
     * the static map last.
     */
    public void close()
    {
        _pool.shutdown(_app);
        _notifier.shutdown(); 
        _app.close();
        remove(this);
    }
    
    /**
     * Closes and then blocks until the thread pool has shut down.
     */
    public void closeAndWait()
    {
        close();
        // close only starts the pool shutdown. This waits for it to finish.
        _pool.blockDuringShutdown();
    }

    /*
     * ===============Jobs======================
     */
        
    private class InitialCompileJob extends SourceFileJob
    {
        public InitialCompileJob(SourceFile sourceFile)
        {
            super(sourceFile);
        }

        /**
         * Checks one file during the first compilation, skipping files already checked. If the
         * check reports outdated files, they get ordinary CompileJobs. Otherwise the job spreads
         * to the file's unchecked, non-deleted forward dependencies as new InitialCompileJobs.
         * This is how the initial compile reaches files in dependency order from the sorted
         * starting files.
         */
        public void run()
        {
            if (_sourceFile.hasBeenChecked())
                return;
            
            Set outdatedSourceFiles = Collections.synchronizedSet(new HashSet());
            _sourceFile.check(outdatedSourceFiles);
            if (outdatedSourceFiles.size() > 0)
            {
                Iterator iter = outdatedSourceFiles.iterator();
                while (iter.hasNext())
                {
                    SourceFile fileToCheck = (SourceFile) iter.next();
                    if (!fileToCheck.isDeleted())
                        _pool.addJob(new CompileJob(fileToCheck));
                }
            }
            else
            {
                Set deps = _app.getForwardDependencies(_sourceFile);
                Iterator iter = deps.iterator();
                while (iter.hasNext())
                {
                    Object obj = iter.next();
                    if (obj instanceof SourceFile)
                    {
                        SourceFile sf = (SourceFile) obj;
                        if(!sf.hasBeenChecked() && !sf.isDeleted())
                        {
                            _pool.addJob(new InitialCompileJob(sf), this);
                        }
                    }
                }
            }            
        }
        
        public int hashCode()
        {
            // Mixes a job-kind constant into the superclass hash. Different job kinds for the same
            // source file therefore usually hash apart.
            return super.hashCode() ^ 0x8;
        }
    }

    private class CompileJob extends SourceFileJob
    {
        public CompileJob(SourceFile sourceFile)
        {
            super(sourceFile);
        }

        /**
         * Checks the file and queues a CompileJob for every non-deleted file the check reports as
         * outdated. The chain continues until a check reports nothing.
         */
        public void run()
        {
            if (_sourceFile.isDeleted())
                return;
            
            Set outdatedSourceFiles = Collections.synchronizedSet(new HashSet());
            _sourceFile.check(outdatedSourceFiles);
            Iterator iter = outdatedSourceFiles.iterator();
            while (iter.hasNext())
            {
                SourceFile fileToCheck = (SourceFile) iter.next();
                if (!fileToCheck.isDeleted())
                    _pool.addJob(new CompileJob(fileToCheck), this);
            }
        }

        public int hashCode()
        {
            return super.hashCode() ^ 0x4;
        }
    }

    private class ParseJob extends SourceFileJob
    {
        private final JobWaiter _waiter;
        
        public ParseJob(SourceFile sourceFile, JobWaiter waiter)
        {
            super(sourceFile);
            _waiter = waiter;
        }
        
        public void run()
        {
            // Requesting the AST is the parse step. Diagnostics are recorded only when a waiter
            // was given and the list reports INFO severity through hasSeverity.
            IAst ast = _sourceFile.getAst();
            if (_waiter != null)
            {
                DiagnosticList diagList = ast.getDiagnosticList(true);
                if (diagList.hasSeverity(true, Diagnostic.Severity.INFO))
                {
                    _waiter.addSourceFileWithDiagnostics(_sourceFile, diagList);
                }
            }
        }
        
        public int hashCode()
        {
            // Hashes on the source file directly instead of the superclass hash, then mixes in
            // this kind's constant.
            return _sourceFile.hashCode() ^ 0x2;
        }

    }
    
    private class CodeGenJob extends SourceFileJob
    {
        private final IFile _outputRoot;
        private final Map _buildProperties;
        private final JobWaiter _waiter;
        private final boolean _reset;
        
        /**
         * reset is false when build queues a job and true when a job re-queues an outdated file.
         */
        private CodeGenJob(SourceFile sourceFile, IFile outputRoot, Map buildProperties, JobWaiter waiter, boolean reset)
        {
            super(sourceFile);
            _outputRoot = outputRoot;
            _buildProperties = buildProperties;
            _waiter = waiter;
            _reset = reset;
        }
        
        public void run()
        {
            Set outdatedSourceFiles = Collections.synchronizedSet(new HashSet());
            // codeGen fills outdatedSourceFiles with files that need generating again because of
            // this file.
            ICodegenResult result = _sourceFile.codeGen(_outputRoot, _buildProperties, outdatedSourceFiles, _reset);
            DiagnosticList dList = result.getDiagnosticList(true);
            if (dList.hasSeverity(true, Diagnostic.Severity.INFO))
            {
                _waiter.addSourceFileWithDiagnostics(_sourceFile, dList);
            }
            else
            {
                // A clean run removes any earlier diagnostics entry for this file, so the waiter
                // always reflects the latest run.
                _waiter.removeSourceFileWithDiagnostics(_sourceFile);
            }
            Map<ISourceFile,DiagnosticList> genResult = result.getGeneratedFileDiagnostics();
            for (Iterator<Map.Entry<ISourceFile, DiagnosticList>> it = genResult.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry<ISourceFile, DiagnosticList> entry = it.next();
                DiagnosticList genDiags = entry.getValue();
                SourceFile genSrcFile = (SourceFile)entry.getKey();
                assert genDiags != null : "genDiags == null";

                if (genDiags.hasSeverity(true, Diagnostic.Severity.INFO))
                {
                    _waiter.addSourceFileWithDiagnostics(genSrcFile, genDiags);
                }
                else
                {
                    _waiter.removeSourceFileWithDiagnostics(genSrcFile);
                }
            }

            Iterator iter = outdatedSourceFiles.iterator();
            while (iter.hasNext())
            {
                Object o = iter.next();
                if (o instanceof SourceFile)
                {
                    SourceFile outdatedSourceFile = (SourceFile) o;
                    // Only outdated files in the same CPL are regenerated here. Those in other
                    // CPLs are left alone by this job.
                    if (outdatedSourceFile.getCPL() == _sourceFile.getCPL() && !outdatedSourceFile.isDeleted())
                    {
                        // Outdated files of the same CPL are code generated again with reset = true
                        _pool.addJob(new CodeGenJob(outdatedSourceFile, _outputRoot, _buildProperties, _waiter, true), this);
                    }
                }
            }
        }
        
        public int hashCode()
        {
            return super.hashCode() ^ 0x1;
        }
        
        public boolean equals(Object other)
        {
            // Two jobs for the same file compare unequal when their reset flags differ.
            return super.equals(other) && _reset == ((CodeGenJob)other)._reset;
        }
    }

    private class SchemaCompilationJob extends CPLJob
    {
        private SchemaCompilationJob(CPL cpl)
        {
            super(cpl);
        }

        /**
         * Checks every schema XML file of the CPL on the pool thread through checkSourceFile. That
         * call may queue further asynchronous compiles. When the CPL had no schema file and the
         * subclass allows it, the job moves on to the child CPLs.
         */
        public void run()
        {
            Set<ISourceFile> sourceFiles = getCPL().getSourceFiles();
            Iterator it = sourceFiles.iterator();
            boolean checkedXsd = false;
            while (it.hasNext())
            {
                SourceFile sf = (SourceFile) it.next();
                if (sf instanceof XmlSourceFile == false)
                    continue;
                if (TypeSystemFactory.isTypeSystemFile(sf))
                {
                    ClientUtilsImpl.this.checkSourceFile(sf, null);
                    checkedXsd = true;
                }
            }
            
            if (!checkedXsd && compileChildCPLs())
            {
                ClientUtilsImpl.this.compileChildCPLSchemaAsync(getCPL());
            }
        }

        public int hashCode()
        {
            return super.hashCode() ^ 0x10;
        }
        
        protected boolean compileChildCPLs()
        {
            return true;
        }
    }
    
    private class InitialSchemaCompilationJob extends SchemaCompilationJob
    {
        InitialSchemaCompilationJob(CPL cpl)
        {
            super(cpl);
        }
        
        /**
         * Keeps the initial schema job inside its own CPL. initialCompile waits for this job
         * alone, so children are left out of that wait.
         */
        protected boolean compileChildCPLs()
        {
            return false;
        }
        
        public int hasCode()
        {
            return super.hashCode() ^ 0x20;
        }
    }

    /**
     * Returns the first CPL, in application order, that has a source root containing the file. The
     * file's path must start with the root and then end or continue with a separator. Root
     * "/ws/src" matches "/ws/src" and "/ws/src/a/B.java" but not "/ws/src2/B.java". Either slash
     * is accepted, and canonical display paths are compared.
     */
    private CPL getCPLContainingSourcePath(IFile file)
    {
        List<CPL> cpls = _app.getCPLs();
    
        for (CPL cpl : cpls)
        {
            Set<IFile> sourcePaths = cpl.getSourcePaths();
    
            for (IFile sourceRoot : sourcePaths)
            {
                String path = file.getCanonicalIFile().getDisplayPath();
                String root = sourceRoot.getCanonicalIFile().getDisplayPath();
                if (path.startsWith(root)
                        && (path.length() == root.length() || root.endsWith("/") || root.endsWith("\\")
                            || path.charAt(root.length()) == '/' || path.charAt(root.length()) == '\\'))
                    return cpl;
            }
        }
    
        return null;
    }

    /**
     * Lists candidate types matching the short name. If the locator is a Java locator with named
     * types, the first of those becomes the viewpoint: each candidate is resolved to supertype
     * level and kept only if accessible from it. Candidates that cannot be resolved are dropped.
     * Without such a viewpoint the unfiltered match list is returned.
     */
    public List<TypeDescriptor> getAccessibleTypes(
        String shortname,
        boolean sourceOnly,
        boolean prefixMatch,
        boolean matchCase,
        ICPL cpl,
        ILocator locator )
    {
        ITypeInfo topLevelType = null;
        if (locator instanceof IJavaLocator)
        {
            Collection<? extends ITypeInfo> types = ((IJavaLocator)locator).getNamedTypes();
            if (!types.isEmpty())
            {
                topLevelType = types.iterator().next();
            }
        }
        
        if( topLevelType == null )
        {
            return getMatchingTypes( shortname, sourceOnly, prefixMatch, matchCase, cpl ); 
        }
        else // Filter the list for types that are accessible from topLevelType
        {
            List<ITypeInfo> types = getVisibleTypes( shortname, sourceOnly, prefixMatch, matchCase, cpl );
            List<TypeDescriptor> result = new ArrayList<TypeDescriptor>(types.size());
            for (int i = 0, size = types.size(); i < size; ++i)
            {
                ITypeInfo type = types.get(i);
                IClass clazz = resolveToSuperTypes(type);
                if (clazz != null && clazz.isAccessibleFrom(topLevelType))
                {
                    result.add(createDescriptor(clazz));
                }
            }
            return result;
        }
    }
    

    /**
     * Resolve type at least to resolution phase 2.
     * @param type  Type to resolve.
     * @return  The resolved class, or null if a nested binary type can't be found.
     */
    private IClass resolveToSuperTypes(ITypeInfo type)
    {
        if( type.getResolutionState() >= 2 )
        {
            return (IClass)type;
        }
        if (type.isSource() || type.getOuterType() == null)
        {
            return JavaScope.resolveToPhase(type, 2);
        }
        else
        {
            // Nested binary types are resolved by walking down from the outermost type
            final Name typeName = type.getName();
            // Example: for binary a.b.Outer.Inner.Deep with outermost a.b.Outer, the name has 3
            // parts, so the loop starts at index 3. Outer is resolved to phase 3, Inner is looked
            // up and resolved to 3, and Deep is looked up and resolved to 2, which is returned. A
            // failed step leaves outer null and ends with null.
            final String parts[] = typeName.getParts();
            ITypeInfo outermost = type.getTopType();
            final int typeNameIndex = outermost.getName().getLength();
            IClass outer = JavaScope.resolveToPhase(outermost, 3);
            for (int i = typeNameIndex; i < parts.length && outer != null; i++)
            {
                final IClass curType = outer.getType(parts[i]);
                if (i == parts.length - 1)
                {
                    return JavaScope.resolveToPhase(curType, 2);
                }
                outer = JavaScope.resolveToPhase(curType, 3);
            }
            return null;
        }
    }

    /**
     * Same candidates as getAccessibleTypes but with no accessibility filter, each turned into a
     * descriptor.
     */
    public List<TypeDescriptor> getMatchingTypes( String shortname, boolean sourceOnly, boolean prefixMatch,
                                                  boolean matchCase, ICPL cpl )
    {
        List<ITypeInfo> types = getVisibleTypes( shortname, sourceOnly, prefixMatch, matchCase, cpl );
        List<TypeDescriptor> result = new ArrayList<TypeDescriptor>(types.size());
        for (int i = 0, size = types.size(); i < size; ++i)
            result.add(createDescriptor(types.get(i)));
        return result;
    }

    /**
     * Asks the application for qualified names that match the short name, then collects the types
     * behind each name. With no CPL, every type in the set is included. With a CPL, only the type
     * visible in that CPL is included. When matchCase is set, a case-sensitive prefix test on the
     * simple name is applied on top of the application's lookup.
     */
    private List<ITypeInfo> getVisibleTypes( String shortname, boolean sourceOnly, boolean prefixMatch,
                                             boolean matchCase, ICPL cpl )
    {
        Set qNames = _app.getQualifiedTypeNames(shortname, prefixMatch, sourceOnly);
        if (qNames == null)
            return Collections.emptyList();
        
        List<ITypeInfo> result = new ArrayList<ITypeInfo>(qNames.size());
        for (Iterator it = qNames.iterator(); it.hasNext(); )
        {
            Name qname = (Name) it.next();
            ITypeSet typeSet = _app.getAllTypes(qname);
            if (typeSet == null)
                continue;
            
            if (cpl == null)
            {
                if (typeSet instanceof ITypeInfo)
                {
                    ITypeInfo type = (ITypeInfo)typeSet;
                    if (matchCase && !type.getName().getPart().startsWith(shortname))
                        continue;
                    result.add(type);
                }
                else
                {
                    // A type set that is not a single type is expected to be a TypeSet. The assert
                    // only checks this when assertions are enabled.
                    assert typeSet instanceof TypeSet : "expected TypeSet but is actually " + typeSet.getClass().getName();
                    ITypeInfo[] types = ((TypeSet)typeSet).getTypes();
                    for (int i = 0; i < types.length; ++i)
                    {
                        if (!matchCase || types[i].getName().getPart().startsWith(shortname))
                            result.add(types[i]);
                    }
                }
            }
            else
            {
                ITypeInfo type = typeSet.getType(cpl);
                if (type != null && (!matchCase || type.getName().getPart().startsWith(shortname)))
                    result.add(type);
            }
        }
        return result;
    }
    
    public void synchronize()
    {
        // Blocks until the pool has no jobs left, including jobs queued by other jobs while
        // waiting.
        _pool.blockUntilEmpty();
    }
    
    /**
     * Updates the CPL's paths and files, then queues a CompileJob for each source file the CPL
     * reports as needing compilation. Progress goes to the watcher through the waiter, and this
     * method returns without blocking.
     */
    public void changeCPL(ICPL cpl, Set sourcePaths, List binaryPaths, Set sourceFiles, Set classFiles, IProgressWatcher watcher)
    {
        // Compute source files that really need to be compiled.
        Set sourceFilesToCompile = ((CPL) cpl).changePaths(sourcePaths, binaryPaths, sourceFiles, classFiles);
        JobWaiter waiter = new JobWaiter(watcher, sourceFilesToCompile.size());
        for (Iterator iter = sourceFilesToCompile.iterator(); iter.hasNext(); )
        {
            Object obj = iter.next();
            if (!(obj instanceof SourceFile))
                continue; /* Only care about source files. */
            SourceFile sourceFile = (SourceFile) obj;
            if (!sourceFile.isDeleted())
                _pool.addJob(new CompileJob(sourceFile), waiter);
        }
    }
    
    /**
     * Finds the package part of the type's name. Walking outward through qualifiers, the one with
     * exactly index parts is the package. For a.b.C.D with index 2: a.b.C.D (4 parts), then a.b.C
     * (3), then a.b (2) matches. An index of 0 never matches, so the package is null.
     */
    private TypeDescriptor createDescriptor(ITypeInfo type)
    {
        int         index       = type.getTypeNameIndex();
        Name        typeName    = type.getName();
        Name        pkgName     = null;
        int         i           = typeName.getLength() - 1;
                    
        for (Name cur = typeName; cur != null; cur = cur.getQualifier())
        {
            if (i + 1 == index)
            {
                pkgName = cur;
                break;
            }
            i -= 1;
        }        
        // Only source types carry their declaring file. Binary types get a null file.
        TypeDescriptor des = new TypeDescriptor(typeName, pkgName, type.isSource() ? type.getDeclaringFile().getIFile() : null, type.isSource(), type.isNested());
        return des;
    }
    
    public Set<ISourceFile> getBuildDependencies(ISourceFile originalSourceFile, Map<ICPL,IFile> cplsWithOutputRoots)
    {
        // The file's source dependencies, with the file itself added to that same set.
        Set<ISourceFile> ret = originalSourceFile.getSourceDependencies();
        ret.add(originalSourceFile);
        return ret;
    }
    
    /**
     * This creates a EnvironmentBuilder that matches the environment
     * used by the ClientUtilsImpl's client methods.
     * @param cpl CPL to whom this IToolEnvironment looks up metadata.
     * @return Environment setup for CPL client methods
     */
    public EnvironmentBuilder createBaseEnvironment(CPL cpl)
    {
        // Gives callers the same environment type that the client methods above build internally
        // for a CPL.
        return new BaseToolEnvironment(cpl, this);
    }

    /**
     * A CPL tool environment whose type resolution and file checks route back to ClientUtilsImpl,
     * so outdated files found during mirror work are compiled in the background.
     */
    private static final class BaseToolEnvironment extends EnvironmentBuilder implements IHelperEnvironment
    {
        private final ClientUtilsImpl _clientUtilImpl;

        private BaseToolEnvironment(CPL cpl, ClientUtilsImpl impl)
        {
            super(cpl);
            _clientUtilImpl = impl;
        }
        
        /**
         * Returns the type as it is when it already meets the desired phase. Otherwise the CPL
         * builds the class at that phase, and any outdated files it reports are compiled through
         * the instance registered for the CPL's application.
         */
        public IClass getResolvedType(ITypeInfo type, int desiredPhase)
        {
            if (type.getResolutionState() >= desiredPhase)
            {
                return (IClass)type;
            }
            Set outdatedDeps = Collections.synchronizedSet(new HashSet()); 
            IClass clazz = _cpl.getClassFromType(type,desiredPhase,outdatedDeps,null);
            if (outdatedDeps.size() > 0)
            {
                ClientUtils.I impl = ClientUtils.get(_cpl.getApplication());
                impl.compileAsync(_cpl, outdatedDeps);
            }
            return clazz;
        }

        public ILocator checkSourceFile(ISourceFile sourceFile, IAst ast)
        {
            // Checks with no tracking object, so this check is not tied to a caller's tracking.
            return _clientUtilImpl.checkSourceFile(sourceFile, ast, null /*trackingObject*/);
        }

        public TypeDeclaration getTypeDeclaration(String fullyQualifiedName)
        {
            // Looks the name up in this environment's own CPL, returning null for unknown names
            // and throwing for a null name.
            return _clientUtilImpl.getTypeDeclaration(fullyQualifiedName, _cpl);
        }
    }

    
}
