package javelin.java.javadoc.ast;

import com.bea.compiler.IAst;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;

import javelin.Ast;
import javelin.Javelin;
import javelin.java.javadoc.JavaDocLexer;
import javelin.tokens.TokenStream;

/**
 * Parser with one token of pushback. Its fields hold state only during a parse, so one instance
 * must not parse two streams at once.
 */
public final class JavaDocParser {
    private ITokenStream.Iterator _tokens;
    private IToken _pushBackToken;
    private int _nestedOffset;

    public JavaDocParser() {
        // nothing to do
    }
    
    public IAst parse(String javaDocComment) {
        return parse(javaDocComment, false);
    }
    
    public IAst parse(String javaDocComment, boolean stripJavaCommentWrapper) {
        ITokenStream tokens = 
            new JavaDocLexer(new Javelin(true, false, false),
                             stripJavaCommentWrapper ? strip(javaDocComment) : javaDocComment, 
                             null,
                             0)
               .lex();
        return parse(tokens, tokens.getAbsoluteLineInfo());
    }

    public IAst parse(ITokenStream tokenStream, ILineInfo lineInfo) {
        Ast         result = new Ast((TokenStream)tokenStream, lineInfo);
        JavaDocComment root = new JavaDocComment();
        
        _tokens = tokenStream.getIterator(0, false);
        
        // An empty stream gives a root with no children and no token range.
        if (! checkForEmptyAst()) {
            parse(root, result);
            root.computeTokenRange();
            // Reported once the range is known, so the warnings lie on the comment.
            root.reportErrors(result);
        }
        
        result.setRoot(root);
        result.setReadOnly();

        // State is cleared so the same parser can be reused.
        _tokens         = null;
        _pushBackToken  = null;

        return result;
    }
    
    /**
     * Peeks one token and pushes it back, leaving the stream position unchanged.
     */
    private boolean checkForEmptyAst() {
        IToken firstToken = getLookahead();
        
        if (firstToken == null) {
            return true;
        }
        
        pushBack(firstToken);
        return false;
    }

    private void parse(JavaDocComment comment, Ast ast) {
        IToken lookahead;
        boolean inBody = false; // False if we're parsing the first sentence.  True if we are in the body part of the comment.
        
        for (lookahead = getLookahead(); lookahead != null; 
             lookahead = getLookahead()) {

            switch (lookahead.getType()) {
            // block tags
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                {
                    JavaDocTag tag = new JavaDocTag(lookahead);
                    
                    comment.addTag(tag);

                    // Tags of type 13 read no name or description, so whatever follows is handled
                    // by this loop.
                    if (lookahead.getType() != 13) {
                        parseTag(tag, ast);
                    }                    
                    
                    // Errors are reported only after parsing, so the checks see the tag's name and
                    // description.
                    tag.reportErrors(ast);
                }
                break;
                
            case 15:
            case 16:
            case 17: // a name left over by a block tag used inline, "{@param x}"
                if (inBody) {
                    comment.addToBody(new JavaDocText(lookahead));
                } else {
                    comment.addToFirstSentence(new JavaDocText(lookahead));
                    
                    // Figure out if we are at the end of the first sentence
                    // with this new text
                    String s = lookahead.getLexeme();
                    // Text tokens must be non-empty here, or charAt throws. A line break that ends
                    // the token is passed over.
                    int end = s.length();
                    while (end > 1 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == '\r')) {
                        --end;
                    }
                    char lastChar = s.charAt(end - 1);
                    
                    // The sentence ends at punctuation that a line break, white space or the end
                    // follows: "count." or "count.\n" switches to the body, "java." before
                    // "{@link" does not.
                    inBody = (lastChar == '.' || lastChar == '?' || lastChar == '!') &&
                        (end < s.length() || atWhitespaceOrEnd());
                }
                break;
                
            // inline tags without an opening brace; the tag token is pushed back
            // so that parseInlineTag reads it as the tag
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 26:
            case 27:
                // Falls through on purpose. The new inline tag's first token is then the tag
                // token, which reportErrors reports as a missing opening brace.
                pushBack(lookahead);
            case 23:
                {
                    JavaDocInlineTag inlineTag = new JavaDocInlineTag(lookahead);
                    
                    if (inBody) {
                        comment.addToBody(inlineTag);
                    } else {
                        comment.addToFirstSentence(inlineTag);
                    }
                    
                    parseInlineTag(inlineTag, ast);
                    inlineTag.reportErrors(ast);
                }
                break;
                
            default:
                // Shouldn't get here
                assert false : "unexpected token encountered during parsing: " +
                    lookahead.getType();
                break;
            }
        }
    }
    
    /**
     * Reads an optional tag, an optional target, any text tokens and an optional closing brace.
     * Any other token is pushed back for the caller, and reaching the end of the stream leaves the
     * tag unclosed.
     */
    private void parseInlineTag(JavaDocInlineTag inlineTag, Ast ast) {
        IToken lookahead = getLookahead();
                
        if (lookahead == null) {
            return;
        }
        
        if (JavaDocLexer.isTagToken(lookahead.getType())) {
            inlineTag.setTag(lookahead);
            
            if ((lookahead = getLookahead()) == null) {
                return;
            }
        }
        
        if (lookahead.getType() == 25) {
            inlineTag.setTarget(lookahead);
            
            if ((lookahead = getLookahead()) == null) {
                return;
            }            
        }
        
        while (lookahead.getType() == 15) {
            inlineTag.addToDescription(new JavaDocText(lookahead));
            
            if ((lookahead = getLookahead()) == null) {
                return;
            }
        }
        
        if (lookahead.getType() == 24) {
            inlineTag.setRbrace(lookahead);
        } else {
            pushBack(lookahead);
        }
    }
    
    /**
     * Consumes names, text and braced inline tags until any other token appears. A later name
     * token replaces an earlier one.
     */
    private void parseTag(JavaDocTag tag, Ast ast) {
        IToken lookahead;
        
        for (lookahead = getLookahead(); lookahead != null; 
             lookahead = getLookahead()) {
            switch (lookahead.getType()) {
            case 17:
                tag.setName(lookahead);
                break;
                
            case 15:
                tag.addToDescription(new JavaDocText(lookahead));
                break;
                
            case 23:
                {
                    JavaDocInlineTag inlineTag = new JavaDocInlineTag(lookahead);
                    
                    parseInlineTag(inlineTag, ast);
                    inlineTag.reportErrors(ast);
                    tag.addToDescription(inlineTag);
                }
                break;
                
            default:
                pushBack(lookahead); // Push this token back for the enclosing parser
                return;
            }
        }
    }
    
    /**
     * The pushback slot holds only one token; a second pushBack before a read loses the first.
     */
    private IToken getLookahead() {
        if (_pushBackToken != null) {
            IToken result = _pushBackToken;
            _pushBackToken = null;
            return result;
        }
        
        while (_tokens.hasNext()) {
            IToken token = (IToken)_tokens.next();
            
            // tokens of type 14 are skipped
            if (token.getType() != 14) {
                return token;
            }
        }
        
        return null;
    }
    
    /**
     * Tells whether a whitespace token or the end of the stream comes next. A whitespace token is
     * consumed, any other token is pushed back.
     */
    private boolean atWhitespaceOrEnd() {
        if (! _tokens.hasNext()) {
            return true;
        }
        
        IToken token = (IToken)_tokens.next();
        
        if (token.getType() == 14) {
            return true;
        }
        
        pushBack(token);
        return false;
    }
    
    private void pushBack(IToken pushBackToken) {
        _pushBackToken = pushBackToken;
    }
    
    public static String strip(String s) {
        if (s.endsWith("*/")) {
            return s.substring(3, Math.max(3, s.length() - 2));
        } else {
            return s.substring(3);
        }
    }
}
