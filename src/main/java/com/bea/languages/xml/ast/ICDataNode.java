package com.bea.languages.xml.ast;

/**
 * An AST node that represents a CDATA section.
 */
public interface ICDataNode extends IXmlNode
{
      /**
       * Has no QName, so a non-null name filter in XmlNodeHelper rejects it.
       */
      String getText();
}
