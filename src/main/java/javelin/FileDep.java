/*
 * Pairs a file with the kind of listener dependency on it; both fields are set once.
 */
package javelin;

import com.bea.wlw.filesystem.IFile;

public class FileDep
{
    public final IFile _file;
    public final FileListenerWrapper.ListenerType _type;
    
    public FileDep(IFile file, FileListenerWrapper.ListenerType type)
    {
        _file = file;
        _type = type;
    }
}
