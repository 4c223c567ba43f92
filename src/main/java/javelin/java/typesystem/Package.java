package javelin.java.typesystem;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelinFile;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javelin.Application;
import javelin.SourceFile;
import javelin.java.DuplicateSourceTypesException;
import javelin.java.JavaSourceFile;

import workshop.util.ArrayMap;

/**
 * Node in the package tree. Subpackages and types are keyed by local (unqualified) name, and every
 * change to the maps happens under the application lock. A package removes itself from its parent
 * once it has no subpackages, types or antidependencies.
 */
public class Package implements IPackage
{
    protected final Application     _app; // Owner
    final Package                   _parent; // parent package

    /** package name; null for the root package */
    final Name                      _name;

    /** <code>Map&lt;String, Package&gt;</code> Set of direct subpackages, keyed by local name */
    Map<String,Package>             _packageMap    = new ArrayMap<String,Package>(); // here by name
    /** <code>Map&lt;String, ITypeSet&gt;</code>  Set of types in this package, keyed by local name */
    Map<String,ITypeSet>            _typeSetMap    = new ArrayMap<String,ITypeSet>(); // here by name
    
    /** Used to indicate that a package exists in code (rather than merely existing in the
         typesystem as a parent of some subpackage). */
    private volatile boolean _exists;

    /** Set of antidependencies for the whole package: indexed by java source file */
    Set<JavaSourceFile>      _packageAntideps = null;
    
    /**
     * @param name String
     * @param parent Package
     * @param app Application
     */
    public Package(final String name, final Package parent, final Application app)
    {
        // A null name marks the root package, so the empty string is refused to keep that marker
        // unambiguous.
        assert !"".equals(name) : "Cannot use the empty string as a name. Use NULL instead";
        // Children of the root get an unqualified name, so the root's null name never becomes a
        // prefix of a qualified name.
        _app = app;

        // If the parent is not the app's root...
        if ((parent != null) && parent != app.getRootPackage())
        {
            // Create a qualified package name
            _name = app.toName(name, parent.getName());
        }
        else
        {
            // Simple Name
            _name = app.toName(name, (Name)null);

        }
        _parent = parent;
    } // ctor

    /**
     * Takes a ready-made name and never consults the parent, so the caller must pass a name
     * consistent with it.
     */
    public Package(final Name name, final Package parent, final Application app)
    {
        // If the name is null, this package represents the global namespace.
        assert name == null || !name.getPart().equals("") : "Name part cannot be the empty string";
        _name = name;
        _app = app;
        _parent = parent;
    } // ctor

    public ITypeSet addType(final ITypeInfo newClass) throws DuplicateSourceTypesException
    {
        return this.addType(newClass, false);
    } // addType()

    public ITypeSet replaceType(final ITypeInfo newClass) throws DuplicateSourceTypesException
    {
        return this.addType(newClass, true);
    } // replaceType()

    /**
     * Each map entry is either a single type (which is its own ITypeSet) or a TypeSet holding
     * several types with the same short name. Returns whatever entry is stored under that name
     * afterwards.
     */
    public ITypeSet addType(final ITypeInfo newClass, final boolean forceReplace) throws DuplicateSourceTypesException
    {
        synchronized(_app.getLock())
        {
            if(newClass instanceof DeclaredEntity)
            {
                // Only read-only entities may be stored, since the map hands them out to other
                // threads.
                assert ((DeclaredEntity)newClass).isReadOnly();
            }

            // Unlike a package, this is shortName
            String shortName = newClass.getLocalName();

            // Is there an entry in the typeset map?

            ITypeSet typeSet = _typeSetMap.get(shortName);

            // no, make a new entry
            if (typeSet == null)
            {
                // A type that is itself an ITypeSet is stored directly. Anything else is wrapped
                // in a one-element TypeSet.
                if (newClass instanceof ITypeSet)
                {
                    typeSet = (ITypeSet)newClass;
                    _typeSetMap.put(shortName, typeSet);
                    return typeSet;
                }
                else
                {
                    TypeSet set = new TypeSet(newClass);
                    _typeSetMap.put(shortName, set);
                    return set;
                }
            }

            // Something in the map already; a type set simply takes the new class
            else if (typeSet instanceof TypeSet)
            {
                TypeSet set = (TypeSet)typeSet;
                // Once the entry is a TypeSet, forceReplace and the disk-file check are not
                // applied here; TypeSet.add decides what happens.
                set.add(newClass);
                return set;
            }
            else
            {

            // It's a single class entry

            // we're here because there exists a class with the same name as the new class
            // in the type map. There are two possibilities:

            // either we're replacing the same class again or we aren't

                IJavelinFile newDirEntry = newClass.getDiskFile();
                ICPL cpl = newClass.getCPL();
                // Looks for an existing type with the new class's CPL. A null result falls through
                // to the multi-type branch below.
                ITypeInfo oldType = typeSet.getType(cpl);

                // Do the old and the new have a match?
                if (oldType != null && oldType.getDiskFile().equals(newDirEntry))
                {
                    // same class: replace it, unless we were asked not to and the
                    // old class is further resolved than the new one
                    if ((forceReplace) || oldType.getResolutionState() <=  newClass.getResolutionState())
                    {
                        // Ties go to the new class, because the check is <=. For example, states 2
                        // and 2 replace, while old 3 and new 2 keep the old one.
                        typeSet = (ITypeSet)newClass;
                        _typeSetMap.put(shortName, typeSet);
                        return typeSet;
                    }
                    else
                    {
                        // Existing class is better than the new one so do nothing
                        return typeSet;
                    }
                }
                else
                {
                    // Key matches but cls'es don't - i.e. same name, we make a
                    // TypeSet for the different classes
                    assert typeSet instanceof ITypeInfo : "Wrong class: " + typeSet.getClass();
                    // Same short name from a different disk file. The existing single entry is
                    // wrapped together with the new class, so both stay reachable.
                    TypeSet typeTable = new TypeSet((ITypeInfo)typeSet);
                    _typeSetMap.put(shortName, typeTable);
                    typeTable.add(newClass);
                    return typeTable;
                }
            } // endif
        } // synchronized
    } // addType

    public IPackage addPackage(final String pkgName)
    {
        assert !"".equals(pkgName) : "Attempt to use \"\" as a package name";
        synchronized(_app.getLock())
        {
            // Idempotent: asking twice for the same name returns the same Package.
            Package pkg = (Package)getSubPackage(pkgName);
            if(pkg != null){
                return pkg;
            }
            pkg = new Package(pkgName, this, _app);
            _packageMap.put(pkgName, pkg);
            return pkg;
        }
    } // addPackage()

    public ITypeSet[] getTypeSets()
    {
        synchronized(_app.getLock())
        {
            // A snapshot built under the lock, so callers can iterate it without holding the lock.
            ITypeSet result[] = new ITypeSet[_typeSetMap.size()];
    		int i = 0;
    		for(Iterator iter = _typeSetMap.values().iterator(); iter.hasNext(); )
            {
    			ITypeSet typeSet = (ITypeSet)iter.next();
                assert typeSet != null: "Found a null entry in the typesetmap for package " + this.toString();
    			result[i++] = typeSet;
    		}
            return result;
        }
    } // getTypeSets()

    public String getLocalName()
    {
        if(_name == null) {
            // The root reports "" as its local name, even though its name is null.
            return "";
        }
        return _name.getPart(); 
    } // getLocalName()
    
    
    public Name getName()
    {
        return _name;
    }
    
    public IPackage getParentPackage()
    {
        synchronized(_app.getLock())
        {
            return _parent;
        }
    } // getParentPackage

    public IPackage[] getSubPackages()
    {
        synchronized(_app.getLock())
        {
            IPackage result[] = new IPackage[_packageMap.size()];
    		int i = 0;
    		for(Iterator iter = _packageMap.values().iterator(); iter.hasNext(); )
            {
    			result[i++] = (IPackage) iter.next();
    		}
            return result;
        }
    } // getSubPackages()

    public IPackage getSubPackage(final String name)
    {
        synchronized(_app.getLock())
        {
            return _packageMap.get(name);
        }
    }

    public ITypeSet getTypeSet(final String name)
    {
        synchronized(_app.getLock())
        {
            return _typeSetMap.get(name);
        }
    }

    public boolean hasAntidep(JavaSourceFile sf)
    {
        synchronized(_app.getLock())
        {
            if((_packageAntideps != null) && _packageAntideps.contains(sf))
            {
                return true;
            }
            return false;
        }
    } //hasAntidep()
    
    public Set<JavaSourceFile> getAntideps()
    {
        synchronized(_app.getLock())
        {
            Set<JavaSourceFile> refs = null;
            if(_packageAntideps!=null)
            {
                // Returns a copy, so callers can modify the result without touching the package's
                // own set.
                refs = new HashSet<JavaSourceFile>(_packageAntideps);
            }
            if(refs==null){
                // This is an immutable empty set. The filtering overload still works on it because
                // its iterator never yields an element to remove.
                refs= Collections.emptySet();
            }
            return refs;
        }
    } // getAntideps()

    /** Get a set of antidep source files that could potentially reference the given types.
     */
    public Set<JavaSourceFile> getAntideps(Collection<? extends ITypeInfo> types)
    {
        // Add all antideps to a set that we will later trim.
        Set<JavaSourceFile> files = this.getAntideps();

        // Remove files we know can't reference the given types.
        Iterator<JavaSourceFile> iter = files.iterator();
        // The set came from getAntideps(), which is a private copy, so removing from it here
        // leaves _packageAntideps untouched.
        nextFile:
        while(iter.hasNext())
        {
            JavaSourceFile file = iter.next();

            // Do not process source files with errors.
            if(file.hasErrors())
            {
                // Files with errors skip the check and so always stay in the result.
                continue;
            }
            
            // Remove files that don't import any of the types.
            Package[] packages = file.getPackageDeps();
            
            for(Package pkg : packages)
            {
                for(ITypeInfo type : types)
                {
                    ITypeSet typeSet = pkg.getTypeSet(type.getLocalName());
                    if(typeSet != null)
                    {
                        // A file is kept as soon as any of its package dependencies has a type set
                        // under any of the given local names. Matching is by name only, so the
                        // result may contain files that do not actually use the types.
                        continue nextFile;
                    }
                }
            }
            
            // Reached only when no name matched. An empty types collection therefore removes every
            // error-free file.
            iter.remove();
        }
        
        return files;
    }
    
    public void addAntidep(JavaSourceFile sf)
    {
        synchronized(_app.getLock())
        {
            if(_packageAntideps==null)
            {
                // Created lazily; null means the package has no antidependencies.
                _packageAntideps = new HashSet<JavaSourceFile>();
            }
            _packageAntideps.add(sf);
        }
    } // addAntidep()

    /** Remove a source file from the package's antidependencies, then drop the package if it became empty.
     * @param sf SourceFile
     */
    public void removeAntiDep(SourceFile sf)
    {
        synchronized(_app.getLock())
        {
            if(_packageAntideps!=null)
            {
                _packageAntideps.remove(sf);
                // Back to null when empty, so isEmpty and hasAntidep see the same state as a
                // package that never had any.
                if(_packageAntideps.size()==0) _packageAntideps = null;
            }
            // May detach this package from its parent. Through removePackage the check repeats on
            // each empty ancestor, up to the root, whose parent is null.
            handleEmptiness();
        }
    } //removeAntiDep()

    /** removeType()
        Remove a class from this package. If the entry for the class name is the class itself
        (or a class from the same disk file), the whole entry is removed; otherwise the class is
        removed from the type set stored under that name.
     * @param type ITypeInfo
     */
    public boolean removeType(ITypeInfo type)
    {
        String shortName = type.getLocalName();

        synchronized(_app.getLock())
        {
            boolean result = false;
            ITypeSet typeSet = _typeSetMap.get(shortName);

            // Does the entry for this class name match the class?
            if(this.typesMatch(type, typeSet))
            {
                // right: remove the whole entry.
                result = _typeSetMap.remove(shortName) != null;
            }
            else if(typeSet instanceof TypeSet)
            {
                // there may be something in it that is the same as this class
                TypeSet set = (TypeSet)typeSet;
                // Removing from a TypeSet leaves the entry in the map even if the set is now
                // empty, so the package still counts as non-empty.
                result = set.remove(type);
            }
            handleEmptiness();
            return result;
        }
    } //removeType

    private boolean typesMatch(ITypeInfo type, ITypeSet typeSet)
    {
        if(typeSet == type){
            return true;
        }
        if(typeSet instanceof ITypeInfo)
        {
            ITypeInfo otherType = (ITypeInfo)typeSet;
            if(type.getDiskFile() == otherType.getDiskFile()){
                return true;
            }
        }
        return false;
    } // typesMatch

    public boolean removePackage(IPackage pkg)
    {
        synchronized(_app.getLock())
        {
            // Removes whatever is stored under pkg's local name, without checking that it is pkg
            // itself.
            boolean result = (_packageMap.remove(pkg.getLocalName())!=null);
            handleEmptiness();
            return result;
        }
    }

    /** It's nice to prevent packages that no longer exist from hanging around. */
    private boolean isEmpty()
    {
        // White lies.  The typesets containing inner classes may become empty, but
        // removing the whole typeset from the typeset map will also remove
        // the inner classes
        assert Thread.holdsLock(_app._lock): "isEmpty() called without the app lock";
        // The _exists flag plays no part here. A package marked as existing is still dropped once
        // it has no contents.
        if(_packageMap.size()>0 ) return false;
        if(_packageAntideps!=null && _packageAntideps.size()>0) return false;
        if(_typeSetMap.size()>0) return false;
        return true;
    } // isEmpty

    private void handleEmptiness()
    {
        assert Thread.holdsLock(_app._lock): "handleEmptiness() called without the app lock";
        if(this.isEmpty())
        {
            if(_parent != null)
            {
                // The root has no parent, so it is never removed.
                _parent.removePackage(this);
            }
        }
    }
    
    /**
     * Get true if code exists for this package or one of its sub packages.
     */
    public boolean exists()
    {
        synchronized(_app.getLock())
        {
            // A package with its own types exists even if setExists was never called. Otherwise
            // existence is decided depth-first over subpackages, stopping at the first one found.
            if(_exists==false && _typeSetMap.isEmpty())
            {
                // This package does not exist in the code tree itself, so an
                // examination of the sub packages should determine whether the
                // package is relevant at all.
                boolean subpkgExists = false;
                Iterator subpkgs = _packageMap.values().iterator();
                while(subpkgs.hasNext())
                {
                    Package subPkg = (Package)subpkgs.next();
                    if(subPkg.exists())
                    {
                        subpkgExists = true;
                        break;
                    }
                }
                return subpkgExists;
            }
            return true;
        }
    }
    public void setExists()
    {
        // One-way flag; nothing shown ever clears it.
        _exists = true;
    }
    
    public String toString()
    {
        if(_name!=null)
        {
            return _name.toString();
        }
        else
        {
            return "ROOT PACKAGE";
        }
    } // toString()

    public void print()
    {
        print("");
    } // print()

    public void print(String indent)
    {
        // Debug dump to stderr: the package first, then its subpackages recursively, then its
        // types.
        System.err.println(indent + "package: " + _name);
        String nextIndent = indent + "  ";
        IPackage subPkgs[] = getSubPackages();
        if (subPkgs != null)
        {
            for (int i = 0; i < subPkgs.length; i++)
            {
                ((Package)subPkgs[i]).print(nextIndent);
            }
        }

        ITypeSet typeSets[] = getTypeSets();
        if (typeSets != null)
        {
            for (int i = 0; i < typeSets.length; i++)
            {
                ITypeSet typeSet = typeSets[i];
                // Checked before the ITypeInfo branch so that this entry prints itself.
                if (typeSet instanceof UnresolvedNestedClass)
                {
                    ((UnresolvedNestedClass)typeSet).print(nextIndent);
                }
                else if(typeSet instanceof ITypeInfo)
                {
                    System.err.println(nextIndent + "type: " + ((ITypeInfo)typeSet).getName());
                }
                else
                {
                    // Any entry that is not a single type is assumed to be a TypeSet.
                    TypeSet set = (TypeSet)typeSet;
                    ITypeInfo types[] = set.getTypes();
                    for(int typeIndex = 0; typeIndex < types.length; typeIndex++)
                    {
                        System.err.println(nextIndent + "type: " + types[typeIndex].getName());
                    }
                }
            }
        }
    } // print()
} // Package
