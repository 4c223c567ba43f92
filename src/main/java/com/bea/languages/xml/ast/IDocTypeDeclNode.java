package com.bea.languages.xml.ast;

/**
 * Represents a DOCTYPE declaration.
 */
public interface IDocTypeDeclNode extends IXmlNode
{
      /**
       * Lacking a QName, it never matches a non-null name in doesNameMatch.
       */
      String getText();
}
