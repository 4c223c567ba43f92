/*
 * Mirror APT factory that also creates Javelin processors for a set of annotation type
 * declarations and reports its file extensions.
 */
package com.bea.languages.java;

import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

import java.util.Set;

public interface IJavelinAnnotationProcessorFactory extends AnnotationProcessorFactory
{
    IJavelinAnnotationProcessor getJavelinAptProcessorFor(Set<AnnotationTypeDeclaration> atds,
            IJavelinAnnotationProcessorEnvironment env);

    String[] getFileExtensions();
}
