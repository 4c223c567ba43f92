/*
 * Mirror APT environment that also exposes the Javelin base environment and a position-aware
 * messager.
 */
package com.bea.languages.java;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;

public interface IJavelinAnnotationProcessorEnvironment extends AnnotationProcessorEnvironment
{
    IJavelinBaseEnvironment getJavelinEnvironment();

    IJavelinMessager getMessager();
}
