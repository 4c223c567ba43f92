/*
 * Represents a try statement as a body block, a list of catch clauses created on the first add,
 * and an optional finally clause. Package-private setters and addCatchClause fill it while it is
 * writable, and getChildren walks the parts in the order body, catches, finally.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IFinally;
import com.bea.languages.java.ast.ITryStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TryStatement extends Statement implements ITryStatement
{
    TryStatement ( )
    {
    }


    public int getNodeType ( )
    {
        return 39;
    }


    public Block getBody ( )
    {
        return _block;
    }


    void setBody ( Block block )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _block = block;
    }


    /**
     * Returns an empty list until the first catch is added, then a read-only view of the live
     * list.
     */
    public List<Catch> getCatchClause ( )
    {
        if (_catches == null)
            return Collections.emptyList();

        return Collections.unmodifiableList(_catches);
    }


    /**
     * Catches keep the order in which they are added.
     */
    void addCatchClause ( Catch cat )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");

        if (_catches == null)
            _catches = new ArrayList<Catch>(3);

        _catches.add(cat);
    }


    public IFinally getFinallyClause ( )
    {
        return _fin;
    }


    void setFinallyClause ( Finally fin )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _fin = fin;
    }


    /**
     * Looks only at catches and finally, not at the body: with neither present it returns true
     * even if the body holds statements.
     */
    public boolean isEmpty ( )
    {
        // Check if empty (no catches, no finally)

        if (_catches != null && _catches.size() > 0)
            return false;

        if (_fin != null)
            return false;

        return true;
    }


    public List<IAstNode> getChildren ( )
    {
        List<IAstNode> kids = new ArrayList<IAstNode>(3);

        if (_block != null)
            kids.add(_block);

        if (_catches != null)
            kids.addAll(_catches);

        if (_fin != null)
            kids.add(_fin);

        return kids;
    }


    private Block        _block;
    private List<Catch>  _catches;
    private Finally      _fin;
}
