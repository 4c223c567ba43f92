/*
 * Statement node holding a condition expression, a body statement and a separately stored token,
 * filled through package-private setters after the no-argument constructor.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IDoStatement;

import java.util.ArrayList;
import java.util.List;

public final class DoStatement
    extends Statement
    implements IDoStatement
{
    DoStatement() { }
    
    @Override
    public int getNodeType() { return 31; }
    
    public Expression getCondition() { return _condition; }
    
    public Statement getStatement() { return _statement; }
    
    /**
     * Lists the condition before the statement and skips either one when it is null; the token
     * from setWhileToken is not a child.
     */
    @Override
    public List<IAstNode> getChildren()
    {
        List<IAstNode> kids = new ArrayList<IAstNode>();
        
        if (_condition != null)
        {
            kids.add(_condition);
        }
        
        if (_statement != null)
        {
            kids.add(_statement);
        }
        
        return kids;
    }
    
    void setCondition(Expression expr) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _condition = expr;
    }
    
    void setStatement(Statement stmt) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _statement = stmt;
    }
    
    void setWhileToken(IToken whileToken) {
        _whileToken = whileToken;
    }
    
    public IToken getWhileToken() {
        return _whileToken;
    }
    
    private Expression _condition;
    private Statement _statement;
    /**
     * Starts null, so getWhileToken returns null until setWhileToken is called.
     */
    private IToken _whileToken = null;
}
