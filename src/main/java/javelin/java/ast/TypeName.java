/*
 * Extends a name node with optional generic type arguments. The package-private setter stores the
 * arguments in a compact form, and the public getters and getChildren expand that form back into
 * lists.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TypeName extends NameNode {


    /**
     * Holds null when there are no arguments, the lone Type when there is one, or the list itself
     * when there are two or more, so the single-argument case needs no list.
     */
    private Object _typeArgs=null; // Type or List<Type>

    TypeName (String id)
    {
        super(id);
    }

    TypeName (String id, NameNode next)
    {
        super(id, next);
    }

    TypeName (NameNode nameNode)
    {
        // Shares the source node's id and next link rather than copying the chain.
        super(nameNode._id, nameNode._next);
    }

    public int getNodeType()
    {
        return 111;
    }

    public List<Type> getTypeArguments()
    {
        if (_typeArgs==null) {
            return Collections.emptyList();
        } else if (_typeArgs instanceof List) {
            // Returns a read-only view of the stored list, so later changes to that list show
            // through.
            return Collections.unmodifiableList((List)_typeArgs);
        } else {
            List<Type> result =
                new ArrayList<Type>(1);
            result.add((Type)_typeArgs);
            return result;
        }
    }

    public boolean hasTypeArguments()
    {
        if (_typeArgs==null) {
            return false;
        } else if (_typeArgs instanceof List) {
            return !(((List)_typeArgs).isEmpty());
        } else {
            return true;
        }
    }

    /**
     * An empty list leaves any earlier arguments in place, and a list of two or more is kept as
     * given rather than copied; for example [String] stores the String type alone, while [K, V]
     * stores the list. The read-only check runs only with assertions enabled.
     */
    void setTypeArguments(List typeArgs)
    {
        assert ! _readOnly : new UnsupportedOperationException("read-only object");
        int size = typeArgs.size();
        switch (size) {
        case 0:
            return;
        case 1:
            _typeArgs = typeArgs.get(0);
            break;
        default:
            _typeArgs = typeArgs;
            break;
        }
    }

    public List<IAstNode> getChildren()
    {
        List<IAstNode> kids = new ArrayList<IAstNode>(5);
        // Type arguments are appended after whatever the inherited call adds.
        super.getChildren(kids);
        if (_typeArgs==null) {
            return kids;
        } else if (_typeArgs instanceof List) {
            kids.addAll((List)_typeArgs);
        } else {
            kids.add((IAstNode)_typeArgs);
        }
        return kids;
    }
}
