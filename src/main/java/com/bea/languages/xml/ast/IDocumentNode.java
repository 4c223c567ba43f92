package com.bea.languages.xml.ast;

/**
 * Base for nodes with children. IElementNode extends it, so elements expose children too.
 */
public interface IDocumentNode
  extends IXmlNode
{
   /**
    * Method that returns the number of children owned
    * by the current node.
    * attribute, namespace or parent nodes are not included.
    * @return the number of children.
    */
    int howManyChildren();

    /**
    * Method that returns the index-th ASTObject that is
    * a child of the current node. Counting starts from 0,
    * attribute, namespace or parent nodes are not included.
    * @param index the index of the child to be returned
    * @return child th ASTObject 
    */
    IXmlNode getXmlChild(int index);
}
