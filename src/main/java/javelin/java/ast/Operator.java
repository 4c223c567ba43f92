/*
 * A childless leaf node for an operator; it stores no operator value of its own and can only be
 * created inside this package.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IOperator;

import java.util.Collections;
import java.util.List;

public final class Operator extends JavaNode implements IOperator
{
    Operator ( )
    {
    }


    public int getNodeType ( )
    {
        return 60;
    }


    public List<IAstNode> getChildren ( )
    {
        return Collections.<IAstNode>emptyList();
    }


    public boolean isLeaf ( )
    {
        return true;
    }


}
