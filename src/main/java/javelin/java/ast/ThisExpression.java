/*
 * Represents a this expression with an optional qualifying class name.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IThisExpression;

import java.util.Collections;
import java.util.List;

public final class ThisExpression extends Expression implements IThisExpression
{
    /** Constructor. */
    ThisExpression ( NameNode className )
    {
        _className = className;
    }


    public int getNodeType ( )
    {
        return 45;
    }


    public NameNode getClassName ( )
    {
        return _className;
    }


    /**
     * Reported as a leaf with no children even when a class name is held, so walks that follow
     * getChildren never reach that name; only getClassName exposes it.
     */
    public boolean isLeaf ( )
    {
        return true;
    }


    public List<IAstNode> getChildren ( )
    {
        return Collections.<IAstNode>emptyList();
    }


    private NameNode _className;
}
