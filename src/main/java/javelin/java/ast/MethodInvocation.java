/*
 * Represents one method call in the syntax tree: the called name, an optional receiver given as a
 * class name or as an expression, an optional super qualifier, the argument expressions, the comma
 * tokens between them and any explicit type arguments. Package-private setters fill the node while
 * it is writable, and public getters return read-only views, or empty lists where a part is
 * missing. Type arguments are stored compactly as nothing, one Type or a List, and
 * getTypeArguments, hasTypeArguments and getChildren each decode that same encoding.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IMethodInvocation;
import com.bea.languages.java.ast.IName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MethodInvocation extends Expression implements IMethodInvocation
{
    public int getNodeType ( )
    {
        return 50;
    }


    public NameNode getClassName ( )
    {
        return _className;
    }


    void setClassName ( NameNode name )
    {
        // Setters check the read-only flag only when assertions are enabled; otherwise the write
        // goes through.
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _className = name;
    }


    public Expression getClassExpression ( )
    {
        return _classExpr;
    }


    void setClassExpression ( Expression expr )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _classExpr = expr;
    }


    public NameNode getMethodName ( )
    {
        return _methodName;
    }


    void setMethodName ( NameNode name )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _methodName = name;
    }


    /**
     * A call counts as super-qualified exactly when a super name node has been set; passing null
     * to setSuper clears it.
     */
    public boolean isSuper ( )
    {
        return _superNode != null;
    }


    void setSuper ( NameNode superNode )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _superNode = superNode;
    }


    public IName getSuperNode ( )
    {
        return _superNode;
    }


    /**
     * Returns an unmodifiable view over the list given to setArguments, not a copy, so later
     * changes to that list show through.
     */
    public List<Expression> getArguments ( )
    {
        if (_arguments == null)
            return Collections.<Expression>emptyList();

        return Collections.<Expression>unmodifiableList(_arguments);
    }


    public int getNumArguments ( )
    {
        return _arguments == null ? 0 : _arguments.size();
    }


    void setArguments ( List<Expression> args )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _arguments = args;
    }


    void setCommaLocation ( List<IToken> commaLocation )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _commaLocation = commaLocation;
    }


    public List getCommaLocation ( )
    {
        if (_commaLocation == null)
            return Collections.EMPTY_LIST;

        return Collections.unmodifiableList(_commaLocation);
    }


    /**
     * Decodes _typeArgs: null gives an empty list, a List gives a read-only view of it, and a
     * single Type is wrapped in a new one-element list that the caller may modify.
     */
    public List<Type> getTypeArguments ( )
    {
        if (_typeArgs == null)
            return Collections.<Type>emptyList();

        if (_typeArgs instanceof List)
            return Collections.<Type>unmodifiableList((List)_typeArgs);

        List<Type> result = new ArrayList<Type>(1);
        result.add((Type)_typeArgs);
        return result;
    }


    /**
     * typeArgs must not be null. An empty list leaves any earlier value untouched, one element is
     * stored bare, and two or more keep the list itself; for example [T] stores T, and
     * getTypeArguments later rebuilds [T] from it.
     */
    void setTypeArguments ( List<Type> typeArgs )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");

        switch (typeArgs.size())
        {
            case 0 :
                break;  // do nothing
            case 1 :
                _typeArgs = typeArgs.get(0);
                break;
            default :
                _typeArgs = typeArgs;
                break;
        }
    }


    public boolean hasTypeArguments ( )
    {
        if (_typeArgs == null)
            return false;

        if (_typeArgs instanceof List)
            return !((List)_typeArgs).isEmpty();

        return true;
    }


    /**
     * Children come in a fixed order: type arguments, receiver expression, super name, class name,
     * method name, then arguments, with absent parts skipped.
     */
    public List<IAstNode> getChildren ( )
    {
        List<IAstNode> kids = new ArrayList<IAstNode>();

        if (_typeArgs != null)
        {
            if (_typeArgs instanceof List) kids.addAll((List)_typeArgs);
            else                           kids.add((IAstNode)_typeArgs);
        }

        if (_classExpr  != null) kids.add(_classExpr );
        if (_superNode  != null) kids.add(_superNode );
        if (_className  != null) kids.add(_className );
        if (_methodName != null) kids.add(_methodName);
        if (_arguments  != null) kids.addAll(_arguments);

        return kids;
    }


    private NameNode       _className;
    private Expression     _classExpr;
    private NameNode       _methodName;
    private NameNode       _superNode;
    private List<Expression> _arguments;
    private List<IToken>   _commaLocation;
    // null, a Type, or a List
    private Object         _typeArgs = null;
}
