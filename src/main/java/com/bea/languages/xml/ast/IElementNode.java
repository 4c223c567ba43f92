/*
 * Adds a qualified name to a document node that holds children.
 */
package com.bea.languages.xml.ast;

import javax.xml.namespace.QName;

/**
 * Xml Element Node
 */
public interface IElementNode
  extends IDocumentNode
{
    QName getQName();
}
