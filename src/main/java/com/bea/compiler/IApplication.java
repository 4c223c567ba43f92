package com.bea.compiler;

import com.bea.wlw.filesystem.IFile;

import java.util.List;
import java.util.Set;

import javelin.java.typesystem.Name;

/**
 * This is the root of one application's compilation model. CPLs are created and looked up by name
 * through it. getLanguage resolves a file's language in the context of a given CPL, and
 * getAntiDependencies covers references that cross CPL boundaries, returning an empty set rather
 * than null.
 */
public interface IApplication
{

    /**
     * @return returns the javelin instance for this application
     */
    IJavelin getJavelin();

    /**
     * @return name of the application
     */
    String getName ();

    /**
     * Creates a new CPL for the application
     * @param name
     *
     * @return a new CPL
     */
    ICPL createCPL (final String name);

    /**
     * Returns the CPL with the given name
     *
     * @param name
     *
     * @return the CPL
     */
    ICPL getCPL (final String name);

    /**
     * @return Returns a List of {@link ICPL CPLs}.
     */
    List getCPLs();

    /**
     * Returns a Name for the id under the given parent.
     * @param id
     * @param parent
     *
     * @return the Name
     */
    Name toName (final String id, final Name parent);

    /**
     * Returns a Name for the given id.
     * @param id
     */
    Name toName (final String id);

    /**
     * Returns a Name for the given id parts.
     * @param id
     */
    Name toName (final String[] id);

    /**
     * Returns a language given it's file name.
     *
     * @param fileName
     *
     * @return the language for the file
     */
    ILanguage getLanguage (IFile fileName, ICPL cpl);

    /**
     * @return true if closed
     */
    boolean isClosed();

    /**
     * Computes the antidependencies for the file in the context of this application.
     * This means compute the antidependencies for cross-CPL references
     *
     * @param file
     *
     * @return set of the other dependency files, or empty set
     */
    Set getAntiDependencies (final IJavelinFile file);
}
