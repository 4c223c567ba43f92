package com.bea.languages.java;

/**
 * Callback registered through IJavelinBaseEnvironment.registerForCPLBuild.
 */
public interface ICPLBuilder
{
    /**
     * Receives the processor environment when the registered build step runs.
     */
    void process(IJavelinAnnotationProcessorEnvironment env);
}
