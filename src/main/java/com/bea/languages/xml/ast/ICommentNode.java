package com.bea.languages.xml.ast;

/**
 * An object that represents a comment in an XML document.
 */
public interface ICommentNode extends IXmlNode
{
      /**
       * No QName here, so doesNameMatch fails it for any non-null name.
       */
      String getText();
}
