package com.bea.languages.xml.ast;

/**
 * Represents the root of the XML AST.
 */
public interface IXmlNode
{
    /**
     * Codes start at 1. None of these constants uses 0.
     */
    final static int NODE_ELEMENT                   = 1;
    final static int NODE_ATTRIBUTE                 = 2;
    final static int NODE_TEXT                      = 3;
    final static int NODE_PROCESSING_INSTRUCTION    = 4;
    final static int NODE_COMMENT                   = 5;
    final static int NODE_DOCUMENT                  = 6;
    final static int NODE_CDATA                     = 7;
    final static int NODE_DOC_TYPE_DECL             = 8;
    final static int NODE_ENTITY_REF                = 9;
    final static int NODE_NAMESPACE                 = 10;
    /**
     * Equals the highest code, since codes run 1 to 10. Adding a type means updating both.
     */
    final static int NO_OF_NODE_TYPES               = 10;

   /**
    * Returns the node type of this node; one of NODE_ELEMENT, NODE_ATTRIBUTE, etc.
    *
    * @return One of NODE_ELEMENT, NODE_ATTRIBUTE, etc.
    */
    int getNodeType();
}
