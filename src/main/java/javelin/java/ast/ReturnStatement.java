/*
 * Represents a return statement with an optional value expression, which can be passed to the
 * public constructor or set later inside the package.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IReturnStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReturnStatement extends Statement implements IReturnStatement
{
    public ReturnStatement ( Expression returnValue )
    {
        _returnValue = returnValue;
    }


    ReturnStatement ( )
    {
    }


    public int getNodeType ( )
    {
        return 36;
    }


    public Expression getExpression ( )
    {
        return _returnValue;
    }


    void setExpression ( Expression expr )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _returnValue = expr;
    }


    /**
     * Without a value the node has no children; otherwise the value is its single child.
     */
    public List<IAstNode> getChildren ( )
    {
        if (_returnValue == null)
            return Collections.<IAstNode>emptyList();

        List<IAstNode> kid = new ArrayList<IAstNode>(1);
        kid.add(_returnValue);
        return kid;
    }


    private Expression _returnValue;
}
