package com.bea.languages.xml;

import com.bea.compiler.ICPL;
import com.bea.compiler.ICheckResult;
import com.bea.languages.xml.ast.IXmlNode;
import com.bea.wlw.filesystem.IFile;
import org.apache.xmlbeans.SchemaType;
import com.sun.mirror.declaration.TypeDeclaration;

import javax.xml.namespace.QName;

/**
 * Processor interface for processing an xml file.
 *
 * Thread Safety: This clients using this class
 * must do all locking.
 */
public interface IXmlProcessor
{
    /**
     * Interface that provides Xml Processor
     * with the ability to get necessary data
     * from environment.
     */
    public interface IXmlEnvironment
    {
        /**
         * Environment callbacks let the processor reach schemas, types, files and diagnostics
         * without owning them.
         */
        ICPL getCPL();

        SchemaType getSchemaType(QName qname);

        TypeDeclaration getTypeDeclaration(String className);

        void createSchemaFile(String path, String value);

        /**
         * Creates the Java source file javaFile with the given text.
         */
        void createJavaSourceFile(String content, IFile javaFile);

        /**
         * Records that a file depends on the one being processed. The flag marks the dependency as
         * required or not.
         */
        void addDependency(IFile dependent, boolean required);

        ICheckResult getLastCheckResult(IFile sourceFile, String category);

        IXmlLocator getLocator();

        /**
         * Severity here is a plain int, unlike the Diagnostic.Severity enum taken by
         * SimpleTokenStreamBuilder.
         */
        void addDiagnostic(IXmlNode node, String messageID, int severity);
    }

    /**
     * Runs against the given environment. Callers must hold any needed locks, per the interface
     * note.
     */
    ICheckResult check(IXmlEnvironment env);

    /**
     * Open-ended query whose request and args are interpreted by each processor.
     */
    Object getExtraInfo(IXmlEnvironment env, Object request, Object[] args);

    void deleteSource();
}
