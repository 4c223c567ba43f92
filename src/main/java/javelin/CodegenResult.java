/*
 * Collects the diagnostics produced while generating code for one locator, plus a map from each
 * generated source file to that file's full diagnostic list. With a null locator no list exists,
 * so addDiagnostic drops everything and getDiagnosticList returns null. Mutators call checkValid
 * first, and the result becomes read-only either through setReadOnly or as a side effect of asking
 * for the aggregated list.
 */
package javelin;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICodegenResult;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javelin.java.ast.ClassDeclaration;

public class CodegenResult implements ICodegenResult 
{
    // Can be null:
    private final ILocator _locator;

    // Can be null:
    private final DiagnosticList _diagnostics;

    // Can be null:
    private Map<ISourceFile, DiagnosticList> _genSrcFiles2Diags;

    private boolean _readOnly = false;

    public CodegenResult ( ILocator locator )
    {
        if ( locator == null )
        {
            _locator = null;
            _diagnostics = null;
        }
        else
        {
            // The list takes the language and absolute line info from the token stream of the
            // locator's AST.
            _diagnostics = new DiagnosticList( locator.getAst( ).
            getLanguage( ),
            locator.getAst( ).
            getTokenStream( ).
            getAbsoluteLineInfo( )
            );
            _locator = locator;
        }

        _genSrcFiles2Diags = null;
    }

    public ILocator getLocator ( )
    {
        return _locator;
    }

    /**
     * @param doUpstreamAgg if false, returns the list of the diagnostics
     * at this node,
     * if true, such plus all of the lexing, preprocessing,
     * and parsing diagnostics are returned.
     */
    public DiagnosticList getDiagnosticList ( boolean doUpstreamAgg )
    {
        if ( _diagnostics == null )
            return null;

        if ( doUpstreamAgg )
        {
            // Asking for the merged list freezes this result, so addDiagnostic and
            // setGenFilesResult throw IllegalStateException afterwards.
            setReadOnly( );
            return new DiagnosticList( _diagnostics,
            _locator.getDiagnosticList( true ) );
        }
        else
            return _diagnostics;
    }

    public Map<ISourceFile, DiagnosticList> getGeneratedFileDiagnostics ( )
    {
        // Callers get an empty map when no generated files were recorded, and the returned view
        // cannot change the stored map.
        if ( _genSrcFiles2Diags == null )
            return Collections.emptyMap( );
        else
            return Collections.unmodifiableMap( _genSrcFiles2Diags );
    }

    public DiagnosticList getDiagnosticsList ( ISourceFile genSrcFile )
    {
        if ( _genSrcFiles2Diags == null )
            return null;
        else
            return _genSrcFiles2Diags.get( genSrcFile );
    }

    public void setReadOnly ( )
    {
        _readOnly = true;
        if ( null != _diagnostics )
            _diagnostics.setReadOnly( );
    }

    private void checkValid ( )
    {
        if ( _readOnly )
            throw new IllegalStateException( "read-only, not mutable." );
    }

    public void addDiagnostic ( IAstNode node, String mesgId, Object[] mesgArgs )
    {
        checkValid( );
        if ( node == null )
            throw new IllegalArgumentException( "node cannot be null" );

        // Without a locator no diagnostics are collected.
        if ( null == _diagnostics )
            return;

        // For a ClassDeclaration the range stops at the last token of its header, so the
        // diagnostic marks the declaration rather than the whole class body.
        _diagnostics.add( node.getStartingOffset( ),
        (node instanceof ClassDeclaration)
        ? (( ClassDeclaration )node).getHeaderLastToken( ).getEndingOffset( )
        : node.getEndingOffset( ),
        mesgId,
        mesgArgs );
    }

    public void
    setGenFilesResult ( Map<SourceFile, ICodegenResult> results
    )
    {
        checkValid( );

        // A null or empty map clears any earlier mapping, so getDiagnosticsList then returns null
        // for every file.
        if ( (results == null) || results.isEmpty( ) )
            _genSrcFiles2Diags = null;
        else
        {
            // Capacity size*4/3+1 keeps the default 0.75 load factor from forcing a rehash; for 6
            // results it is 6*4/3+1 = 9, and 9*0.75 = 6.75 holds all six.
            this._genSrcFiles2Diags =
                    new HashMap<ISourceFile, DiagnosticList>( results.size( ) * 4 / 3 + 1 );

            Iterator<Map.Entry<SourceFile, ICodegenResult>> it =
                    results.entrySet( ).iterator( );

            while ( it.hasNext( ) )
            {
                Map.Entry<SourceFile, ICodegenResult> entry = it.next( );
                // When the value is a CodegenResult, asking for its aggregated list below also
                // makes that result read-only.
                ICodegenResult result = entry.getValue( );

                // Get the diagnostics for the generated src file, including upstream ones.
                DiagnosticList diags = result.getDiagnosticList( true );

                this._genSrcFiles2Diags.put( entry.getKey( ), diags );
            }
        }
    }
}
