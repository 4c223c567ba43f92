/*
 * Services shared by processors and checkers: the mirror locator, the CPL, a file's last check
 * result, a source file's type declarations, and registration of ICPLBuilder callbacks.
 */
package com.bea.languages.java;

import com.bea.compiler.ICPL;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ISourceFile;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.List;

public interface IJavelinBaseEnvironment
{
    IMirrorLocator getLocator();

    ICPL getCPL();
    
    ICheckResult getLastCheckResult(IFile file, String asmLoc);

    List<TypeDeclaration> getTypesInFile(ISourceFile sourceFile);

    void registerForCPLBuild( ICPLBuilder aptProc ); 
}
