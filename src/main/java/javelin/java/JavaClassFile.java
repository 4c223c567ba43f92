package javelin.java;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IJavelinFile;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import com.bea.wlw.filesystem.IFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javelin.BaseLanguageFile;
import javelin.CPL;
import javelin.Jar;
import javelin.ResolveLock;
import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.DeclaredEntity;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.UnresolvedClass;
import javelin.text.LineInfo;
import javelin.text.StringTextBuffer;

import workshop.util.filesystem.FS;

/**
 * A JavaClassFile is a wrapper for a non-source Java classfile.  It contains
 * at most one type that is "owned" by that file.
 */
public class JavaClassFile
    extends BaseLanguageFile
{
    /**
     * Guards _prevType. getTypes, resetTypes and delete read or replace it under this lock, and
     * resolve() treats a thread already holding it as a cycle.
     */
    private final ResolveLock _resolveLock = new ResolveLock(this);

    private DiagnosticList  _diagList;
    private ITypeInfo      _prevType;
    private SoftReference  _softRef;
    private final JarWrapper _jarWrapper;


    /**
     * Plain class file on disk. With no jar wrapper, the stream and disk file come from the IFile
     * itself, and _prevType stays null until setUnresolvedClass or resolve sets it.
     */
    public JavaClassFile(CPL cpl, IFile ifile) {
        super(cpl, ifile, cpl.getApplication().getJavelin().getJavaLanguage());
        _jarWrapper = null;
    }

    public JavaClassFile(UnresolvedClass unresolvedClass) {
        this(unresolvedClass, unresolvedClass.getRelativePath());
    }

    /**
     * Class entry inside a jar, where relativePath locates the entry. _prevType starts as the
     * unresolved class, so getTypes and resetTypes see it before any resolution.
     */
    public JavaClassFile(UnresolvedClass unresolvedClass, String relativePath) {
        super((CPL)unresolvedClass.getCPL(),
              unresolvedClass.getDiskFile().getIFile(),
              unresolvedClass.getCPL()
                             .getApplication()
                             .getJavelin()
                             .getJavaLanguage());
        _jarWrapper = new JarWrapper(unresolvedClass, relativePath);
        _prevType = unresolvedClass;
    }

    /** @inheritDoc */
    @Override
    public boolean isGenerated() {
        return false;
    }


    /** @inheritDoc */
    public boolean isArchive() {
        return false;
    }

    /** @inheritDoc */
    public boolean isBinary() {
        return true;
    }

    /** @inheritDoc */
    public boolean isSource() {
        return false;
    }

    /** @inheritDoc */
    public boolean isDirectory() {
        return false;
    }

    /** @inheritDoc */
    public boolean isFile() {
        return true;
    }

    /**
     * The input stream returned by this method needs to be closed by the
     * caller.
     */
    public InputStream getInputStream() throws IOException {
        if (_jarWrapper == null) {
            InputStream result = new BufferedInputStream(FS.getInputStream(_ifile));
            return result;
        } else {
            return _jarWrapper.getInputStream();
        }
    }

    /**
     * Reset _prevType to unresolvedClass
     *
     * WARNING: Neither synchronize nor check resolutionState.
     */
    public void setUnresolvedClass(UnresolvedClass clazz)
    {
        // May be called only while _prevType is still null. With assertions disabled, a second
        // call silently replaces the type.
        assert (_prevType == null) : "Attempt to call setUnresolvedClass after initialization";
        _prevType = clazz;
    }

    /** @inheritDoc */
    public IJavelinFile getDiskFile() {
        if (_jarWrapper == null) {
            return this;
        } else {
            return _jarWrapper._jar;
        }
    }

    /** @inheritDoc */
    @Override
    public void resetTypes() {
        if (isDeleted()) {
            return;
        }
        // The file has changed: its next resolve parses it again.
        synchronized (getLock()) {
            _softRef = null;
        }

        synchronized (_resolveLock) {
            // Don't mess with types that have not yet been resolved
            if (_prevType == null) {
                return;
            } else {
                _prevType = _cpl._app.resetType(_prevType);
            }
        }
    }

    /** Asserts that the calling thread owns _resolveLock; always returns true. */
    /*package*/ boolean assertOwned() {
        assert _resolveLock.isHeldByCurrentThread() :
            "This JavaClassFile file (" + _ifile.getDisplayPath() +
            ") not owned by this thread (" + Thread.currentThread() + ").";
        return true;
    }

    /** @inheritDoc */
    @Override
    public List<ITypeInfo> getTypes() {
        List list;
        synchronized (_resolveLock) {
            // Always a one-element list, whose element can be null before a type is set.
            list = Collections.singletonList(_prevType);
        }
        return list;
    }

    /**
     * Prepares this class file for removal from the project.
     *
     * This results in its types being removed, as well as widening out the FDG
     * and ADG.  Any additive change is added to the file change set.
     */
    @Override
    public void delete(Set outdatedSourceFiles)
    {
        super.delete(outdatedSourceFiles);

        // Removed the class from the CPL
        _cpl.removeClassFile(this);

        // Remove associated UnresolvedClass (type)
        ITypeInfo type;
        // Only the read is done under the lock; removeType runs without holding it.
        synchronized (_resolveLock) {
            type = _prevType;
        }
        if (type != null)
            _cpl._app.removeType(type);

        // Record associated dependencies to be removed
        Set oldDeps = _cpl._app.getForwardDependencies(this);

        // Remove dependencies to widen out the FDG
        for (Iterator iter = oldDeps.iterator(); iter.hasNext(); ) {
            IJavelinFile entry = (IJavelinFile)iter.next();
            _cpl._app.removeDependency(this, entry);
        }

        // Add a file change set entry for associated anti-dependencies.
        Set outdatedFiles = _cpl._app.getAntiDependencies(this);
        // Files that depend on this one are added to the caller's set, so they are treated as
        // outdated.
        outdatedSourceFiles.addAll(outdatedFiles);
    }

    /**
     * Get the BCEL parse tree for this JavaClassFile, using the _softRef
     * SoftReference to avoid multiple parses of the input.
     *
     * This method might cause I/O, including I/O into a Jar file, so it
     * should not be called from the UI thread.
     */
    /* package */ JavaClass getParseTree() {
        JavaClass jc;
        InputStream inputStream;
        // Only the cache check and the cache store are locked. Parsing runs outside the lock, so
        // concurrent callers may each parse, and the last store becomes the cached tree.
        synchronized (getLock()) {
            if (_softRef != null) {
                JavaClass _bcelClass = ( JavaClass )_softRef.get();
                if (_bcelClass != null) {
                    return _bcelClass;
                }
            }
            inputStream = null;
        }

        try {
            inputStream = getInputStream();

            JavaClass bcelClass = null;
            // The null second argument means no file name is passed to the parser.
            ClassParser classParser = new ClassParser(inputStream, null);
            bcelClass = classParser.parse();

            synchronized (getLock()) {
                _softRef = new SoftReference(bcelClass);
                jc = bcelClass;
            }
        } catch (Throwable e) {
            System.err.println("WARNING: unable to get an input stream for " + _ifile);
            e.printStackTrace();
            IFile file = getIFile();
            String fileName = "?";
            if (file != null) {
                fileName = file.getDisplayPath();
                String shortName = file.getName();
                int end = shortName.lastIndexOf('.');
                if (end == -1) {
                    end = shortName.length();
                }
            }
            String message = e.getMessage();
            // Some exceptions carry no message, so their toString is used.
            if(message == null) {
                message = e.toString();
            }
            addDiagnostic("java.class.resolve.ioerror", new Object[] { fileName, message });
            return null;
        } finally
        {
            // Runs on both the success and the failure path. An exception while closing is ignored
            // so the parse result still returns.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException exp)
                {
                }
            }
        }

        return jc;
    }

    /**
     * Resolve this class up to the desired resolution state.  Changes are
     * only applied to the actual underlying type once resolution is complete.
     *
     * WARNING: do not call this method while holding a lock!
     *
     * @param desiredResolveState The resolution state to reach.
     */
    public IClass resolve(ITypeInfo prevType, int desiredResolveState) {
        // A type variable is found by resolving its declaring class to the same state and then
        // looking up the parameter by local name.
        if (prevType.isTypeVariable()) {
            ITypeVariable tv = ( ITypeVariable ) prevType;
            IClass outerType = ( IClass ) tv.getGenericDeclaration();
            outerType = resolve(outerType, desiredResolveState);
            return outerType.getTypeParameter(prevType.getLocalName());
        }

        ITypeInfo cplPrevType = getCPL().getType(prevType.getName());
        // Returns early if the classpath already holds this type at or above the requested state.
        if (cplPrevType != null && cplPrevType.getResolutionState() >= desiredResolveState) {
            return ( IClass ) cplPrevType;
        }

        // Make sure no one who already owns the resolve lock is trying to
        // re-resolve this class.
        if (Thread.holdsLock(_resolveLock))
            throw new CyclicDependencyException();

        JavaClassLocator locator = new JavaClassLocator(this, _language);
        // Copied before resolution because the locator adds new dependencies to the application
        // while resolving. The snapshot keeps only the old set for the diff below.
        Set prevDeps = new HashSet(_cpl.getApplication().getForwardDependencies(this));

        // Resolve the class from its parse tree, at most up to state 7.
        IClass clazz = null;
        ITypeResolver resolver = null;
        JavaClass bcelTree = getParseTree();
        if (bcelTree != null) {
            resolver = new JavaClassResolver
                (this, prevType, bcelTree, locator);
            clazz = JavaResolver.resolve
                (resolver, Math.min(desiredResolveState, 7), prevType, _resolveLock);
        }

        //
        // Run the full member resolution phase if necessary
        //

        if (desiredResolveState > 7 && bcelTree != null) {
            // The resolved class is copied rather than changed in place. The copy gets the member
            // types and state 8, then replaces the old type through the resolver and is
            // registered.
            IClass[] types = JavaResolver.resolveFull(resolver, (Clazz)clazz);

            Clazz newClazz = (Clazz)((DeclaredEntity)clazz).copy();
            newClazz.setTypes(types);
            newClazz.setResolutionState(8);
            resolver.updateType(clazz, newClazz);
            registerType(newClazz, locator);

            clazz = newClazz;
        }

        // Set only when resolution produced a class, so a failed parse keeps the registered type.
        if (clazz != null) {
            synchronized (_resolveLock) {
                _prevType = clazz;
            }
        }

        //
        // Apply our diagnostic list.
        //
        synchronized (getLock()) {
            // A null result means the locator recorded no diagnostics.
            DiagnosticList diags = locator.getDiagnosticList(true);
            if (diags != null)
                diags.setReadOnly();

            // Publish diagnostics if this file has its own list or the
            // locator collected anything of at least INFO severity.
            if (_diagList != null || diags != null && diags.hasSeverity(true, Diagnostic.Severity.INFO)) {
                if (diags == null) {
                    diags = _diagList;
                } else if (_diagList != null) {
                    // Merge the file's own diagnostics with the locator's.
                    _diagList.setReadOnly();
                    // Both lists are frozen first, then combined into a new list.
                    diags = new DiagnosticList(diags, _diagList);
                }
                diags.setReadOnly();
                _cpl.addFileWithDiagnostics(this, diags);
            }

            // Remove dependencies that we no longer have.
            Set curDeps = locator.getFileDependencies();
            // Leaves only dependencies that have been dropped. For example, previous {A,B,C} and
            // current {B,C,D} leave {A} to remove; D was already added by the locator.
            prevDeps.removeAll(curDeps);
            if (prevDeps.size() > 0) {
                for (Iterator iter = prevDeps.iterator(); iter.hasNext(); ) {
                    IJavelinFile file = (IJavelinFile)iter.next();
                    _cpl.getApplication().removeDependency(this, file);
                }
            }

            // Once the members are fully resolved, clear the _diagList
            if (clazz != null && clazz.getResolutionState() >= 8)
            {
                _diagList = null;
            }

            return clazz;
        }
    }

    /**
     * Records a file-level diagnostic; only the first one is kept until the
     * list is cleared.
     */
    public void addDiagnostic(String messageId, Object[] messageArgs) {
        if (_diagList == null) {
            _diagList =
                new DiagnosticList(_cpl.getApplication().getJavelin().getJavaLanguage(),
                                   new LineInfo(new StringTextBuffer("")));
            _diagList.add(-1, -1, messageId, messageArgs); // line # = -1, col = -1
        }
    }

    /** A small struct to store the Jar and file path. */
    private final static class JarWrapper
    {
        private final Jar    _jar;
        private final String _jarPath;

        public JarWrapper(UnresolvedClass unresolvedClass, String relativePath)
        {
            // A class built with a jar path expects its unresolved class's disk file to be a Jar;
            // any other type throws ClassCastException.
            _jar = (Jar)unresolvedClass.getDiskFile();
            _jarPath = relativePath;
        }

        public InputStream getInputStream()
            throws IOException
        {
            return _jar.getInputStreamForClass(_jarPath);
        }
    }

    /**
     * @return a nice string representation of this object.
     */
    @Override
    public String toString()
    {
        String filename;
        if (_jarWrapper == null) {
            filename = _ifile.getDisplayPath();
        } else {
            // Jar entries print as jarName!entryPath.
            filename = _jarWrapper._jar.getName() + "!" + _jarWrapper._jarPath;
        }

        return "JavaClassFile: " + filename;
    }
}
