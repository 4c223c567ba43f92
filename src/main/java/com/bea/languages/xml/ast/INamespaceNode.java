/*
 * Treats a namespace declaration as an attribute whose value is also available as a URI.
 */
package com.bea.languages.xml.ast;

import java.net.URI;

/**
 * Xml Namespace Node
 */
public interface INamespaceNode
  extends IAttributeNode
{
    URI getValueURI();
}
