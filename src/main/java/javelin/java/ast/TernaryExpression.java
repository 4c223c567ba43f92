/*
 * Represents a three-operand expression with an opcode stored as given; the operands are set at
 * construction and can be replaced through package-private setters while the node is writable.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.ITernaryExpression;

import java.util.ArrayList;
import java.util.List;

public final class TernaryExpression extends Expression implements ITernaryExpression
{
    TernaryExpression ( int opcode, Expression first, Expression second, Expression third )
    {
        _opcode = opcode;
        _first  = first;
        _second = second;
        _third  = third;
    }


    public int getNodeType ( )
    {
        return 57;
    }


    /**
     * Returns the opcode exactly as passed to the constructor; this class never interprets or
     * changes it.
     */
    public int getOpcode ( )
    {
        return _opcode;
    }


    public Expression getFirst ( )
    {
        return _first;
    }


    void setFirstExpression ( Expression expr )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _first = expr;
    }


    public Expression getSecond ( )
    {
        return _second;
    }


    void setSecondExpression ( Expression expr )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _second = expr;
    }


    public Expression getThird ( )
    {
        return _third;
    }


    void setThirdExpression ( Expression expr )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _third = expr;
    }


    /**
     * Null operands are skipped rather than kept as placeholders, so positions in the result
     * shift: with the first operand null, the second is at index 0 and the third at index 1.
     */
    public List<IAstNode> getChildren ( )
    {
        List<IAstNode> kids = new ArrayList<IAstNode>(3);

        if (_first  != null) kids.add(_first );
        if (_second != null) kids.add(_second);
        if (_third  != null) kids.add(_third );

        return kids;
    }


    private int        _opcode;
    private Expression _first;
    private Expression _second;
    private Expression _third;
}
