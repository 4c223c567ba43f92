package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IContinueStatement;

import java.util.Collections;
import java.util.List;

/**
 * Node for a continue statement. The label is kept as a plain string and never appears among
 * children; the target statement, when set, encloses this one and is not a child either.
 */
public final class ContinueStatement
    extends Statement
    implements IContinueStatement
{
    ContinueStatement() { }
    
    @Override
    public int getNodeType()
    {
        return 35;
    }
    
    public String getLabel()
    {
        return _label;
    }
    
    public Statement getTarget()
    {
        return _target;
    }
    
    void setLabel(String label) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _label = label;
    }
    
    void setTarget(Statement target) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _target = target;
    }

    @Override
    public List<IAstNode> getChildren()
    {
        return Collections.emptyList();
    }
    
    private String _label;
    private Statement _target;
}
