package com.bea.languages.xml.ast;

/**
 * An object that represents an entity reference in an XML document.
 */
public interface IEntityRefNode extends IXmlNode
{
    /**
     * A name but no QName, so doesNameMatch rejects it for non-null names.
     */
    String getName();
}
