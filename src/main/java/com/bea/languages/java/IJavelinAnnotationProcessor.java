package com.bea.languages.java;

import com.bea.compiler.ICheckResult;

import java.io.IOException;

public interface IJavelinAnnotationProcessor
{
    /**
     * Results are returned as an ICheckResult rather than printed.
     */
    ICheckResult check();

    void generate();

    // Cleans the output created by generate()
    void clean() throws IOException;

    // Deletes this processor's generated source
    void deleteSource();

    /**
     * The meaning of the arguments and result depends on each implementation.
     */
    Object getExtraInfo(Object... args);
}
