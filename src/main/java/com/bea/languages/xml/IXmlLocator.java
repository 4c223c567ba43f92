package com.bea.languages.xml;

import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;

/**
 * Interface to Xml Locator improved vith methods to get XML structures.
 *
 * Thread Safety:
 * This interface is threadsafe.
 */
public interface IXmlLocator
  extends ILocator
{
    /**
     * Kind codes for XML names, element or attribute, starting at 1.
     */
    interface IXmlNameInfo
      extends ILocator.INameInfo
    {
        static final int TYPE_ELEMENT    = 1;
        static final int TYPE_ATTRIBUTE  = 2;
    }

    /**
     * Gets qualified XML structure for the file
     *
     * @return The assocated xml structure XmlObject
     */
    XmlObject getXmlStructure();

    /**
     * Schema type this file is validated against, alongside the per-node lookup below.
     */
    SchemaType getValidatingSchema();

   /**
    * Gets the assocated schema type for the given node, or null if one doesn't exist.
    * 
    * @param node The AST node to get the schema type for.
    * @return null if no schema type exists for the node, and a non-null schema type if a schema type does exist for
    *         the node.
    */
    SchemaType getSchemaType(IAstNode node);
}
