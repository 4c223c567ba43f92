package com.bea.languages.xml;

import com.bea.compiler.IAst;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITokenStream;

/**
 * The interface to the xml language.
 */
public interface IXmlLanguage extends ILanguage
{
    /**
     * Each parse and tokenize entry point comes in two forms: one takes raw text, the other an
     * already built token stream.
     */
    IAst parse(String strText);

    IAst parse(ITokenStream tokenStream);

    /**
     * Takes the text of a single element rather than a whole document.
     */
    IAst parseElement(String text);

    IAst parseElement(ITokenStream tokenStream);

    ITokenStream tokenize(String strText);

    /**
     * Tokenize the given text.
     * 
     * @param strText The text to be tokenized.
     * @param lineInfo The line mappings for the text.
     * @param relativeOffset The offset (relative to the line info) at which the text starts.
     * @param absoluteOffset The offset to the resulting token stream.
     */
    ITokenStream tokenize(String strText, ILineInfo lineInfo, int relativeOffset, int absoluteOffset);
}
