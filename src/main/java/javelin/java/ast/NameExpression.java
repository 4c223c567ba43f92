/*
 * Wraps a possibly null name node as an expression whose only child is that name.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.INameExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NameExpression extends Expression implements INameExpression
{
    /** Constructor. */
    NameExpression ( NameNode name )
    {
        // NB: this can be null
        _name = name;
    }


    public int getNodeType ( )
    {
        return 58;
    }


    public NameNode getName ( )
    {
        return _name;
    }


    /**
     * A null name yields an empty child list rather than a list holding null; otherwise a fresh
     * one-element list is built.
     */
    public List<IAstNode> getChildren ( )
    {
        if (_name == null)
            return Collections.<IAstNode>emptyList();

        List<IAstNode> singleItemList = new ArrayList<IAstNode>(1);
        singleItemList.add(_name);
        return singleItemList;
    }


    private final NameNode _name;
}
