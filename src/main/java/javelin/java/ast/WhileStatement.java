/*
 * Represents a while loop as a condition and a body statement; the node is created empty through
 * the package-private constructor and filled in through the setters while it is writable.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IWhileStatement;

import java.util.ArrayList;
import java.util.List;

public final class WhileStatement extends Statement implements IWhileStatement {


    private Expression _condition;

    private Statement _statement;

    WhileStatement()
    {
    }

    public int getNodeType()
    {
        return 30;
    }

    public Expression getCondition()
    {
        return _condition;
    }

    void setCondition(Expression expr)
    {
        assert ! _readOnly : new UnsupportedOperationException("read-only object");
        _condition = expr;
    }

    public Statement getStatement()
    {
        return _statement;
    }

    void setStatement(Statement stmt)
    {
        assert ! _readOnly : new UnsupportedOperationException("read-only object");
        _statement=stmt;
    }

    /**
     * Lists the condition before the body, matching source order, and omits either part while it
     * is null, so a partly built loop yields fewer than two children.
     */
    public List<IAstNode> getChildren() {
        List<IAstNode> kids = new ArrayList<IAstNode>(2);
        if (_condition!=null) kids.add(_condition);
        if (_statement!=null) kids.add(_statement);
        return kids;
    }
}
