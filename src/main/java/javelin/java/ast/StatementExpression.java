/*
 * Wraps one expression used as a statement; the expression is fixed at construction and is the
 * node's only child.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IStatementExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StatementExpression extends Statement implements IStatementExpression
{
    public StatementExpression ( Expression expression )
    {
        _expression = expression;
    }


    public int getNodeType ( )
    {
        return 25;
    }


    public Expression getExpression ( )
    {
        return _expression;
    }


    public List<IAstNode> getChildren ( )
    {
        // A null expression gives an empty child list instead of a list holding null.
        if (_expression == null)
            return Collections.<IAstNode>emptyList();

        List<IAstNode> kid = new ArrayList<IAstNode>(1);
        kid.add(_expression);
        return kid;
    }


    private final Expression _expression;
}
