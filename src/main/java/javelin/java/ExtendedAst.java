package javelin.java;

import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITokenStream;

import java.util.Set;

import javelin.Ast;

/**
 * An Ast that carries an extra set of markers and suppresses diagnostics.
 */
public class ExtendedAst extends Ast
{
    private final Set _extraInfo;
    
    /**
     * The markers set is kept as passed, without copying.
     */
    public ExtendedAst(ITokenStream tokenStream, ILineInfo info, Set extra)
    {
        super(tokenStream, info);
        
        _extraInfo = extra;
    }
    
    public Set getMarkers()
    {
        return _extraInfo;
    }
    
    /**
     * Always true, so every ExtendedAst suppresses diagnostics.
     */
    public boolean suppressDiagnostics()
    {
        return true;
    }
}
