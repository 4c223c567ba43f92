package com.bea.languages.xml.ast;

/**
 * Represents a processing instruction in an XML document.
 */
public interface IProcessingInstructionNode extends IXmlNode
{
    /**
     * Has no QName, so XmlNodeHelper name filters other than null reject it.
     */
    String getText();
}
