/*
 * Represents a throw statement whose thrown expression is set after construction inside the
 * package.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IThrowStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ThrowStatement extends Statement implements IThrowStatement
{
    ThrowStatement ( )
    {
    }


    public int getNodeType ( )
    {
        return 37;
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


    /**
     * Until an expression is set the node has no children; afterwards the expression is its only
     * child.
     */
    public List<IAstNode> getChildren ( )
    {
        if (_expr == null) return Collections.<IAstNode>emptyList();

        List<IAstNode> kid = new ArrayList<IAstNode>(1);
        kid.add(_expr);
        return kid;
    }


    private Expression _expr;
}
