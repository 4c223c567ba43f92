/*
 * Expression node that holds one Type, fixed at construction in a final field; its only child is
 * that type, or it has none when the type is null.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IClassLiteral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClassLiteral
    extends Expression
    implements IClassLiteral
{
    ClassLiteral(Type type)
    {
        _classType = type;
    }
    
    @Override
    public int getNodeType()
    {
        return 44;
    }
    
    public Type getClassType()
    {
        return _classType;
    }

    @Override
    public List<IAstNode> getChildren()
    {
        if (_classType == null)
        {
            return Collections.emptyList();
        }
        
        List<IAstNode> kid = new ArrayList<IAstNode>(1);
        kid.add(_classType);
        
        return kid;
    }
        
    private final Type _classType;
}
