/*
 * Expression node for an explicit constructor call. It is made with the no-argument constructor
 * and filled through package-private setters that assert the read-only flag is clear. It records
 * an optional class expression, a super or a this name node, arguments with their comma tokens,
 * and type arguments held as a bare Type or a List<Type> in one Object field. toStatement wraps
 * the node in a StatementExpression that spans the same tokens.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IConstructorInvocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ConstructorInvocation
    extends Expression
    implements IConstructorInvocation
{
    ConstructorInvocation() { }
    
    @Override
    public int getNodeType()  { return 15; }
    
    public Expression getClassExpression() { return _classExpr; }
    
    /**
     * Decided only by whether a super node was set, so a node with neither node set reports false,
     * the same as a this call.
     */
    public boolean isSuper() { return _super != null; }
    
    public NameNode getSuperNode() { return _super; }
    
    public NameNode getThisNode() { return _this; }
    
    public List<Expression> getArguments()
    {
        if (_arguments == null) {
            return Collections.emptyList();
        }
        
        return Collections.unmodifiableList(_arguments);
    }
    
    public int getNumArguments() {
        return (_arguments == null) ? 0 : _arguments.size();
    }
    
    public List<IToken> getCommaLocation() {
        if (_commaLocation == null) {
            return Collections.emptyList();
        }
        
        return Collections.unmodifiableList(_commaLocation);
    }
    
    /**
     * A bare Type comes back in a new, modifiable one-element list, and the list form comes back
     * as a read-only view.
     */
    public List<Type> getTypeArguments() {
        if (_typeArgs == null) {
            return Collections.emptyList();
        }
        else if (_typeArgs instanceof List<?>) {
            return Collections.unmodifiableList((List<Type>) _typeArgs);
        }
        else {  // it must be a Type
            List<Type> result = new ArrayList<Type>(1);
            result.add((Type) _typeArgs);
            return result;
        }
    }

    /**
     * Children come in this order: type arguments, class expression, super node, this node,
     * arguments. Absent parts are skipped and comma tokens are left out.
     */
    @Override
    public List<IAstNode> getChildren() {
        List<IAstNode> kids = new ArrayList<IAstNode>(8);

        if (_typeArgs != null)
        {
            if (_typeArgs instanceof List<?>) {
                kids.addAll((List<IAstNode>) _typeArgs);
            }
            else {  // it must be a Type
                kids.add((IAstNode) _typeArgs);            
            }
        }

        if (_classExpr != null) {
            kids.add(_classExpr);
        }
        
        if (_super != null) {
            kids.add(_super);
        }
        
        if (_this != null) {
            kids.add(_this);
        }
        
        if (_arguments != null) {
            kids.addAll(_arguments);
        }
        
        return kids;
    }
    
    void setClassExpression(Expression expr) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _classExpr = expr;
    }
    
    void setSuperNode(NameNode superNode) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _super = superNode;
    }
    
    void setThisNode(NameNode thisNode) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _this = thisNode;
    }
    
    /**
     * Requires non-null args, because args.size() is read; the first batch sizes the new list to
     * that batch.
     */
    void addArguments(List<Expression> args) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (_arguments == null) {
            _arguments = new ArrayList<Expression>(args.size());
        }
        
        _arguments.addAll(args);
    }
    
    void addArgument(Expression arg) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (_arguments == null) {
            _arguments = new ArrayList<Expression>(4);
        }
        
        _arguments.add(arg);
    }
    
    /**
     * Null or empty input returns before the switch and leaves any earlier value. One type, as in
     * <T>, is stored bare, and two or more keep the caller's list without copying.
     */
    void setTypeArguments(List<Type> typeArgs) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (typeArgs == null || typeArgs.isEmpty()) {
            return;
        }
         
        switch (typeArgs.size()) {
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
    
    void setCommaLocation(List<IToken> commaLocation) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _commaLocation = commaLocation;
    }
    
    public boolean hasTypeArguments() {
        if (_typeArgs == null) {
            return false;
        }
        else if (_typeArgs instanceof List<?>) {
            return !((List<Type>) _typeArgs).isEmpty();
        }
        else {  // it must be a Type
            return true;
        }
    }
    
    /**
     * Copies the first and last tokens held at call time so the new statement covers the same
     * source span as this expression.
     */
    public Statement toStatement() {
        Statement stmt = new StatementExpression(this);
        stmt.setFirstToken(_first);
        stmt.setLastToken(_last);
        return stmt;
    }
    
    private Expression _classExpr;
    private NameNode _super;
    private NameNode _this;
    private List<Expression> _arguments;
    private List<IToken> _commaLocation;

    private Object /*Type | List<Type>*/ _typeArgs = null;
}
