/*
 * Unchecked exception carrying an array of source files, stored by the constructor and returned by
 * getOtherSourceFiles.
 */
package javelin.java;

import com.bea.compiler.ISourceFile;

public class DuplicateSourceTypesException extends RuntimeException
{
    private final ISourceFile[] _sourceFiles;
    
    public DuplicateSourceTypesException(ISourceFile[] otherSourceFiles)
    {
        // Keeps the caller's array itself, not a copy, so later changes to it show through the
        // getter.
        _sourceFiles = otherSourceFiles;
    }
    
    public ISourceFile[] getOtherSourceFiles()
    {
        return _sourceFiles;
    }
}
