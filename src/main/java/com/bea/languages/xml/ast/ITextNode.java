package com.bea.languages.xml.ast;

/**
 * Xml Text Node
 */
public interface ITextNode
  extends IXmlNode
{
    /**
     * Lets callers tell whitespace-only text apart from text with content.
     */
    boolean isWhiteSpace();

    /**
     * Text of this text node.
     */
    String getText();
}
