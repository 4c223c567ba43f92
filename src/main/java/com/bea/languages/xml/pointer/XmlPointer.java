package com.bea.languages.xml.pointer;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A cursor over an XML AST, in the manner of an XmlCursor: it stands on one token at a time
 * (the start or end of the document or of an element, an attribute, a namespace declaration,
 * text, a comment or a processing instruction) and moves token by token or element by element.
 * Implementations may be read-only; their mutators then throw UnsupportedOperationException.
 */
public interface XmlPointer
{
    /**
     * The kind of token a pointer stands on. The constants are compared with ==.
     */
    enum TokenType
    {
        NONE, STARTDOC, ENDDOC, START, END, TEXT, ATTR, NAMESPACE, COMMENT, PROCINST
    }

    /**
     * Taken from a pointer with getDocChangeStamp; tells whether the document has changed since.
     */
    interface ChangeStamp
    {
        boolean hasChanged();
    }

    void dispose();
    boolean toCursor(XmlPointer moveTo);

    QName getName();
    void setName(QName name);
    String namespaceForPrefix(String prefix);
    String prefixForNamespace(String namespaceURI);
    void getAllNamespaces(Map addToThis);

    TokenType currentTokenType();
    boolean isStartdoc();
    boolean isEnddoc();
    boolean isStart();
    boolean isEnd();
    boolean isText();
    boolean isAttr();
    boolean isNamespace();
    boolean isComment();
    boolean isProcinst();
    boolean isContainer();
    boolean isFinish();
    boolean isAnyAttr();
    boolean hasNextToken();
    boolean hasPrevToken();
    TokenType prevTokenType();

    TokenType toNextToken();
    TokenType toPrevToken();
    TokenType toFirstContentToken();
    TokenType toEndToken();

    boolean toNextSibling();
    boolean toPrevSibling();
    boolean toParent();
    boolean toFirstChild();
    boolean toLastChild();
    boolean toChild(String name);
    boolean toChild(String namespace, String name);
    boolean toChild(QName name);
    boolean toChild(int index);
    boolean toChild(QName name, int index);
    boolean toNextSibling(String name);
    boolean toNextSibling(String namespace, String name);
    boolean toNextSibling(QName name);

    boolean toFirstAttribute();
    boolean toLastAttribute();
    boolean toNextAttribute();
    boolean toPrevAttribute();

    String getAttributeText(QName attrName);
    boolean setAttributeText(QName attrName, String value);
    boolean removeAttribute(QName attrName);
    String getTextValue();
    void setTextValue(String text);
    void setTextValue(char[] sourceChars, int offset, int length);

    void toStartDoc();
    void toEndDoc();

    boolean isInSameDocument(XmlPointer cursor);
    int comparePosition(XmlPointer cursor);
    boolean isLeftOf(XmlPointer cursor);
    boolean isAtSamePositionAs(XmlPointer cursor);
    boolean isRightOf(XmlPointer cursor);
    ChangeStamp getDocChangeStamp();

    boolean removeXml();
    boolean moveXml(XmlPointer toHere);
    boolean copyXml(XmlPointer toHere);
    boolean removeXmlContents();
    boolean moveXmlContents(XmlPointer toHere);
    boolean copyXmlContents(XmlPointer toHere);
    void insertElement(QName name);
    void insertElement(String localName);
    void insertElement(String localName, String uri);
    void beginElement(QName name);
    void beginElement(String localName);
    void beginElement(String localName, String uri);
    void insertElementWithText(QName name, String text);
    void insertElementWithText(String localName, String text);
    void insertElementWithText(String localName, String uri, String text);
    void insertAttribute(String localName);
    void insertAttribute(String localName, String uri);
    void insertAttribute(QName name);
    void insertAttributeWithValue(String name, String value);
    void insertAttributeWithValue(String name, String uri, String value);
    void insertAttributeWithValue(QName name, String value);
    void insertNamespace(String prefix, String namespace);
    void insertComment(String text);
    void insertProcInst(String target, String text);
}
