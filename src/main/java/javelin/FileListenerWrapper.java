/*
 * Wraps either an external file listener or a source file with a listener type, always alongside
 * the owning CPL. Equality compares the listener, CPL and source file by identity and ignores the
 * type, so two wrappers for one source file that differ only in type are equal.
 */
package javelin;

import com.bea.compiler.IFileListener;
import com.bea.compiler.ISourceFile;

/**
 * A FileListenerWrapper is either a wrapper around an IFileListener, or 
 * a wrapper around a SourceFile and a ListenerType.
 */
public class FileListenerWrapper
{
    private final ISourceFile _sourceFile;
    private final IFileListener _fileListener;
    private final CPL _cpl;
    private final ListenerType _type;
    
    public enum ListenerType
    {
        EXISTENCE,
        CHECK,
        CONTENT;
    }
    
    public FileListenerWrapper(IFileListener listener, CPL cpl)
    {
        _sourceFile = null;
        _fileListener = listener;
        _cpl = cpl;
        // Listener wrappers are always of CONTENT type.
        _type = ListenerType.CONTENT;
    }
    
    public FileListenerWrapper(ISourceFile sourceFile, ListenerType type)
    {
        _sourceFile = sourceFile;
        // The CPL comes from the source file and must be a CPL, or the cast throws.
        _cpl = (CPL)sourceFile.getCPL();
        _fileListener = null;
        _type = type;
    }
    
    public boolean isSourceFile()
    {
        return (_sourceFile != null);
    }
    
    public ListenerType getType()
    {
        return _type;
    }
    
    public ISourceFile
    getSourceFile ( )
    {
        return _sourceFile;
    }
    
    public CPL getCPL()
    {
        return _cpl;
    }
    
    public IFileListener getFileListener()
    {
        return _fileListener;
    }
    
    public int hashCode()
    {
        // Uses whichever of listener or source file is set, XORed with the CPL hash; the type is
        // left out, as in equals.
        int firstHash = (_fileListener != null) ? _fileListener.hashCode() : 
            _sourceFile.hashCode();
        return _cpl.hashCode() ^ firstHash;
    }
    
    public boolean equals(Object obj) 
    {
	    if (!(obj instanceof FileListenerWrapper))
	        return false;
	    
        FileListenerWrapper other = (FileListenerWrapper)obj;
        
        return (other._fileListener == _fileListener && other._cpl == _cpl && 
        		other._sourceFile == _sourceFile);
	}
}
