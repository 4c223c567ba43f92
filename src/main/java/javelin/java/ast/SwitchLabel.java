/*
 * Holds one switch label with an optional case expression, which is set after construction inside
 * the package.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.ISwitchLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SwitchLabel extends JavaNode implements ISwitchLabel
{
    SwitchLabel ( )
    {
    }


    public int getNodeType ( )
    {
        return 29;
    }


    public Expression getCaseExpression ( )
    {
        return _caseExpr;
    }


    void setCaseExpression ( Expression expr )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _caseExpr = expr;
    }


    /**
     * With no case expression the label has no children; otherwise that expression is its only
     * child.
     */
    public List<IAstNode> getChildren ( )
    {
        if (_caseExpr == null)
            return Collections.<IAstNode>emptyList();

        List<IAstNode> kid = new ArrayList<IAstNode>(1);
        kid.add(_caseExpr);
        return kid;
    }


    private Expression _caseExpr;
}
