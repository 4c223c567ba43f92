/*
 * Base for a source-language file that belongs to a CPL and reaches the shared application through
 * it, sending registered types there and reading anti-dependencies from it. A private per-file
 * lock guards the deleted flag, and getLock checks under assertions that this lock is never taken
 * while the application lock or any CPL lock is held, unless the file lock is already held.
 * Subclasses supply the file's types, which outdateEclipsedDependencies passes one by one to the
 * application along with the set of outdated files.
 */
package javelin;

import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.wlw.filesystem.IFile;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javelin.java.DuplicateSourceTypesException;
import javelin.java.IJavaLocator;
import javelin.java.typesystem.ITypeInfo;

public abstract class BaseLanguageFile 
implements IJavelinFile
{
    private final Object    _lock = new Object();
    protected final ILanguage _language;

    /**
     * Indicates whether this file has been deleted.
     */
    private boolean         _deleted = false;
    
    /**
     * The CPL to which this file belongs
     */
    protected final CPL     _cpl;

    /**
     * Corresponding IFile
     */
    protected final IFile   _ifile;

    protected BaseLanguageFile ( CPL cpl, IFile ifile, ILanguage language )
    {
        _cpl = cpl;
        _ifile = ifile;
        _language = language;
    }
    
    /**
     * Registers a type with the application; anonymous, local and type
     * variable types are skipped.
     */
    public void registerType ( ITypeInfo type, IJavaLocator locator )
    throws DuplicateSourceTypesException
    {
        assert type != null;
        
        // Only named, non-local types go on; the skipped ones return without being made read-only.
        if ( type.isAnonymous( ) || type.isLocal( ) || type.isTypeVariable( ) )
            return;
        
        // The type is frozen before the application stores it.
        type.setReadOnly( );
        _cpl._app.addType( type );
    }

    public ILanguage getLanguage ( )
    {
        return _language;
    }
    
    public Set getAntideps ( )
    {
        return _cpl._app.getAntiDependencies( this );
    }
    
    protected Object getLock ( )
    {
        // assertLockingCorrect returns true whenever it completes, so any failure comes from its
        // inner assertions; with assertions disabled the check does not run at all.
        assert assertLockingCorrect( );
        return _lock;
    }
    
    /**
     * Checks that the file lock is not taken while holding the application
     * lock or any CPL lock.
     */
    private boolean assertLockingCorrect ( )
    {
        // Re-entering the file lock is always fine
        if (Thread.holdsLock( _lock ))
            return true;
        
        Application app = _cpl.getApplication( );
        
        assert ! Thread.holdsLock( app._lock ) : 
            "Attempt to get lock on source file while holding app lock";
        
        // Every CPL of the application is checked in turn, so the cost grows with the number of
        // CPLs.
        List cpls = app.getCPLs( );
        for ( Iterator iter = cpls.iterator( );iter.hasNext( ); )
        {
            CPL cpl = ( CPL )iter.next( );
            assert ! Thread.holdsLock( cpl._lock ) : 
                "Attempt to get lock on source file while holding cpl lock: " +
                cpl;
        }
        return true;
    }
    
    public CPL
    getCPL ( )
    {
        return _cpl;
    }

    public String getName ( )
    {
        return _ifile.getName( );
    }
    
    public void delete ( final Set outdatedSourceFiles )
    {
        synchronized ( getLock( ) )
        {
            // Written under the file lock so that isDeleted, which reads under the same lock, sees
            // the change from other threads.
            _deleted = true;
        }
    }
    
    public abstract void resetTypes ( );
    
    public void outdateEclipsedDependencies(final Set outdatedFiles)
    {
        List types = getTypes( );
        
        for (Iterator iter = types.iterator();
	         iter.hasNext();) 
        {
            ITypeInfo type = (ITypeInfo)iter.next();
            _cpl._app.addAntiDepsForEclipsedType(type, 
                 outdatedFiles);
        }
    }
    
    public abstract List<ITypeInfo> getTypes ( );
    
    public IFile getIFile ( )
    {
        return _ifile;
    }
    
    public boolean isGenerated ( )
    {
        return false;
    }
    
    public SourceFile getCreator ( )
    {
        return null;
    }

    public boolean isDeleted ( )
    {
        synchronized ( getLock( ) )
        {
            return _deleted;
        }
    }
    
    public String toString ( )
    {
        return getClass( ) + ": " + _ifile;
    }    
}
