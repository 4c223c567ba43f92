package com.bea.compiler;

import com.bea.wlw.filesystem.IFile;
import org.apache.xmlbeans.SchemaTypeLoader;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

/**
 * This is a named unit of an IApplication with its own source paths, source files, binary paths,
 * class loader, change listeners keyed by listener class, and features keyed by class.
 */
public interface ICPL
{
    // --------------------------- identification ----------------------

    String getName ();

    IApplication getApplication();

    // -------------------------- source related -----------------------


    Set<IFile> getSourcePaths ();

    /**
     * Source paths are set from an array but read back as a Set.
     */
    void setSourcePaths (IFile[] sourcePaths);

    ISourceFile addSourceFile (IFile fileName);

    /**
     * The class file set is raw, and its files are registered under the given root.
     */
    void addClassFiles (IFile root, Set classFiles);

    /**
     * Adds the given source files.
     *
     * @param files
     */
    void addSourceFiles ( Set files);

    // ---------------------------- queries ----------------------------

    Map<IJavelinFile, DiagnosticList> getFilesWithDiagnostics ();

    Set<ISourceFile> getSourceFiles ();

    ISourceFile getSourceFile (final IFile fileName);

    // ------------------------ class loader related --------------------

    /**
     * Returns the classloader for the CPL.
     */
    ClassLoader getClassLoader ();

    /**
     *
     * @param classLoader the classloade to set up
     */
    void setClassLoader (ClassLoader classLoader);

    /**
     * Return the {@link ITypeInfo} for a type name
     * @param name
     * @return {@link ITypeInfo}
     */
    ITypeInfo getType (Name name);

    /**
     *
     * @return the collection of binary paths that are available to the type system via this CPL.
     */
    List getBinaryPaths ();

    /**
     * Sets the binary paths feaature.
     * @param paths a {@link List} of {@link IFile}, in which the java package structure
     * starts immediately under each path in the list
     *
     */
    void initializeBinaryPaths (List paths);

    boolean isBinaryPathsSet ();

    // -------------------------- file listening ------------------------


    /**
     * This method adds listeners by listener type.
     *
     * @param listener
     * @param listenerType the type of the listenr
     *
     */
    void addChangeListener ( IFileListener listener, final Class listenerType);

    /**
     * Removes the change listener for the given change listener type, if it is registered.
     *
     * @param listenerType type of the listener
     *
     */
    void removeChangeListener (final Class listenerType);

    /**
     * Returns the file listener for the given type.
     *
     * @param fileListenerType class of the listener
     *
     * @return {@link IFileListener} for the given class
     *
     * @see #addChangeListener(IFileListener, Class)
     */
    IFileListener getFileListener (Class fileListenerType);


    // ----------------------------- features ---------------------------


    void setFeature (Class type, Object feature);

    /**
     * This is looked up with the same Class key that was passed to setFeature.
     */
    Object getFeature (Class type);


    ICheckResult getLastCheckResult (IFile sourceFile, String featureId);


    public SchemaTypeLoader getSchemaTypeLoader ();

}
