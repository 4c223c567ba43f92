package javelin;

import com.bea.compiler.IApplication;
import com.bea.compiler.ICPL;
import com.bea.compiler.IClientContext;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ISourceFile;
import com.bea.languages.Language;
import com.bea.wlw.filesystem.IFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.java.CyclicDependencyException;
import javelin.java.DuplicateSourceTypesException;
import javelin.java.JavaClassFile;
import javelin.java.typesystem.Field;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeSet;
import javelin.java.typesystem.Method;
import javelin.java.typesystem.Name;
import javelin.java.typesystem.Package;
import javelin.java.typesystem.TypeSet;
import javelin.java.typesystem.UnresolvedClass;
import javelin.java.typesystem.UnresolvedNestedClass;

import workshop.util.ArraySet;
import workshop.util.PatriciaTree;
import workshop.util.filesystem.FS;

/**
 * Final; one instance per application, built by Javelin through the package-private constructor
 * and registered with it until close() removes it.
 */
public final class Application implements IApplication {
    
    /**
     * With a requested capacity of 10000 and the default load of 0.7 the cache starts with 16384
     * slots and grows once 11468 names are stored, so most projects never trigger a rehash.
     */
    private final NameCache _namePool = new NameCache( 10000 );
    /**
     * Package-private so other classes in this package can reach it; used here for language
     * lookup, command-line mode checks and removal on close.
     */
    final Javelin _javelin;
    private final String _name;
    /**
     * CPL name to CPL; createCPL overwrites an entry with the same name. Read and written only
     * under getLock().
     */
    private final Map<String, CPL> _cpls = new HashMap<String, CPL>();
    // to track and manage dependencies between files
    private final Map<IJavelinFile, Set> _forwardDeps, _antiDeps;
    /**
     * IFile to the set of FileListenerWrappers watching it; the mirror of _fileDeps, kept in step
     * by the file dependency methods.
     */
    private final Map _fileAntiDeps;
    /**
     * FileListenerWrapper to the set of IFiles it watches.
     */
    private final Map _fileDeps;
    /**
     * Wrapped in a synchronized map, so property access does not take the application lock.
     */
    private final Map _properties;
    /**
     * Assigned at most once (checked by assertion); while null, readers get an empty map.
     */
    private Map<String, String> _annotationProperties;
    /**
     * Root of the package tree; has a null Name and is the starting point of every package walk
     * below.
     */
    final Package _rootPackage;
    
    /**
     * A monitor for declaring critical sections within 
     * the Application.
     * @see Javelin
     */
    public final Object _lock = new Object ();
    
    /**
     * Read and written only under getLock().
     */
    private boolean _isClosed;
    /**
     * Each index maps a simple name either to a single qualified Name or, once two different types
     * share that simple name, to a Set of Names; addToTypeMap picks the tree from type.isSource().
     */
    private final PatriciaTree _srcSimpleNameToTypeNames = new PatriciaTree( false );
    private final PatriciaTree _binSimpleNameToTypeNames = new PatriciaTree( false );
    /**
     * Used to register and unregister IFile listeners; asserted non-null in the constructor.
     */
    private final IClientContext _clientContext;
    
    /**
     * Volatile so fileChanged can read it without the application lock; close() sets it to null.
     */
    private volatile IFastFileListener _fastFileListener;
    /**
     * Two mirrored indexes of the resolution-lock registry, lock to holding threads and thread to
     * held locks; both are guarded by the monitor of _locks2Threads, and LinkedHashSet keeps
     * holders in registration order.
     */
    private final Map<ResolveLock,Set<Thread>> _locks2Threads = new HashMap<ResolveLock,Set<Thread>>();
    private final Map<Thread,Set<ResolveLock>> _threads2Locks = new HashMap<Thread,Set<ResolveLock>>();

    // 2DO examine need for multiple array types, maybe just do single array type
    public IClass _arraySuperClass;
    /**
     * Public mutable state about array types; nothing in this class assigns or reads these fields.
     */
    public IClass[] _arrayIntfs;

    public Field[] _arrayFields;
    public Method[] _arrayMethods;

    /**
     * Separate public monitor, not used by any method in this class.
     */
    public final Object _arrayTypeLock = new Object ();
    
    /**
     * Package-private, so applications are created through Javelin; the dependency maps start at
     * capacity 1001 to avoid early resizing.
     */
    Application ( Javelin javelin, String name, IClientContext context ) {
        _javelin = javelin;
        _name = name;
        // The root package is created with a null name and this application as owner.
        _rootPackage = new Package ( (Name) null, null,
                                          this );
        // Synchronized so getProperty and setProperty can run without getLock().
        _properties = Collections.synchronizedMap( new HashMap() );

        _forwardDeps = new HashMap<IJavelinFile,Set>( 1001 );
        _antiDeps    = new HashMap<IJavelinFile,Set>( 1001 );
        _fileAntiDeps = new HashMap( 1001 );
        _fileDeps     = new HashMap( 1001 );

        // The check runs only when assertions are enabled; the context is used unconditionally by
        // addFileDependency and the listener removal methods.
        assert context != null : "Attempt to create an application with a null context";
        _clientContext = context;
    }

    /**
     * The assertion fixes the lock order: the application lock may be taken first and the Javelin
     * lock inside it, never the reverse. Every synchronized block in this class that guards
     * application state goes through this method, so the check runs on each entry.
     */
    public Object getLock () {
        assert !Thread.holdsLock( _javelin.getLock() ) : 
            "Attempt to get App lock while holding Javelin lock";
        return _lock;
    }

    public Javelin getJavelin () {
        return _javelin;
    }

    public String getName () {
        return _name;
    }

    public IClientContext getContext () {
        return _clientContext;
    }

    /**
     *  Remove a cpl from the set of cpls that are associated with
     *  this application.
     */
    public void removeCPL ( CPL cpl, Set outdatedSourceFiles ) {
        // Ownership is checked before taking the lock; a CPL from another application is rejected
        // with IllegalArgumentException rather than silently ignored.
        if ( cpl.getApplication() != this ) {
            throw new IllegalArgumentException( 
                "ICPL " + cpl.getName() + " not owned by this application" );
        }
        synchronized ( getLock() ) {
            // Only the name mapping is dropped; the CPL itself is not closed here.
            _cpls.remove( cpl.getName() );
        }
    }

    /**
     * @return the cpls under this application
     */
    public List<CPL> getCPLs () {
        synchronized ( getLock() ) {
            // Returns a snapshot copy so callers such as close() and closeJars() can iterate and
            // call into CPLs without holding the application lock.
            return new ArrayList<CPL>( _cpls.values() );
        }
    }

    /**
     *  @interface com.bea.compiler.IApplication
     */
    public ICPL getCPL ( String name ) {
        synchronized ( getLock() ) {
            // Returns null when no CPL with this name was created or it was removed.
            return _cpls.get( name );
        }
    }

    /**
     * Create a javelin file for each of the given IFiles.
     */
    List createJavelinFiles ( CPL cpl, List paths ) {
        // One result per path, in the same order; an entry is null where createJavelinFile does
        // not support the file.
        List entries = new ArrayList( paths.size() );
        for ( int len = paths.size(), i = 0; i < len; i++ ) {
            entries.add ( createJavelinFile( cpl, (IFile) paths.get( i ) ) );
        }
        return entries;
    }

    /**
     *  This method should be changed to add an entry for a jar to a cpl.
     *   It will decide if it has the capability for loading the kind of
     *   file is is trying to add. If not, then language plugins will
     *   be delegated to for obtaining a file entry for the file.
     *
     */
    IJavelinFile createJavelinFile ( CPL cpl, IFile file ) {
        // Chooses the file kind in a fixed order: archives first, then directories, then any other
        // file through its language plugin.
        assert file != null : "Attempt to add a null IFile";
        assert cpl != null : "Attempt to add using a null cpl";
        if ( file.isArchive() ) {
            /**
             * Only jar and zip archives are supported; both
             * become a Jar.
             */
            String nameLower = file.getName().toLowerCase();
            // The extension test ignores case, so LIB.JAR and lib.Zip are accepted; any other
            // archive kind yields null.
            if( !(nameLower.endsWith(".jar") || nameLower.endsWith(".zip")) ) {
                // no support for other archive types
                return null;
            }
            Jar jar = new Jar( cpl, file );
            return jar;
        }
        else if ( file.isDirectory() ) {
            // A directory becomes the root of loose binary class files for the CPL.
            return new BinaryRoot( cpl, file );
        } else {
            // For plain files the Javelin instance picks the language from the file and CPL; null
            // means no language handles it and the caller gets null.
            ILanguage lang = getLanguage( file, cpl );
            if ( lang == null ) {
                return null;
            }
            // The cast requires every language returned by getLanguage to be a Language.
            return ((Language) lang).createFile( file, cpl );
        }
    }

    /**
     *  Retrieve any type whose original source is in a jar becoming
     *   part of the language specific jar. The jar must be currently
     *   part of the cpl.
     *  @iparam name  a full type name (fully qualified)
     *  @iparam cpl  a cpl in this application to obtain the type for.
     *   the cpl must not be closed.
     *  @return null if no such type is found.
     */
    public ITypeInfo getType ( Name name, CPL cpl ) {
        // Finds the type set holding every definition of this qualified name across CPLs, then
        // asks the set for the definition that applies to the given CPL; a null name, missing
        // package or missing set gives null.
        if ( name == null ) {
            return null;
        }
        ITypeSet typeSet = getAllTypes( name );
        if ( typeSet == null ) {
            return null;
        }
        return typeSet.getType( cpl );
    }

    /**
     * @see ITypeSet
     */
    public ITypeSet getAllTypes ( Name name ) {
        if ( name == null ) {
            return null;
        }
        // For a.b.C the short name is C and the package name a.b; the package lookup and type-set
        // read happen under one lock so the package cannot change in between.
        String shortName = name.getPart();
        Name pkgName = name.getQualifier();
        synchronized ( getLock() ) {
            Package pkg = (Package) getPackage( pkgName );
            if ( pkg == null ) {
                return null;
            }
            return pkg.getTypeSet( shortName );
        }
    }

    /**
     * The source index is always searched; the binary index is added only when srcOnly is false.
     * Both searches fill the same HashSet, so a qualified name present in both appears once.
     */
    public Set getQualifiedTypeNames ( String shortName, 
            boolean prefixMatch, boolean srcOnly ) {
        Set qNames = getQualifiedTypeNames( shortName, 
            _srcSimpleNameToTypeNames, prefixMatch, new HashSet() );
        if ( !srcOnly ) {
            getQualifiedTypeNames( shortName, 
                _binSimpleNameToTypeNames, prefixMatch, qNames );
        }
        return qNames;
    }

    private Set getQualifiedTypeNames ( String shortName, PatriciaTree tree, 
            boolean prefixMatch, Set result ) {
        // With prefix matching every node returned by prefixSearch contributes its value;
        // otherwise only the exact key is looked up. In both cases a stored value is either a
        // single Name or a Set of Names, as addToTypeMap writes them.
        if ( prefixMatch ) {
            List nodes = tree.prefixSearch( shortName );
            for ( int i=0, size=nodes.size(); i<size; ++i ) {
                // TO DO : use a visitor instead, this is inefficient!
                PatriciaTree.Node node = (PatriciaTree.Node) nodes.get( i );
                Object value = node.getValue();
                // A node with a null value holds no entry and is skipped.
                if ( value != null ) {
                    if ( value instanceof Set ) {
                        result.addAll( (Set) value );
                    } else {
                        result.add( value );
                    }
                }
            }
        } else {
            Object value = tree.getValue( shortName );
            if ( value == null ) {
                // No entry for the exact key leaves the result unchanged.
                return result;
            }
            if ( value instanceof Set ) {
                result.addAll( (Set) value );
            } else {
                result.add( value );
            }
        }
        return result;
    }

    /**
     * Convert the string component into a Name. If the qualifier
     * is not null, return a Name that will be a member of the qualifier
     */
    public Name toName ( String component, Name qualifier ) {
        // A null component yields null instead of a Name. Conversion goes through the cache, so
        // the same component under the same qualifier always returns the same Name instance;
        // buildHierarchy and ClassHierarchy depend on this when they compare Names with ==.
        if ( component == null ) {
            return null;
        }
        synchronized ( _namePool ) {
            return _namePool.convert( component, qualifier );
        }
    }

    /**
     * Convert a 'part' of a component to a name.
     * @see toName( String component, Name qualifier )
     */
    public Name toName ( String component, int startIndex, int endIndex, 
            Name qualifier) {
        // Interns only component[startIndex, endIndex) without creating a substring first; the
        // cache creates the substring only when it adds a new entry.
        synchronized ( _namePool ) {
            return _namePool.convert( 
                component, startIndex, endIndex, qualifier );
        }
    }

    /**
     * Convert a qualified string name to a name structure
     * @iparam qname  qualified name, nested types separated by '$'
     * @iparam separator  separator between the package parts
     * @return  the resulting name
     */
    public Name toName ( String qname, char separator ) {
        // Example with separator '.': for java.util.Map$Entry the first loop interns java and then
        // util as nested package Names; the second loop splits the rest on '$' into Map and then
        // Entry, returning Entry qualified by Map, util and java in turn.
        Name pkgName = null;
        int startIndex = 0;
        int endIndex = 0;
        for ( ; ; ) {
            // is there a fast way?
            endIndex = qname.indexOf( separator, startIndex );
            // No more package separators: everything after startIndex is the type part.
            if ( endIndex == -1 ) {
                break;
            }
            pkgName = toName( qname, startIndex, endIndex, pkgName );
            startIndex = endIndex+1;
        }
        Name typeName = pkgName;
        for ( ; ; ) {
            endIndex = qname.indexOf ( '$', startIndex );
            // The last '$'-separated segment runs to the end of the string.
            boolean done = endIndex == -1;
            if ( done ) {
                endIndex = qname.length();
            }
            typeName = toName( qname, startIndex, endIndex, typeName );
            if ( done ) {
                break;
            }
            startIndex = endIndex+1;
        }
        return typeName;
    }

    /**
     * Dots are used as the package separator.
     */
    public Name toName ( String qname ) {
        return toName( qname, '.' );
    }

    public Name toName ( String[] parts ) {
        // Builds the Name left to right, each part qualified by the previous one; an empty array
        // gives null.
        Name name = null;
        for ( int i=0; i<parts.length; ++i ) {
            name = toName( parts[i], name );
        }
        return name;
    }

    /**
     *  Given a file and a cpl, retrieve an ILanguage for the cpl responsible
     *   for interpreting that file
     *  @iparam  file is the file in question
     *  @iparam cpl is the cpl in question
     *  @return  null if no language supports the file
     */
    public ILanguage getLanguage ( IFile ifile, ICPL cpl ) {
        // Delegates to Javelin, which decides which language plugin handles the file in this CPL.
        return _javelin.getLanguage( ifile, cpl );
    }

    public ICPL createCPL ( String name ) {
        // The CPL is built before taking the lock, so its construction does not run inside the
        // application's critical section.
        CPL cpl = new CPL ( this, name );
        synchronized ( getLock() ) {
            // In command-line mode an application may hold one CPL. Example: with CPL a present,
            // creating b throws IllegalStateException, while creating a again is allowed and
            // replaces the existing entry.
            if ( _javelin.isCommandline() && !_cpls.containsKey( name ) && _cpls.size() > 0 ) {
                throw new IllegalStateException (
                    "Commandline javelin can only hold one CPL per Application" );
            }
            _cpls.put( name, cpl );
        }
        return cpl;
    }

    public Object getProperty ( String key ) {
        // Reads the synchronized map without the application lock.
        return _properties.get( key );
    }

    public Object setProperty ( String key, Object value ) {
        // Returns the previous value for the key, or null if there was none.
        return _properties.put( key, value );
    }

    public Map<String, String> getAnnotationProperties() {
        // Until setAnnotationProperties runs, callers get the shared immutable empty map.
        return _annotationProperties == null ? Collections.EMPTY_MAP :  _annotationProperties;
    }

    public void setAnnotationProperties(Map<String, String> annotationProperties) {
        // Setting the properties twice fails the assertion; with assertions off the later map
        // simply replaces the earlier one.
        assert _annotationProperties == null : "Attempted to set annotation properties more than once!";
        _annotationProperties = annotationProperties;
    }
    
    //
    // begin section on package management.
    // this should be done under a lock and a cache of
    // packages should be maintained.
    //

    /**
     *  Returns the root package
     */
    public IPackage getRootPackage () {
        // Never null; created in the constructor.
        return _rootPackage;
    }

    /**
     * @iparam pkgName the package name
     * @return null if the package does not exist.
     */
    public IPackage getPackage ( Name pkgName ) {
        // A null name has length 0 and resolves to the root package. For a.b.c the parts array is
        // filled from the end, giving [a, b, c], because the Name chain is walked from the
        // innermost part outward.
        int length = pkgName != null ? pkgName.getLength() : 0;
        String[] parts = new String[length];
        Name name = pkgName;
        // fill the parts starting at the end. The final one is
        // the shortest name.
        for ( int i=length-1; i>=0; --i ) {
            parts[i] = name.getPart();
            name = name.getQualifier();
        }
        // Only looks packages up; unlike addPackage, a missing package along the path returns null
        // without creating anything.
        synchronized ( getLock() ) {
            Package curPkg = _rootPackage;
            for ( int i=0; i<length; ++i ) {
                curPkg = (Package)
                    curPkg.getSubPackage( parts[i] );
                if ( curPkg == null ) {
                    return null;
                }
            }
            return curPkg;
        }
    }

    /**
     *  If the package does not exist, then enter it, otherwise,
     *   simply return it.
     *  @iparam pkgName  the parts of the package. The left most
     *    is the name of the root most package.
     *  @return the package that has this name.
     */
    public IPackage addPackage ( Name pkgName ) {
        // A null name stands for the root package.
        if ( pkgName == null ) {
            return _rootPackage;
        }
        // Collects the Name prefixes from the innermost outward, so names[0] is the outermost
        // package and the walk below goes from the root down.
        Name[] names = new Name[pkgName.getLength()];
        Name temp = pkgName;
        for ( int i=names.length-1; i>=0; --i ) {
            assert temp.getPart() != null;
            names[i] = temp;
            temp = temp.getQualifier();
        }
        // Creates each missing package along the path in one locked pass, so concurrent callers
        // see the whole chain or none of it.
        synchronized ( getLock() ) {
            Package curPkg = _rootPackage;
            for ( int i=0, size=names.length; i<size; ++i ) {
                curPkg = (Package) 
                    curPkg.addPackage( names[i].getPart() );
            }
            return curPkg;
        }
    }

    /**
     *  Should remove all source definitions.
     *
     */
    public void removeType ( ITypeInfo type ) {
        // A null type is rejected with IllegalArgumentException.
        if ( type == null ) {
            throw new IllegalArgumentException( "type cannot be null" );
        }
        Name typeName = type.getName();
        String[] parts = typeName.getParts();
        synchronized ( getLock() ) {
            Package curPkg = _rootPackage;
            // Walks every part but the last as a package name; if any package on the way is
            // missing the type was never added and the method returns without changes.
            for ( int i=0; i<parts.length-1; ++i ) {
                curPkg = (Package)
                    curPkg.getSubPackage( parts[i] );
                if ( curPkg == null ) {
                    // not in the tree
                    return;
                }
            }
            boolean removed = curPkg.removeType( type );
            // The simple-name index is updated only outside command-line mode, matching addType,
            // and only when the package reported that it removed the type.
            if ( !_javelin.isCommandline() && removed ) {
                removeFromTypeMap( type );
            }
        }
    }

    /**
     * Add the type with a first or third party dependency.
     * TO DO : should this do a removeType() first? or is this done?
     * TO DO : locking needs work here or will cause deadlock.      
     *
     */
    public ITypeSet addType ( ITypeInfo type ) throws DuplicateSourceTypesException {
        // A null qualifier means the root package, which addPackage returns for null.
        Name pkgName = type.getName().getQualifier();
        synchronized ( getLock() ) {
            Package pkg = (Package) addPackage( pkgName );
            // Command-line mode skips the simple-name index, so getQualifiedTypeNames finds
            // nothing there.
            if ( !_javelin.isCommandline() ) {
                addToTypeMap( type );
            }
            // The package merges the type into the set for its simple name; a conflicting source
            // definition is reported by DuplicateSourceTypesException.
            return pkg.addType( type );
        }
    }

    /**
     * Reset a type back to its "raw" state (essentiall removing
     * all dependencies).
     *
     * TO DO : locking needs work or will cause deadlock.      
     * @iparam type must not be null.
     * @return the reset type, same if it
     *  could not be reset, else a new one.
     */
    public ITypeInfo resetType ( ITypeInfo type ) {
        // The type decides whether it can be reset; only when it returns a new object does the
        // package entry have to be replaced. The inner synchronized block takes the same monitor
        // again, which Java allows for the thread that already holds it.
        synchronized ( getLock() ) {
            ITypeInfo newType = type.reset();
            if ( newType != type ) {
                Name pkgName = type.getName().getQualifier();
                synchronized ( getLock() ) {
                    Package pkg = (Package) addPackage( pkgName );
                    try {
                        pkg.replaceType( newType );
                    }
                    catch ( DuplicateSourceTypesException dse ) {
                    }
                }
            }
            return newType;
        }
    }

    /**
     * Collects the files to recompile when type is about to hide other definitions with the same
     * name. Files depending on the package's view of this type are always added.
     */
    public void addAntiDepsForEclipsedType ( ITypeInfo type, Set outdatedFiles ) {
        Package pkg = (Package) type.getPackage();
        Set packageAntideps = pkg.getAntideps( Collections.singleton( type ) );
        outdatedFiles.addAll( packageAntideps );
        ITypeSet iTypeSet = pkg.getTypeSet( type.getLocalName() );
        // When the name maps to a single definition rather than a TypeSet, files depending on that
        // definition's disk file are outdated only if their own CPL cannot see the type.
        if ( !( iTypeSet instanceof TypeSet ) ) {
            Set<IJavelinFile> antideps = getAntiDependencies( type.getDiskFile() );
            for ( IJavelinFile javFile : antideps ) {
                CPL antidepCPL = (CPL)javFile.getCPL();
                if ( !antidepCPL.isTypeVisible( type ) ) {
                    outdatedFiles.add( javFile );
                }
            }
            return;
        }
        // When several definitions share the name, every file depending on any definition's disk
        // file is outdated, whatever its CPL can see.
        TypeSet typeSet = (TypeSet)iTypeSet;
        ITypeInfo[] types = typeSet.getTypes();
        for ( int i=0; i<types.length; ++i ) {
            ITypeInfo potentialType = types[i];
            IJavelinFile javFile = potentialType.getDiskFile();
            Set antideps = getAntiDependencies( javFile );
            for ( Iterator iter=antideps.iterator(); iter.hasNext(); ) {
                final IJavelinFile antiDepFile = (IJavelinFile) iter.next();
                final CPL antiDepCPL = (CPL) antiDepFile.getCPL();
                // IJAVTODO: do we need to add this antidep?
                outdatedFiles.add( antiDepFile );
            }
        }
    }

    /**
     * Add the type and collect the files outdated by adding it.
     * @iparam type  must not be null.
     * @iparam outdatedDeps  receives the outdated files.
     */
    public void addTypeWithDependencies ( ITypeInfo type, Set outdatedDeps )
        throws DuplicateSourceTypesException {
        // Works like addType but also fills outdatedDeps with files whose name lookups may now
        // give a different answer.
        Name pkgName = type.getName().getQualifier();
        synchronized ( getLock() ) {
            Package resultPackage;
            if ( pkgName == null ) {
                resultPackage = _rootPackage;
            } else {
                Name[] names = new Name[pkgName.getLength()];
                Name temp = pkgName;
                for ( int i=names.length-1; i>=0; --i ) {
                    assert temp.getPart() != null;
                    names[i] = temp;
                    temp = temp.getQualifier();
                }
                Package curPkg = _rootPackage;
                for ( int i=0, size=names.length; i<size; ++i ) {
                    // Example: adding p.q.R when only p exists adds p's package anti-dependencies
                    // before creating q, since files that looked for q under p found nothing
                    // before.
                    Package nextPkg = (Package)curPkg.getSubPackage( names[i].getPart() );
                    if ( nextPkg != null ) {
                        curPkg = nextPkg;                        
                    } else {
                        outdatedDeps.addAll( curPkg.getAntideps() );
                        curPkg = (Package) 
                            curPkg.addPackage( names[i].getPart() );
                    }
                }                
                resultPackage = curPkg;
            }
            if ( !_javelin.isCommandline() ) {
                addToTypeMap( type );
            }
            // The existing entry for this simple name may be a TypeSet of several definitions or a
            // single type; both are turned into an array.
            ITypeSet typeSet = resultPackage.getTypeSet( type.getLocalName() );
            if ( typeSet != null ) {
                ITypeInfo[] types;
                if( typeSet instanceof TypeSet ) {
                    types = ((TypeSet)typeSet).getTypes();
                } else {
                    types = new ITypeInfo[] { (ITypeInfo) typeSet };
                }
                SEENTYPES:
                for ( int i=0; i<types.length; ++i ) {
                    ITypeInfo potentialEclipsedType = types[i];
                    IJavelinFile javFile = potentialEclipsedType.getDiskFile();
                    // Definitions from the same disk file as the new type are skipped; only files
                    // depending on other definitions can be redirected to the new one.
                    if ( javFile.equals( type.getDiskFile() ) ) {
                        continue SEENTYPES;
                    }
                    Set antiDeps = getAntiDependencies( javFile );
                    for ( Iterator iter=antiDeps.iterator(); iter.hasNext(); ) {
                        final IJavelinFile potentiallyOutdatedFile = (IJavelinFile) iter.next();
                        final CPL cpl = (CPL)potentiallyOutdatedFile.getCPL();
                        // A dependent is outdated only if its CPL can see the new type, since
                        // otherwise its lookups still reach the old definition.
                        if ( cpl.isTypeVisible( type ) ) {
                            outdatedDeps.add( potentiallyOutdatedFile );
                        }
                    }
                }
            }
            // The return value is ignored; a conflict still surfaces as
            // DuplicateSourceTypesException.
            resultPackage.addType( type );
            // Last, files that depend on the package's lookup of this particular type are added.
            outdatedDeps.addAll( resultPackage.getAntideps( Collections.singleton( type ) ) );
        }
    }

    public void close () {
        List<CPL> cpls;
        // The listener is cleared, the application is unregistered from Javelin and the closed
        // flag is set in one locked step, and the CPL list is snapshotted in that same step. The
        // CPLs are closed afterwards outside the lock.
        synchronized( getLock() ){
            _fastFileListener = null;
            _javelin.removeApplication( this );
            _isClosed = true;
            cpls = getCPLs();
        }
        for ( CPL cpl : cpls ) {
            cpl.close();
        }
    }

    public void closeJars() {
        // Works on a snapshot, so the jars are closed without holding the application lock.
        List<CPL> cpls = getCPLs();
        for ( CPL cpl : cpls ) { 
            cpl.closeJars();
        }
    }
    
    public boolean isClosed () {
        // The flag is written in close() under the same lock.
        synchronized( getLock() ){
            return _isClosed;
        }
    }

    // designed so that JavelinFiles can know when their corresponding
    //  IFiles change.
    public void addFileDependency ( FileListenerWrapper wrapper,
                                    IFile file ) {
        // Records the link in both directions: wrapper to file in _fileDeps and file to wrapper in
        // _fileAntiDeps.
        synchronized ( getLock() ) {
            Set depSet = (Set) _fileDeps.get( wrapper );
            if ( depSet == null ) {
                depSet = new ArraySet ();
                _fileDeps.put( wrapper, depSet );
            }
            depSet.add( file );

            Set antiSet = (Set) _fileAntiDeps.get( file );
            if ( antiSet == null ) {
                antiSet = new ArraySet ();
                _fileAntiDeps.put( file, antiSet );
            }

            // Sets ignore a repeated add, so calling this twice for the same pair leaves one entry
            // each way.
            antiSet.add( wrapper );
        }
        // utilize the context to add the file listener
        _clientContext.addFileListener( file );
    }
    
    // remove a file listener for a given IFile
    public void removeFileDependency ( FileListenerWrapper wrapper,
                                       IFile file ) {
        // Unlinks the pair in both maps; the context listener is removed only when the last
        // wrapper watching the file is gone.
        boolean needToRemove = false;
        synchronized ( getLock() ){
            Set depSet = (Set) _fileDeps.get( wrapper );
            if ( depSet != null ) {
                depSet.remove( file );
                if ( depSet.size() == 0 ){
                    _fileDeps.remove ( wrapper );
                }
            } 

            Set antiSet = (Set) _fileAntiDeps.get( file );
            if ( antiSet != null ) {
                antiSet.remove( wrapper );
                if ( antiSet.size() == 0 ) {
                    _fileAntiDeps.remove( file );
                    needToRemove = true;
                }
            }
        }
        if ( needToRemove ) {
            // Called after the lock is released, so the context is not entered while holding the
            // application lock.
            _clientContext.removeFileListener( file );
        }
    }
    
    /**
     *  Called to outdate a file because it's dependencies may have been violated.
     */
    public void outdateFileCheckAntiDeps ( ISourceFile sf, Set outdatedSourceFiles ) {
        // Works on a snapshot of the wrappers watching the source file's IFile; only wrappers of
        // the CHECK kind contribute, each adding its own source file to the outdated set.
        Set antiSet = getFileAntiDependencies( sf.getIFile() );
        Iterator iter = antiSet.iterator();
        while ( iter.hasNext() ){
            FileListenerWrapper wrapper = (FileListenerWrapper)iter.next();
            if ( wrapper.getType() == FileListenerWrapper.ListenerType.CHECK ) {
                ISourceFile outdatedSF = wrapper.getSourceFile();
                assert outdatedSF != null : "Got a listener wrapper that was of check type without a source file";
                outdatedSourceFiles.add( outdatedSF );
            }
        }
    }
    
    public Set getFileAntiDependencies ( IFile file ) {
        synchronized ( getLock() ) {
            // Returns a copy so callers can iterate while other threads change the map; an unknown
            // file yields the shared immutable empty set.
            Set antiSet = (Set) _fileAntiDeps.get( file );
            if ( antiSet == null ) {
                return Collections.EMPTY_SET;
            } else {
                return new HashSet( antiSet );
            }
        }
    }
    
    /**
     *  Since the wrapper is used as a map key and wrapping iFiles can keep
     *   IApplication objects from being garbage collected alive, we should expose
     *   this in case the wrapper equals/hashcodes should change.
     */
    public Set<IFile> getFileDependencies( FileListenerWrapper wrapper ) {
        synchronized( getLock() ) {
            // Returns a copy, or an immutable empty set when the wrapper watches nothing.
            final Set set = (Set) _fileDeps.get( wrapper );
            if ( set == null ) { 
                return Collections.emptySet(); 
            }
            return new HashSet<IFile>( set );
        }
    }


    /**
     *  Because otherwise, the application itself may never be 
     *   garbage collected.
     */
    public void removeFileListener( FileListenerWrapper wrapper ) {
        // Drops every file link of the wrapper; files left with no watcher are collected and their
        // context listeners removed after the lock is released.
        List unwatchedFiles = new ArrayList();
        synchronized ( getLock() ) {
            final Set fileSet = (Set) _fileDeps.get( wrapper );
            // make sure that its depedency on the file is removed.
            _fileDeps.remove( wrapper );
            if ( fileSet == null ) {
                // A wrapper with no recorded files needs no further cleanup.
                return;
            }
            for ( Iterator iter = fileSet.iterator(); iter.hasNext(); ){
                IFile file = (IFile) iter.next();
                Set antiSet = (Set) _fileAntiDeps.get( file );
                if ( antiSet != null ) {
                    antiSet.remove( wrapper );
                    if ( antiSet.size() == 0 ) {
                        _fileAntiDeps.remove( file );
                        unwatchedFiles.add( file );
                    }
                } 
            }
        }
        for ( Iterator iter = unwatchedFiles.iterator(); iter.hasNext(); ) {
            _clientContext.removeFileListener( (IFile) iter.next() );
        }
    }

    // unwrap JavFiles
    private static IJavelinFile unwrapJavelinFile( IJavelinFile javFile ) {
        // Follows getCreator() until it reaches a file that is not generated, so a generated file
        // is reported as the file that produced it.
        while ( javFile.isGenerated() ) {
            javFile = javFile.getCreator();
        }
        return javFile;
    }
    
    /**
     *  Add a dependency between two IJavelinFiles
     *  @param source  the source of the dependency
     *  @param target  the source is dependent on the target
     */
    public void addDependency ( IJavelinFile source, IJavelinFile target ) {
        // Records that source depends on target in both maps; a repeated pair adds nothing new
        // because both sides are sets.
        synchronized ( getLock() ) {
            Set forwardSet = (Set) _forwardDeps.get( source );
            if ( forwardSet == null ) {
                forwardSet = new ArraySet();
                _forwardDeps.put( source, forwardSet );
            }
            forwardSet.add( target );
            
            Set antiSet = (Set) _antiDeps.get( target );
            if ( antiSet == null ) {
                antiSet = new ArraySet();
                _antiDeps.put( target, antiSet );
            }
            antiSet.add( source );
        }
    }

    /**
     * Unknown pairs are ignored; sets that become empty are dropped so readers return the empty
     * set.
     */
    public void removeDependency ( IJavelinFile source, IJavelinFile target ) {
        synchronized ( getLock() ) {
            Set forwardSet = (Set) _forwardDeps.get( source );
            if ( forwardSet != null ) {
                forwardSet.remove( target );
                if ( forwardSet.size() == 0 ) {
                    _forwardDeps.remove( source );
                }
            }
            
            Set antiSet = (Set) _antiDeps.get( target );
            if ( antiSet != null ) {
                antiSet.remove( source );
                if ( antiSet.size() == 0 ) {
                    _antiDeps.remove( target );
                }
            }
        }
    }

    /**
     * Every entry is mapped to its non-generated creator, so two generated files from one creator
     * collapse into a single result. The result is a new set, or the immutable empty set when
     * source has no entry.
     */
    public Set getForwardDependencies( IJavelinFile source ) {
        synchronized ( getLock() ) {
            Set forwardSet = (Set) _forwardDeps.get( source );
            if ( forwardSet != null ) {
                // Unwrap generated IJavelinFiles
                Set result = new HashSet( forwardSet.size() );
                for ( Iterator iter = forwardSet.iterator(); iter.hasNext(); ){
                    IJavelinFile entry = (IJavelinFile) iter.next();
                    result.add( unwrapJavelinFile( entry ) );
                }
                return result;
            } else {
                return Collections.EMPTY_SET;
            }
        }
    }

    /**
     * Lookup uses target as given, without unwrapping it; each dependent is mapped to its
     * non-generated creator.
     */
    public Set getAntiDependencies( IJavelinFile target ) {
        synchronized ( getLock() ) {
            Set antiSet = (Set) _antiDeps.get( target );
            if ( antiSet != null ) {
                // Unwrap generated IJavelinFiles
                Set result = new HashSet( antiSet.size() );
                for ( Iterator iter = antiSet.iterator(); iter.hasNext(); ) {
                    IJavelinFile entry = (IJavelinFile) iter.next();
                    IJavelinFile unwrapped = unwrapJavelinFile( entry );
                    // A dependent that unwraps to target itself, such as a file generated from
                    // target, is left out so a file never appears as its own anti-dependency.
                    if ( unwrapped != target ) {
                        result.add( unwrapped );
                    }
                }
                return result;
            } else {
                return Collections.EMPTY_SET;
            }
        }
    }

    private void addToTypeMap( ITypeInfo type ) {
        // Types whose simple name is null or empty are not indexed.
        if ( type.getName().getPart() == null
                || type.getName().getPart().length() == 0 ) {
            // types without a simple name are not mapped
        } else {
            PatriciaTree tree;
            if ( type.isSource() ) {
                tree = _srcSimpleNameToTypeNames;
            } else {
                tree = _binSimpleNameToTypeNames;
            }
            addToTypeMap( type, tree );
        }
    }

    /**
     * Keeps one Name per key until a second, different Name arrives. Example: after a.C the key C
     * holds the Name a.C; adding b.C replaces it with an ArraySet {a.C, b.C}; adding a.C again
     * changes nothing.
     */
    private void addToTypeMap ( ITypeInfo type, PatriciaTree tree ) {
        assert type!=null : "argument [type] cannot be null";
        Name typeName = type.getName();
        String key = typeName.getPart();
        synchronized ( getLock() ) {
            Object sameType = tree.getValue( key );
            if ( sameType == null ) {
                tree.insert( key, typeName );
                assert tree.contains( key ) : 
                    " failed to find " + key + " after insert ";
            } else if ( sameType instanceof Set ) {
                ((Set) sameType).add( typeName );
            } else {
                // The same qualified name already stored alone needs no change.
                if ( sameType.equals( typeName ) ) {
                    return;
                }
                Set types = new ArraySet ( 5 );
                types.add( sameType );
                types.add( typeName );
                tree.insert( key, types );
                assert tree.contains( key ) : 
                    " failed to find " + key + " after insert ";
            } 
        }
    }

    /**
     * Removes typeName from the index matching the type's source or binary kind; if the key is
     * missing nothing happens.
     */
    private void removeFromTypeMap ( ITypeInfo type ) {
        assert type!=null : "argument [type] cannot be null";
        Name typeName = type.getName();
        PatriciaTree tree;
        if ( type.isSource() ) {
            tree = _srcSimpleNameToTypeNames;
        } else {
            tree = _binSimpleNameToTypeNames;
        }
        synchronized ( getLock() ) {
            String key = typeName.getPart();
            Object sameType = tree.getValue( key );
            if ( sameType == null ) {
                return;
            }
            if ( sameType instanceof Set ) {
                Set types = (Set) sameType;
                types.remove( typeName );
                // The key is removed only when its set becomes empty; a set left with one Name
                // stays a set, which readers handle.
                if ( types.isEmpty() ) {
                    tree.remove( key );
                    assert !tree.contains( key ) : 
                        "failed to remove type from PATRICIA.";
                }
            } else {
                // A single stored Name is removed only if it equals this type's name, so another
                // type with the same simple name keeps its entry.
                if ( sameType.equals( typeName ) ) {
                    tree.remove( key );
                    assert !tree.contains( key ) : 
                        "failed to remove type from PATRICIA.";
                }
            } 
        }
    }

    public void setFastFileListener( IFastFileListener listener ) {
        // Written without a lock; the field is volatile so fileChanged sees the latest value.
        _fastFileListener = listener;
    }

    public void fileChanged ( IJavelinFile file, Object trackingObject ) {
        // Notifications are always reported against the non-generated creator file.
        while( file.isGenerated() ) {
            file = file.getCreator();
        }
        // this will be a fast mapping
        IFastFileListener listener = _fastFileListener;
        if( listener != null ) {
            listener.fileChanged( file, trackingObject );
        }
    }

    /**
     * filenames and dirEntriesIterator must run in parallel: getUnresolvedClasses takes one
     * IJavelinFile from the iterator for each name.
     */
    public void populateTypeSystem ( CPL cpl, List filenames, Iterator dirEntriesIterator ) {
        Map classes = getUnresolvedClasses( cpl, filenames, dirEntriesIterator );
        populatePackageTree( classes );
    }
    
    public void depopulateTypeSystem ( CPL cpl, List filenames, Iterator dirEntriesIterator ) {
        // Rebuilds the same class trees from the names, then removes each type and its nested
        // types from the package tree.
        Map classes = getUnresolvedClasses( cpl, filenames, dirEntriesIterator );
        depopulatePackageTree( classes );
    }
    
    /**
     *  Version of populateTypeSystem which handles `bouncy´ jars
     */
    public void populateTypeSystemWithBouncyJars ( CPL cpl, List filenames, Iterator dirEntriesIterator,
        Set outdatedFiles ) {
        // Top-level types are added with addTypeWithDependencies, so the files they outdate are
        // collected; nested types are added without collecting.
        Map classes = getUnresolvedClasses( cpl, filenames, dirEntriesIterator );
        populatePackageTreeWithBouncyJars( classes, outdatedFiles );
    }
    
    /**
     *  Outdates the anti-dependencies of types eclipsed by the given classes.
     */
    public void handleEclipsedTypesForBouncyJars ( CPL cpl, List filenames, Iterator dirEntriesIterator,
        Set outdatedFiles ) {
        // Only collects files outdated by types that would hide existing ones; nothing is added to
        // the package tree.
        Map classes = getUnresolvedClasses( cpl, filenames, dirEntriesIterator );
        outdateEclipsedTypesWithBouncyJars( classes, outdatedFiles );
    }
    
    private Map getUnresolvedClasses ( CPL cpl, List filenames, Iterator dirEntriesIterator ) {
        // Maps each top-level type Name to its ClassHierarchy; nested types hang below their outer
        // type rather than appearing as keys.
        Map classes = new HashMap();        
        /*
         * For some package with nested classes, we might have the following pattern
         * 
         *    a.class, b.class, c$d.class, c$d$e.class, p/q/r.class, p/q/r$a.class etc
         */
        ClassHierarchy prevClass = null;
        for ( Iterator iter = filenames.iterator(); iter.hasNext(); ) {
            // Example: for p/q/r$a.class the package loop yields p and then q, the type loop
            // yields r and then a, and the resulting Name is a qualified by r, q and p.
            String filename = iter.next().toString();
            int suffixIndex = filename.lastIndexOf('.');
            // A name without a dot is taken to end at its last character.
            if ( suffixIndex == -1 ) {
                suffixIndex = filename.length();
            }
            Name pkgName = null;
            int startIndex = 0;
            // find the package
            int endIndex = -1;
            while ( true ) {
                endIndex = filename.indexOf ( '/', startIndex );
                // A slash after the last dot is not treated as a package separator.
                if ( endIndex == -1 || endIndex > suffixIndex ) {
                    break;
                }
                pkgName = toName ( filename, startIndex, endIndex, pkgName );
                startIndex = endIndex+1;
            }
            Name typeName = pkgName;
            while ( true ) {
                // type names
                endIndex = filename.indexOf ( '$', startIndex );
                // A '$' right at the start of a segment belongs to the name. Example: in
                // c$$1.class the segments are c and $1, because the search restarts one character
                // past the second '$'.
                if ( endIndex == startIndex ) {
                    endIndex = filename.indexOf( '$', startIndex+1 );
                }
                // The final segment ends at the suffix dot, so the extension is not part of the
                // name.
                boolean done = endIndex == -1;
                if ( done ) {
                    endIndex = suffixIndex;
                }
                // Each segment is interned as a member of the previous Name.
                typeName = toName ( filename, startIndex, endIndex, typeName );
                if ( done ) {
                    break;
                } else {
                    startIndex = endIndex+1;
                }
            }
            // classes => a hierarchy of types
            prevClass = buildHierarchy( pkgName, typeName, classes, (IJavelinFile) dirEntriesIterator.next(), cpl, prevClass );
        }
        return classes;
    }
    
    /**
     * Keys whose value is null are treated as package names and only the package is created; the
     * others become unresolved types.
     */
    private void populatePackageTree ( Map map ) {
        for ( Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            Name typeOrPkg = (Name)entry.getKey();
            ClassHierarchy hierachy = (ClassHierarchy)entry.getValue();
            if ( hierachy == null ) {
                addPackage( typeOrPkg );
            } else {
                // A top-level type that has nested classes comes back as an UnresolvedNestedClass,
                // and it and its nested classes are all marked read-only before being added.
                UnresolvedClass uclass = convertToTypes( hierachy, true );
                if ( uclass instanceof UnresolvedNestedClass ) {
                    markAsReadOnly( (UnresolvedNestedClass)uclass );
                }
                // Adds the type and then, recursively, each nested type.
                addTypeWithSubTypesToPackageTree( uclass );
            }
        }
    }
    
    /**
     * Same walk as populatePackageTree, but top-level types also report the files they outdate.
     */
    private void populatePackageTreeWithBouncyJars ( Map map, Set outdatedFiles ) {
        for ( Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            Name typeOrPkg = (Name)entry.getKey();
            ClassHierarchy hierachy = (ClassHierarchy)entry.getValue();
            if ( hierachy == null ) {
                addPackage( typeOrPkg );
            } else {
                UnresolvedClass uclass = convertToTypes( hierachy, true );
                if ( uclass instanceof UnresolvedNestedClass ) {
                    markAsReadOnly( (UnresolvedNestedClass)uclass );
                }
                addTypeWithSubTypesToPackageTreeWithDeps( uclass, outdatedFiles );
            }
        }
    }

    /**
     * Package-only entries are skipped; for each type a fresh UnresolvedClass is built only to
     * find the files depending on definitions it would hide.
     */
    private void outdateEclipsedTypesWithBouncyJars( Map map, Set outdatedFiles ) {
        for ( Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            ClassHierarchy hierachy = (ClassHierarchy)entry.getValue();
            if ( hierachy != null ) {
                // convertToTypes also links each binary class file to the new UnresolvedClass, so
                // this call has that side effect even though the result is not added to the tree.
                UnresolvedClass uclass = convertToTypes( hierachy, true );
                addAntiDepsForEclipsedType( uclass, outdatedFiles );
            }
        }
    }
    
    
    
    /**
     * Only the top-level type collects outdated files; nested types go through plain addType.
     */
    private void addTypeWithSubTypesToPackageTreeWithDeps( ITypeInfo type, Set outdatedFiles ) {
        addTypeWithDependencies( type, outdatedFiles );
        List innerTypes = type.getTypes();
        if ( innerTypes.size() > 0 ) {
            for ( Iterator iter = innerTypes.iterator(); iter.hasNext(); ) {
                addTypeWithSubTypesToPackageTree( (ITypeInfo)iter.next() );
            }
        }
    }
    
    /**
     * Depth-first: the outer type is added before its nested types, at any nesting depth.
     */
    private void addTypeWithSubTypesToPackageTree( ITypeInfo type ) {
        addType( type );
        List innerTypes = type.getTypes();
        if ( innerTypes.size() > 0 ) {
            for ( Iterator iter = innerTypes.iterator(); iter.hasNext(); ) {
                addTypeWithSubTypesToPackageTree( (ITypeInfo)iter.next() );
            }
        }        
    }
    
    /**
     * Package-only entries are skipped, so emptied packages stay in the tree.
     */
    private void depopulatePackageTree ( Map map ) {
        for ( Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            ClassHierarchy hierachy = (ClassHierarchy)entry.getValue();
            if ( hierachy == null ) {
                // dont handle pkg
                continue;
            }
            UnresolvedClass uclass = convertToTypes( hierachy, true );
            removeTypeWithSubTypesFromPackageTree( uclass );
        }
    }

    /**
     * Removes the outer type first, then each nested type recursively.
     */
    private void removeTypeWithSubTypesFromPackageTree( ITypeInfo type ) {
        removeType( type );
        List innerTypes = type.getTypes();
        if ( innerTypes.size() > 0 ) {
            for ( Iterator iter = innerTypes.iterator(); iter.hasNext(); ) {
                removeTypeWithSubTypesFromPackageTree( (ITypeInfo)iter.next() );
            }
        }        
    }

    /**
     * Marks this class and, recursively, all its nested classes read-only; the cast relies on
     * convertToTypes producing an UnresolvedNestedClass for every non-root node.
     */
    private static void markAsReadOnly ( UnresolvedNestedClass uclass ) {
        uclass.setReadOnly();
        List innerTypes = uclass.getTypes();
        if ( innerTypes == null || innerTypes.isEmpty() ) {
            return;
        }
        for ( int i=0, size=innerTypes.size(); i<size; ++i ) {
            UnresolvedNestedClass nestedClass = (UnresolvedNestedClass) innerTypes.get( i );
            markAsReadOnly( nestedClass );
        }
    }
    
    /**
     * A plain UnresolvedClass is built only for a top-level type with no nested classes; every
     * nested type, and every top-level type that has nested ones, becomes an
     * UnresolvedNestedClass.
     */
    private UnresolvedClass convertToTypes ( ClassHierarchy hierarchy, boolean isRoot ) {
        UnresolvedClass result;
        if ( !isRoot || hierarchy.hasInnerClass() ) {
            UnresolvedNestedClass uclass = new UnresolvedNestedClass( hierarchy._name, hierarchy._entry );
            if ( hierarchy.hasInnerClass() ) {
                ITypeInfo[] innerTypes = new ITypeInfo[hierarchy._innerClass.size()];
                for ( int i=0, size=hierarchy._innerClass.size(); i<size; ++i ) {
                    UnresolvedNestedClass innerType = (UnresolvedNestedClass) 
                        convertToTypes( (ClassHierarchy) hierarchy._innerClass.get ( i ), false );
                    // Each nested type is linked to its enclosing type before the array is
                    // assigned.
                    innerType.setOuterType ( uclass );
                    innerTypes[i] = innerType;
                }
                uclass.setTypes( innerTypes );
            }
            result = uclass;
        } else {
            result = new UnresolvedClass( hierarchy._name, hierarchy._entry );
        }
        // A binary entry is given a back-reference to the type built for it; the cast requires
        // binary entries here to be JavaClassFile.
        if ( hierarchy._entry.isBinary() ) {
            ( (JavaClassFile)hierarchy._entry ).setUnresolvedClass( result );
        }
        return result;
    }

    /**
     *  Given a name that cannot be resolved, build a hierarchy from it, starting with the root
     */
    private ClassHierarchy buildHierarchy ( Name pkgName, Name typeName, 
            Map map, IJavelinFile entry, CPL cpl, ClassHierarchy prev ) {
        // search the previous types
        ClassHierarchy parent = null;
        if ( prev != null ) {
            // Fast path when class files arrive grouped: after c$d, the file c$d$e finds its
            // parent c$d as the previous node; after c$d$e, the file c$d$f finds c$d as the
            // previous node's parent.
            if ( prev._name == typeName.getQualifier() ) {
                parent = prev;
            } else if ( prev._parent != null && prev._parent._name == typeName.getQualifier() ) {
                parent = prev._parent;
            }
        }
        if ( parent == null ) {
            // 'parent' is not found, so search the map
            ClassHierarchy ch = (ClassHierarchy) map.get( typeName );
            // The map holds only top-level names, so this returns early only for a top-level type
            // that was already recorded.
            if ( ch != null ) {
                return ch;
            }
            // The qualifier is the package itself, so this is a top-level type and becomes a new
            // root entry in the map.
            if ( pkgName == typeName.getQualifier() ) {
                // 'parent' is not found and this type is the root type,
                // find for the current type in the parent hierarchy.
                ch = (ClassHierarchy) map.get( typeName );
                if ( ch == null ) {
                    ch = new ClassHierarchy( typeName, entry );  
                    map.put( typeName, ch );
                }
                return ch;
            }
            IJavelinFile parentEntry;
            // For a loose class file the enclosing type's file is derived by cutting the name at
            // its last '$' and adding .class, e.g. r$a.class gives r.class in the same directory;
            // a jar entry is reused for the enclosing type.
            if ( !(entry instanceof Jar) ) {
                IFile file = entry.getIFile();
                String name = file.getName();
                int dollarIndex = name.lastIndexOf( '$' );
                assert dollarIndex>-1;
                String parentName = name.substring( 0, dollarIndex )+".class";
                IFile parentFile = FS.getIFile( file.getParentIFile(), parentName );
                parentEntry = createJavelinFile( cpl, parentFile );
            } else {
                parentEntry = entry;
            }
            // Builds the enclosing type's node first; prev is not passed on because it does not
            // describe the enclosing type.
            parent = buildHierarchy( pkgName, typeName.getQualifier(), 
                        map, parentEntry, cpl, null );
        }
        // addInnerClass returns an existing child with the same Name, so a type seen twice is not
        // duplicated.
        return parent.addInnerClass( typeName, entry );
    }

    /**
     * Mutable tree node: one class file, its parent node and a lazily created list of nested
     * nodes.
     */
    private static class ClassHierarchy {
        public final Name _name;
        public final IJavelinFile _entry;
        public ClassHierarchy _parent;
        /**
         * Null until the first nested class is added.
         */
        public List _innerClass;
        
        ClassHierarchy ( Name name, IJavelinFile entry ) {
            _name = name;
            _entry = entry;
        }
        
        /**
         * Nested classes are matched by Name identity; a match returns the existing node,
         * otherwise a new node with its parent link is appended.
         */
        public ClassHierarchy addInnerClass ( Name innerName, 
                IJavelinFile entry ) {
            if ( _innerClass == null ) {
                ClassHierarchy inner = new ClassHierarchy ( innerName, entry );
                // Initial capacity 4, since most classes have few nested types.
                _innerClass = new ArrayList( 4 );
                _innerClass.add( inner );
                inner._parent = this;
                return inner;
            }
            // find it
            for ( int i=0, size=_innerClass.size(); i<size; ++i ) {
                ClassHierarchy cur = (ClassHierarchy) _innerClass.get( i );
                if ( cur._name == innerName ) {
                    return cur;
                }
            }
            // not found, so add it
            ClassHierarchy inner = new ClassHierarchy ( innerName, entry );
            _innerClass.add( inner );
            inner._parent = this;
            return inner;
        }

        public boolean hasInnerClass () {
            return _innerClass != null && !_innerClass.isEmpty();
        }
        
        /**
         * Writes the tree to standard error, one name per line, indenting two more spaces per
         * nesting level.
         */
        private void print( String indent ) {
            System.err.print( indent );
            System.err.println( "name: " + _name );
            if ( hasInnerClass() ) {
                String nextIndent = indent + "  ";
                for ( int i=0, size=_innerClass.size(); i<size; ++i ) {
                    ClassHierarchy hierachy = (ClassHierarchy) _innerClass.get ( i );
                    hierachy.print( nextIndent );
                }
            }
        }
    } 
    
    //
    // @todo use one class from workshop.util instead!
    //
    private final static class NameCache {
        
        /**
         * Default fraction of filled slots before the table doubles.
         */
        private static final float DEFAULT_LOAD = 0.7f;
        
        private float loadFactor;
        private int numEntries = 0;
        private int maxEntries;
        private int hashmask;
        private Name[] values;
        
        /**
         * Open-addressing hash table of Names that probes downward from the hash slot and never
         * deletes entries.
         */
        public NameCache( int initialCapacity, float loadFactor ) {
            if ( initialCapacity < 0 )
                throw new IllegalArgumentException(
                    "Illegal initial capacity: " + initialCapacity );
            if ( loadFactor < 0.0 || loadFactor > 1.0 )
                throw new IllegalArgumentException( 
                    "Illegal load factor: " + loadFactor );
            
            // Example: 10000 at load 0.7 asks for 14285 slots; the loop rounds up to 16384, the
            // smallest power of two of at least 16 that is not below that.
            int desiredSize = (int) (initialCapacity / loadFactor);
            
            int size;
            for ( size = 16; size < desiredSize; size = size << 1 ) {
                // NOP
            }
            
            // The size is a power of two, so masking with size - 1 maps any hash to a valid slot,
            // negative hashes included.
            hashmask = size - 1;
            // Example: 16384 slots at 0.7 allow 11468 entries before rehash.
            maxEntries  = (int) (size * loadFactor);
            values = new Name[size];
            this.loadFactor = loadFactor;
        }
        
        public NameCache() {
            // A capacity of 0 still gives the minimum of 16 slots, holding 11 names before the
            // first rehash.
            this( 0, DEFAULT_LOAD );
        }
        
        public NameCache( int initialCapacity ) {
            this( initialCapacity, DEFAULT_LOAD );
        }
        
        public int getCacheSize() {
            return numEntries;
        }
        
        public Name convert ( String s, Name n ) {
            return convert( s, 0, s.length(), n );
        }
        
        public Name convert ( String s, int start, int end, Name n ) {
            // Growing before any insertion keeps free slots in the table, so the probe loop below
            // always stops.
            if ( numEntries >= maxEntries )
                rehash();
            
            // Combines the qualifier's hash with the hash of the component region.
            int offset = hash(s, start, end, n) & hashmask;
            
            Name v;
            // Probes downward, wrapping with the mask, until it finds an empty slot or an equal
            // Name.
            while ( (v = values[offset]) != null
                    && !namesAreEqual( v, s, start, end, n ) )
                offset = (offset - 1) & hashmask;
            
            if ( v != null )
                return values[offset];

            // new entry
            String newstr = s.substring( start, end ).intern();
            v = new Name( newstr, n );
            values[offset] = v;
            ++numEntries;
            return v;
        }
        
        private void rehash() {
            // Doubles the table and reinserts every Name using the same downward probing.
            int newlength = values.length << 1;
            Name[] newvalues = new Name[newlength];
            int newhashmask = newlength - 1;
            for ( int i = 0; i < values.length; i++ ) {
                Name v = values[i];
                if ( v != null ) {
                    // Entries are placed by Name.hashCode(), so lookups after a rehash find them
                    // only when Name.hashCode() agrees with the hash that convert computes from
                    // part and qualifier.
                    int newoffset = hash(v) & newhashmask;
                    
                    while ( newvalues[newoffset] != null )
                        newoffset = (newoffset - 1) & newhashmask;
                    
                    newvalues[newoffset] = v;
                }
            }
            
            values = newvalues;
            maxEntries = (int) (newlength * loadFactor);
            hashmask = newhashmask;
        }
        
        private static final boolean namesAreEqual( Name n1, String s2, 
                                                    int start, int end, 
                                                    Name q2 ) {
            // The regionMatches test comes first for best bang-for-the-buck.
            String s1 = n1.getPart();
            // A length mismatch rejects the candidate before any characters are compared.
            if ( s1.length() != end - start )
                return false;
            if ( ! s1.regionMatches( 0, s2, start, s1.length() ) )
                return false;
            return namesAreEqual( n1.getQualifier(), q2 );
        }
        
        /**
         * Two names are equal when their parts are equal all the way up the qualifier chain; two
         * null qualifiers count as equal, a null and a non-null one do not.
         */
        private static final boolean namesAreEqual( Name n1, Name n2 ) {
            if ( n1 == null && n2 == null )
                return true;
            if ( n1 == null || n2 == null )
                return false;
            
            if ( ! n1.getPart().equals( n2.getPart() ) )
                return false;
            
            return namesAreEqual( n1.getQualifier(), n2.getQualifier() );
        }
        
        private static final int hash ( String s, int startIndex, int endIndex, 
                                        Name n ) {
            // A null qualifier contributes 0, so a top-level name hashes to its part's hash alone.
            int h = 0;
            if ( n != null )
                h = n.hashCode();
            h = (h << 2) ^ hash( s, startIndex, endIndex );
            return h;
        }
        
        /**
         * The same polynomial as String.hashCode over the region; for example ab gives 31 * 97 +
         * 98 = 3105.
         */
        private static final int hash ( String s, int startIndex, int endIndex) {
            int h = 0;
            for ( int i = startIndex; i < endIndex; i++ )
                h = 31*h + s.charAt(i);
            return h;
        }
        
        private static final int hash ( Name n ) {
            return n.hashCode();
        }
    }
    
    /**
     *  a monitor to be notified when a file changes.
     */
    public interface IFastFileListener {
        /**
         * called whenever a file changes by a high 
         * frequency.
         * @iparam file the file that has changed
         * @iparam trackingObject any object for tracking notification
         */
        void fileChanged( IJavelinFile file, Object trackingObject );
    }

    /**
     * Only registers the lock against the current thread; it does not block. When the lock already
     * has holders, the cycle check runs first, and on a cycle the exception propagates before this
     * thread is recorded as a holder.
     */
    void lockForResolution( ResolveLock lock ) throws CyclicDependencyException {
        Thread currentThread = Thread.currentThread();
        synchronized( _locks2Threads ) {
            // Holder sets are created on first use so the registry has entries for both sides.
            Set<Thread> threads = _locks2Threads.get( lock );
            if ( threads == null ) {
                threads = new LinkedHashSet<Thread>();
                _locks2Threads.put( lock, threads );
            }
            Set<ResolveLock> lockSet = _threads2Locks.get( currentThread );
            if ( lockSet == null ) {
                lockSet = new LinkedHashSet<ResolveLock>();
                _threads2Locks.put( currentThread, lockSet );
            }
            // With no holders there can be no cycle, so the search is skipped.
            if( threads.size() > 0 ) {
                try {
                    detectDeadlock( new HashSet<ResolveLock>(), new HashSet<Thread>(), currentThread, lock );
                } catch( CyclicDependencyException e ) {
                    // Reports the lock's file before rethrowing.
                    System.out.println( "Deadlock detected on lock: " + lock._file );
                    throw e;
                }
            }
            threads.add( currentThread );
            lockSet.add( lock );
        }
    }
    
    
    /**
    *   presume that a hold is in place to raise a CDE
    */
    private void detectDeadlock( Set<ResolveLock> seenLocks, Set<Thread> seenThreads, Thread thread, ResolveLock lock ) throws CyclicDependencyException {
        // now we search for deadlock.
        // acquiring this lock would lead to a cycle if:
        // there is a thread which holds this lock that holds a
        //  lock which would lead to acquiring this lock if it were
        //  to acquire another lock
        // could also be another thread which created a cycle.
        // possible optimization here is to start searching through threads in reverse 
        //  order of when they added themselves to the set.            
        Set<Thread> threads = _locks2Threads.get( lock );
        // Example: T1 holds A and has registered B, and T2 holds B. When T2 asks for A, A's holder
        // T1 also holds B, whose holders include T2, so the exception is thrown. A thread that
        // asks again for a lock it already holds fails right away.
        for ( Thread t : threads ) {
            if ( t == thread ) {
                // we created a cycle
         
                System.out.println( "Deadlock detected on thread: " + thread );
                dumpLocks();
                throw new CyclicDependencyException();
            }
            // seenThreads and seenLocks stop the search from visiting a thread or lock twice, so
            // it ends even when the holder graph contains cycles.
            if ( !seenThreads.contains( t ) ) {
                // we haven't already seen this thread
                seenThreads.add( t );
                Set<ResolveLock> otherLocks = _threads2Locks.get( t );
                if ( otherLocks != null ) {
                    for ( ResolveLock otherLock : otherLocks ) {
                        // The requested lock itself is not searched again from a holder's lock
                        // set.
                        if ( otherLock != lock && !seenLocks.contains( otherLock ) ) {
                            // we haven't seen this lock yet, so check it
                            seenLocks.add( otherLock );
                            detectDeadlock( seenLocks, seenThreads, thread, otherLock );
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Prints both registry maps to standard output; called only from the cycle check, which runs
     * inside the _locks2Threads monitor, so the maps cannot change while printing.
     */
    private void dumpLocks() {
        System.out.println( "starting t2l dump:" );
        for ( Thread t : _threads2Locks.keySet() ) {
            System.out.print( t + " holds: " );
            Set<ResolveLock> locks = _threads2Locks.get( t );
            if ( locks != null ) {
                for ( ResolveLock l : locks ) {
                    System.out.print( l._file + ", " );
                }
            }
            System.out.println();
        }
        System.out.println( "Ending t2l dump" );
        System.out.println( "Starting l2t dump" );
        for ( ResolveLock l : _locks2Threads.keySet() ) {
            System.out.print( l._file + " is held by: " );
            Set<Thread> ts = _locks2Threads.get( l );
            if ( ts != null ) {
                for ( Thread t : ts ) {
                    System.out.print( t + ", " );
                }
            }
            System.out.println();
        }
        System.out.println( "Starting l2t dump" );
    }
    
    /**
     * Must pair with a successful lockForResolution on the same thread for the same lock, since
     * both lookups below expect an existing entry. Empty sets are removed so the maps hold only
     * active holdings.
     */
    void unlockForResolution( ResolveLock lock ) {
        Thread currentThread = Thread.currentThread();
        synchronized( _locks2Threads ) {
            Set<Thread> threadSet = _locks2Threads.get( lock );
            threadSet.remove( currentThread );
            if( threadSet.size() == 0 ) {
                _locks2Threads.remove( lock );
            }
            Set<ResolveLock> lockSet = _threads2Locks.get( currentThread );
            lockSet.remove( lock );
            if( lockSet.size() == 0 ) {
                _threads2Locks.remove( currentThread );
            }
        }
    }
}
