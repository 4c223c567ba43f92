/*
 * Wraps a single Type node so a type can stand where the tree expects an expression; the wrapped
 * type is its only possible child.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.ITypeExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TypeExpression extends Expression implements ITypeExpression {

    private Type _type;

    public TypeExpression(Type type) {
        _type = type;
    }

    public int getNodeType()
    {
        return 59;
    }

    public Type getType()
    {
        return _type;
    }

    /**
     * Builds a fresh list on each call, holding the type or nothing when it is null, so callers
     * may modify the result without touching this node.
     */
    public List<IAstNode> getChildren() {
        if (_type==null) {
            return Collections.emptyList();
        } else {
            ArrayList<IAstNode> singleItemList =
                new ArrayList<IAstNode>(1);
            singleItemList.add(_type);
            return singleItemList;
        }
    }

}
