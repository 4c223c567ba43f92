/*
 * Provides a base for languages whose files are XML. Parsing, tokenizing, token-class lookups,
 * file creation and completion checks are all passed to the shared XML language taken from the
 * javelin in the constructor. Subclasses supply a processor through getProcessor. Most of the
 * delegating methods are final, but the ranged tokenize and both parseElement overloads may be
 * overridden. createAnalyzer always throws, and init does nothing.
 */
package com.bea.languages.xml;

import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.languages.IAnalyzer;
import com.bea.languages.Language;
import com.bea.wlw.filesystem.IFile;

import javelin.xml.XmlLanguage;

/**
 * Base class for all assistant-specific XML language implementations.
 *
 * Thread Safety: This interface must be threadsafe
 *
 */
public abstract class XmlExtensionLanguage
  extends Language
  implements IXmlLanguage
{
    protected XmlExtensionLanguage(IJavelin javelin, String id)
    {
        super(id, javelin);
        // The cast requires the javelin's XML language to be a javelin.xml.XmlLanguage; any other
        // implementation throws ClassCastException here, and a null one trips the assertion only
        // when assertions are enabled.
        _xmlLanguage = (XmlLanguage)javelin.getXmlLanguage();
        assert(_xmlLanguage != null) : "XML language not found in extension's constructor";
    }

    public final IXmlLanguage getXmlLanguage()
    {
        return _xmlLanguage;
    }

    public final ILanguage getNestedLanguage(IToken token)
    {
        return _xmlLanguage.getNestedLanguage(token);
    }

    public final ITokenStream tokenize(String strText)
    {
        return _xmlLanguage.tokenize(strText);
    }

    public ITokenStream tokenize(String strText, ILineInfo lineInfo, int relativeOffset, int absoluteOffset)
    {
        return _xmlLanguage.tokenize(strText, lineInfo, relativeOffset, absoluteOffset);
    }

    public final IAst parse(String strText)
    {
        return _xmlLanguage.parse(strText);
    }

    public final IAst parse(ITokenStream tokenStream)
    {
        return _xmlLanguage.parse(tokenStream);
    }

    public IAst parseElement(String text)
    {
        return _xmlLanguage.parseElement(text);
    }

    public IAst parseElement(ITokenStream tokenStream)
    {
        return _xmlLanguage.parseElement(tokenStream);
    }

    public final boolean isXmlBased()
    {
        return true;
    }

    final public String[] getTokenClasses()
    {
        return _xmlLanguage.getTokenClasses();
    }

    final public String getTokenClass(int type)
    {
        return _xmlLanguage.getTokenClass(type);
    }

    final public IJavelinFile createFile(IFile file, ICPL cpl)
    {
        // Unlike the other delegating methods, this one also passes this extension itself.
        return _xmlLanguage.createFile(file, cpl, this);
    }

    public final boolean isPossibleCompletionChar(char ch)
    {
        return _xmlLanguage.isPossibleCompletionChar(ch);
    }

    public final IAnalyzer createAnalyzer(ICPL cpl, IFile sourceFile)
    {
        throw new IllegalStateException("this method should never be invoked for an XML extension language; use 'getAnalyzer' instead");
    }

    public void init() { } // to make folks aware that this is a non-operation for us

    /**
     * Each concrete extension decides which IXmlProcessor handles a given file.
     */
    public abstract IXmlProcessor getProcessor(IFile file, ICPL cpl);

    /**
     * Set once in the constructor and final, so every delegating call reaches the same XML
     * language.
     */
    private final XmlLanguage _xmlLanguage;
}
