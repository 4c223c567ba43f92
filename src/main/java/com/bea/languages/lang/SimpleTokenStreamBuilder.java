/*
 * Feeds tokens and diagnostics into one token stream, either one the caller supplies or a new one
 * built over a string of text. Each added token covers the next size characters after the current
 * end of the stream, so tokens must be added in text order and their sizes must cover the text
 * without gaps.
 */
package com.bea.languages.lang;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.ILanguage;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.languages.IAnalyzer;

import javelin.text.StringTextBuffer;
import javelin.tokens.TokenStream;

/**
 * A simple token stream builder.
 */
public class SimpleTokenStreamBuilder
  implements IAnalyzer.ITokenStreamBuilder
{

    public SimpleTokenStreamBuilder(ITokenStream tokens)
    {
        _ts = tokens;
    }

    public SimpleTokenStreamBuilder(ILanguage language, String text)
    {
        _ts = new TokenStream(language, new StringTextBuffer(text));
    }

    //--------------------- ITokenStreamBuilder implementation

    public void addDiagnostic(String msgId, IToken token, Object[] args, Diagnostic.Severity severity)
    {
        _ts.getDiagnosticList().add
        (
            token.getStartingOffset(),
            token.getEndingOffset(),
            msgId, args, severity
        );
    }

    public IToken addNextToken(int type, int size)
    {
        // Example: for a stream that starts at offset 0 and already holds 12 characters of tokens,
        // the next token starts at offset 12.
        int start = _ts.getStartingOffset() + _ts.getSize();
        String strLexeme = _ts.getTextBuffer().getText(start, size);
        
        return _ts.appendAndGet(size, type, strLexeme);
    }

    public ITokenStream getTokenStream()
    {
        return _ts;
    }

    public IAnalyzer.IIncLexAlgorithm getDefaultIncLexer()
    {
        return null;
    }

    protected ITokenStream _ts;

}
