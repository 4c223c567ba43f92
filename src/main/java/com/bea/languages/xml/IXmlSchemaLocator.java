package com.bea.languages.xml;

import com.bea.compiler.IAstNode;
import org.apache.xmlbeans.SchemaType;

import java.util.Collection;

/**
 * Interface to Xml Schema Locator
 *
 * Thread Safety:
 * This interface should be threadsafe.
 *
 */
public interface IXmlSchemaLocator extends IXmlLocator
{
    Collection getNamedTypes();

    SchemaType getSchema();
    
    /**
     * Reverse of getSchemaType: finds the AST node for a schema type.
     */
    IAstNode getAstNode(SchemaType type);
}
