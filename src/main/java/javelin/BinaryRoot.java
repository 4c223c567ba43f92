/*
 * Base binary root tied to a CPL and a file, whose language is always the Java language of the
 * application's Javelin. Each of the is-predicates here except isDeleted returns false, delete and
 * close do nothing, and isDeleted throws UnsupportedOperationException, so subclasses such as Jar
 * override what they support.
 */
package javelin;

import com.bea.compiler.IBinaryRoot;
import com.bea.compiler.ICPL;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ISourceFile;
import com.bea.wlw.filesystem.IFile;

import java.util.Set;

public class BinaryRoot implements IBinaryRoot
{
    protected final CPL _cpl;
    protected final IFile _ifile;

    public BinaryRoot ( CPL cpl, IFile ifile )
    {
        _cpl = cpl;
        _ifile = ifile;
    }
    
    public void delete ( final Set outdatedFiles ) 
    {}

    public ICPL getCPL ( )
    {
        return _cpl;
    }

    public ISourceFile getCreator ( )
    {
        // Archive files don't have creators in this implementation.
        return null;
    }

    public IFile getIFile ( )
    {
        return _ifile;
    }

    public ILanguage getLanguage ( )
    {
        return _cpl._app._javelin.getJavaLanguage( );
    }
    
    public String getName ( )
    {
        return _ifile.getName( );
    }

    public boolean isArchive ( )
    {
        return false;
    }

    public boolean isBinary ( )
    {
        return false;
    }

    public boolean isDeleted ( )
    {
    	throw new UnsupportedOperationException();
    }
    
    public boolean isGenerated ( )
    {
        return false;
    }

    public boolean isSource ( )
    {
        return false;
    }

    public void close ( )
    {}
    
}
