/*
 * Represents an operator applied to one operand expression, storing the operator as an integer
 * opcode exactly as given.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IUnaryExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UnaryExpression extends Expression
                                   implements  IUnaryExpression {

    
    private int _opcode;
    private Expression _first;
    
    UnaryExpression(int opcode, Expression first) {
        _opcode = opcode;
        _first = first;
    }

    public int getNodeType() 
    {
        return 55;
    }
    
    public int getOpcode()
    {
        return _opcode;
    }
    
    public Expression getOperand() 
    {
        return _first;
    }

    /**
     * Replaces the operand; the read-only guard is an assert, so with assertions disabled it is
     * not checked.
     */
    void setFirstExpression(Expression expr) 
    {
        assert ! _readOnly : new UnsupportedOperationException("read-only object");
        _first = expr;
    }

    /**
     * Returns a new list on each call with the operand as its only child, or an empty list when no
     * operand is set.
     */
    public List<IAstNode> getChildren()
    {
        if (_first == null) {
            return Collections.emptyList();
        } else {
            List<IAstNode> kid = new ArrayList<IAstNode>(1);
            kid.add(_first);
            return kid;
        }
    }

}
