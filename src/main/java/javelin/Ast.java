/*
 * Holds a parsed syntax tree together with the token stream it was built from and a list of
 * diagnostics reported against it. The AST becomes read-only once setRoot or setReadOnly runs,
 * which also freezes the root node and the diagnostic list; after that a further setRoot throws.
 * The addDiagnostic overloads fill in a null token, null arguments or ERROR severity and end in
 * methods that record a source range taken from either a node or a token. Language and Javelin
 * lookups go through the token stream.
 */
package javelin;

import com.bea.compiler.AstNode;
import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.DiagnosticResourceCache;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;

import javelin.tokens.TokenStream;

public class Ast implements IAst
{
    /**
     * Null for an AST built with the two-argument constructor until setRoot supplies one.
     */
    private AstNode                  _root;
    private final ITokenStream       _tokenStream;
    private final DiagnosticList     _diagnosticList;

    /**
     * Set by setRoot or setReadOnly; once true, setRoot throws IllegalStateException.
     */
    private boolean _readOnly;

    public Ast ( AstNode root, ITokenStream tokenStream, ILineInfo absLineInfo )
    {
        _root = root;
        _tokenStream = tokenStream;

        // The concrete TokenStream is made read-only as soon as a root is attached; other
        // ITokenStream implementations are left as they are.
        if ( _tokenStream instanceof TokenStream )
            (( TokenStream )_tokenStream).setReadOnly( );

        // This must come after _tokenStream is assigned, because getLanguage reads the language
        // from the token stream.
        _diagnosticList = new DiagnosticList( this.getLanguage( ),
        absLineInfo );
    }
    //This constructor will create an empty Ast 
    public Ast ( ITokenStream tokenStream, ILineInfo lineInfo )
    {
        // Leaves _root null and _readOnly false, so a later setRoot is still allowed to attach the
        // tree.
        _tokenStream = ( TokenStream ) tokenStream;

        _diagnosticList = new DiagnosticList( this.getLanguage( ), lineInfo );
    }

    public IAstNode getRoot ( )
    {
        return _root;
    }

    public void setRoot ( AstNode node )
    {
        if ( _readOnly )
            throw new IllegalStateException(
            "attempt to invoke setRoot on a read-only AST" );

        // The flag is set before the root is stored, so any later call throws; passing null still
        // freezes the AST, with no root.
        _readOnly = true;
        if ( node != null )
            node.markAsReadOnly( );

        _root = node;
        _diagnosticList.setReadOnly( );
    }

    /**
     * Sets this AST and its source TokenStream to read only mode.
     */
    public void setReadOnly ( )
    {
        _readOnly = true;
        if ( _root != null )
            _root.markAsReadOnly( );

        _diagnosticList.setReadOnly( );

        if ( _tokenStream instanceof TokenStream )
            (( TokenStream )_tokenStream).setReadOnly( );
    }

    public ITokenStream getTokenStream ( )
    {
        return _tokenStream;
    }

    public ILanguage getLanguage ( )
    {
        return _tokenStream.getLanguage( );
    }

    public final boolean containsNestedLanguage ( IAstNode node )
    {
        return this.getNestedLanguage( node ) != null;
    }

    public ILanguage getNestedLanguage ( IAstNode node )
    {
        // The node must be an AstNode, or the cast throws ClassCastException.
        return (( AstNode )node).getNestedLanguage( getJavelin( ) );
    }

    /**
     * @param aggregateUpstream if false, returns the list of the diagnostics at this node,
     * if true, such plus all of the lexing and preprocessing diagnostics are returned.
     */
    public DiagnosticList getDiagnosticList ( boolean aggregateUpstream )
    {
        // The merged form is a new list built from this list and the token stream's list; the
        // other branch hands back the live list itself.
        if ( aggregateUpstream )
            return new DiagnosticList( _diagnosticList,
            _tokenStream.getDiagnosticList( ) );
        else
            return _diagnosticList;
    }

    public void addDiagnostic ( IAstNode node, String mesgId, Object[] mesgArgs )
    {
        this.addDiagnostic( node, null, mesgId, mesgArgs );
    }

    public void addDiagnostic ( IAstNode node, String mesgId )
    {
        this.addDiagnostic( node, null, mesgId, null );
    }

    public void addDiagnostic ( IAstNode node, String mesgId, Object[] mesgArgs,
    Diagnostic.Severity severity )
    {
        this.addDiagnostic( node, null, mesgId, mesgArgs, severity );
    }

    public void addDiagnostic ( IAstNode node, String mesgId,
    Diagnostic.Severity severity )
    {
        this.addDiagnostic( node, null, mesgId, null, severity );
    }

    public void addDiagnostic ( IAstNode node, IToken token, String mesgId )
    {
        this.addDiagnostic( node, token, mesgId, null );
    }

    public void addDiagnostic ( IAstNode node, IToken token, String mesgId,
    Object[] mesgArgs )
    {
        this.addDiagnostic( node, token, mesgId, mesgArgs,
        Diagnostic.Severity.ERROR );
    }

    public void addDiagnostic ( IAstNode node, IToken token, String mesgId,
    Object[] mesgArgs, Diagnostic.Severity severity ) 
    {
        // Each node-based overload ends here, so a null node always fails with
        // IllegalArgumentException.
        if ( node == null )
            throw new IllegalArgumentException( "node cannot be null" );

        // When a token is given, its lexeme is passed with the message arguments through
        // DiagnosticResourceCache.appendArgument; the range still spans the whole node, not the
        // token.
        _diagnosticList.add( node.getStartingOffset( ),
        node.getEndingOffset( ),
        mesgId,
        (token == null)
        ? mesgArgs
        : DiagnosticResourceCache.appendArgument( token.getLexeme( ),
        mesgArgs ),
        severity );
    }

    public void addDiagnostic ( IToken location, String actualLookahead,
    String expectedLookahead )
    {
        if ( location == null )
            throw new IllegalStateException( "token cannot be null" );

        // Records a fixed missing-token message whose arguments are the expected lookahead first
        // and the actual one second, over the token's range.
        _diagnosticList.add( location.getStartingOffset( ),
        location.getEndingOffset( ),
        "java.syntax.missing-token",
        new Object[] { expectedLookahead, actualLookahead },
        Diagnostic.Severity.ERROR );
    }

    public void addDiagnostic ( IToken token, String mesgId, Object[] mesgArgs )
    {
        this.addDiagnostic( token, mesgId, mesgArgs, Diagnostic.Severity.ERROR );
    }

    public void addDiagnostic ( IToken token, String mesgId, Object[] mesgArgs,
    Diagnostic.Severity severity )
    {
        if ( token == null )
            throw new IllegalStateException( "token cannot be null" );

        _diagnosticList.add( token.getStartingOffset( ),
        token.getEndingOffset( ),
        mesgId,
        mesgArgs,
        severity );
    }

    public IJavelin getJavelin ( )
    {
        return this.getLanguage( ).getJavelin( );
    }

    public String toString ( )
    {
        return (_root == null)
                ? "An empty (root == null) AST"
                : "AST containing:\n" + _root.toString( );
    }
}
