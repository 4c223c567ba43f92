/*
 * Represents a switch statement as a selector expression plus an ordered list of statement groups,
 * filled through package-private setters while the node is writable.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.ISwitchStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SwitchStatement extends Statement implements ISwitchStatement
{
    SwitchStatement ( )
    {
    }


    public int getNodeType ( )
    {
        return 27;
    }


    public IExpression getSwitchExpression ( )
    {
        return _switchExpression;
    }


    void setSwitchExpression ( Expression expr )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _switchExpression = expr;
    }


    /**
     * Returns an empty list until the first group is added, then a read-only view over the live
     * list.
     */
    public List<SwitchBlockStatementGroup> getSwitchBlocks ( )
    {
        if (_switchBlocks == null)
            return Collections.emptyList();

        return Collections.unmodifiableList(_switchBlocks);
    }


    /**
     * Groups are kept in call order; the list is created on first use.
     */
    void addSwitchBlock ( SwitchBlockStatementGroup block )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");

        if (_switchBlocks == null)
            _switchBlocks = new ArrayList<SwitchBlockStatementGroup>();

        _switchBlocks.add(block);
    }


    /**
     * The selector comes first among the children, followed by the groups in the order they were
     * added; absent parts are skipped.
     */
    public List<IAstNode> getChildren ( )
    {
        List<IAstNode> kids = new ArrayList<IAstNode>(2);

        if (_switchExpression != null)
            kids.add(_switchExpression);

        if (_switchBlocks != null)
            kids.addAll(_switchBlocks);

        return kids;
    }


    private Expression                    _switchExpression;
    private List<SwitchBlockStatementGroup> _switchBlocks;
}
