/*
 * Exposes an XML attribute's qualified name and its string value.
 */
package com.bea.languages.xml.ast;

import javax.xml.namespace.QName;

/**
 * Xml Attribute Node
 */
public interface IAttributeNode
  extends IXmlNode
{
    QName getQName();

    String getValue();
}
