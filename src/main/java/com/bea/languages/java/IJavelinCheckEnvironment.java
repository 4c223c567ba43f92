package com.bea.languages.java;

import com.bea.wlw.filesystem.IFile;

// Lets a checker declare a dependency on a file
public interface IJavelinCheckEnvironment extends IJavelinBaseEnvironment
{
    /**
     * isRequired marks whether the dependency on fromLoc is required.
     */
    void addDependency(IFile fromLoc, boolean isRequired);
}
