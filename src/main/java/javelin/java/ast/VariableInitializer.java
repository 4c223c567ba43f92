/*
 * Holds the right-hand side of a variable declaration, which is either a single expression or an
 * array initializer. The _isArray flag records which form is in use, and getChildren returns
 * whichever field is set.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IVariableInitializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VariableInitializer extends JavaNode 
                                       implements IVariableInitializer {

    /**
     * Set by the constructors and setters to match the field they fill; the no-argument
     * constructor leaves it false with both fields null.
     */
    private boolean _isArray;
    private Expression _initExpr;
    private ArrayInitializer _arrayInit;
    

    public VariableInitializer(Expression initExpr)
    {
        _isArray=false;
        _initExpr = initExpr;
    }

    public VariableInitializer(ArrayInitializer arrayInit)
    { 
        _isArray = true;
        _arrayInit = arrayInit;
    }

    VariableInitializer()
    {
    }

    public int getNodeType()
    { 
        return 17; 
    }

    public boolean isArray() 
    {
        return _isArray;
    }

    public Expression getInitializerExpression() 
    {
        return _initExpr;
    }
    
    void setInitializerExpression(Expression expr) 
    {
        // The asserts keep the two forms apart: with assertions enabled, a setter fails when the
        // other form is already set, so a node cannot hold both.
        assert _arrayInit==null : "this is an array initializer";
        _initExpr = expr;
        _isArray = false;
    }
    
    public ArrayInitializer getArrayInitializer() 
    {
        return _arrayInit;
    }

    void setArrayInitializer(ArrayInitializer init) 
    {
        assert _initExpr==null : " this is not a non-array initializer";
        _arrayInit = init;
        _isArray = true;
    }

    public List<IAstNode> getChildren() {
        // At most one child is reported, and the plain expression is checked first, so it takes
        // precedence over the array initializer.
        if (_initExpr != null) {
            ArrayList<IAstNode> singleItemList =
                new ArrayList<IAstNode>(1);
            singleItemList.add(_initExpr);
            return singleItemList;
        } else if (_arrayInit != null) {
            ArrayList<IAstNode> singleItemList =
                new ArrayList<IAstNode>(1);
            singleItemList.add(_arrayInit);
            return singleItemList;
        } else {
            return Collections.emptyList();
        }
    }
}
