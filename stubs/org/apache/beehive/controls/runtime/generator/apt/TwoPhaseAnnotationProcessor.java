/*
 * Stand-in, written for this build from its one caller (javelin.java.JavaSourceFile.checkAnnotations),
 * for a class of the Apache Beehive controls runtime that no package registry serves. It holds only
 * what the compiler uses: an annotation processor whose work is split into a check phase and a
 * generate phase.
 */
package org.apache.beehive.controls.runtime.generator.apt;

import com.sun.mirror.apt.AnnotationProcessor;

/**
 * An annotation processor in two phases. The compiler calls check() and then, only when checking
 * reported no errors and classes are being generated, generate(). A tool that knows only the
 * one-phase AnnotationProcessor calls process(), which runs both.
 */
public abstract class TwoPhaseAnnotationProcessor implements AnnotationProcessor
{
    /**
     * Checks the annotated declarations and reports problems through the environment's Messager.
     */
    public abstract void check();

    /**
     * Generates the output (sources and files through the environment's Filer).
     */
    public abstract void generate();

    public void process()
    {
        check();
        generate();
    }
}
