package javelin.tokens;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.languages.lang.SimpleTokenStreamBuilder;

import java.util.Iterator;

import javelin.text.TransformedBuffer;

/**
 * The token stream builder handed to language analyzers; SimpleTokenStreamBuilder does the
 * building.
 */
public class TokenStreamBuilder extends SimpleTokenStreamBuilder
{
    public TokenStreamBuilder(ITokenStream tokens)
    {
        super(tokens);
    }

    /**
     * Maps a stream lexed from the transformed text of a nested region back to the region's
     * source: the result has the same tokens (type and lexeme) and diagnostics, sized and placed
     * by source offsets, starting at startingOffset. A token produced by a transducer's
     * replacement text covers the source text it replaced.
     *
     * @param buffer the transformed text that was lexed
     * @param absLineInfo line info of the whole document
     * @param transformedTokens the tokens lexed from buffer's text
     * @param startInset offset of the region inside its enclosing token
     * @param startingOffset absolute offset of the region
     */
    public static ITokenStream getSourceTokenStream(TransformedBuffer buffer,
                                                    ILineInfo absLineInfo,
                                                    ITokenStream transformedTokens,
                                                    int startInset, int startingOffset)
    {
        TokenStream result = new TokenStream(transformedTokens.getLanguage(), buffer, startInset,
                                             absLineInfo, startingOffset);
        int base = transformedTokens.getStartingOffset();
        int end = 0;
        for (Iterator it = transformedTokens.getIterator(base, false); it.hasNext(); )
        {
            IToken token = (IToken) it.next();
            int next = buffer.getSourceOffset(token.getEndingOffset() - base);
            result.append(next - end, token.getType(), token.getLexeme());
            end = next;
        }

        for (Diagnostic d : transformedTokens.getDiagnosticList().get(false))
        {
            int start = d.getStartingOffset() == -1 ? -1
                : startingOffset + buffer.getSourceOffset(d.getStartingOffset() - base);
            int stop = d.getEndingOffset() == -1 ? -1
                : startingOffset + buffer.getSourceOffset(d.getEndingOffset() - base);
            result.getDiagnosticList().add(new Diagnostic(d.getMessage(), d.getId(), d.getSeverity(),
                start, stop,
                start == -1 ? -1 : absLineInfo.getLine(start),
                start == -1 ? -1 : absLineInfo.getColumn(start)));
        }
        return result;
    }
}
