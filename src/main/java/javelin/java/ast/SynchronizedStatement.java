/*
 * Represents a synchronized statement as a lock expression and a body block, both set after
 * construction within the package.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.ISynchronizedStatement;

import java.util.ArrayList;
import java.util.List;

public final class SynchronizedStatement extends Statement implements ISynchronizedStatement
{
    SynchronizedStatement ( )
    {
    }


    public int getNodeType ( )
    {
        return 38;
    }


    public Expression getExpression ( )
    {
        return _expr;
    }


    void setExpression ( Expression expr )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _expr = expr;
    }


    public Block getBody ( )
    {
        return _body;
    }


    /**
     * Stores the block that getBody returns.
     */
    void setBlock ( Block block )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _body = block;
    }


    /**
     * Children are the lock expression, then the body, each only if set, so the list holds zero to
     * two entries.
     */
    public List<IAstNode> getChildren ( )
    {
        List<IAstNode> kids = new ArrayList<IAstNode>(2);

        if (_expr != null)
            kids.add(_expr);

        if (_body != null)
            kids.add(_body);

        return kids;
    }


    private Expression _expr;
    private Block      _body;
}
