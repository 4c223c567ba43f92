/*
 * Type subclass that carries one NameNode, exposed by getName and reported as its only child, or
 * as no children when the name is null; the constructor passes a fixed value to the Type
 * superclass.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IClassOrInterfaceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClassOrInterfaceType
    extends Type
    implements IClassOrInterfaceType
{
    public ClassOrInterfaceType(NameNode name)
    {
        super(9);
        _name = name;
    }
    
    @Override
    public int getNodeType() { return 2; }
    
    public NameNode getName()    { return _name; }
    
    @Override
    public List<IAstNode> getChildren() {
        if (_name == null)
        {
            return Collections.emptyList();
        }
        
        List<IAstNode> singleItemList = new ArrayList<IAstNode>(1);
        singleItemList.add(_name);
        return singleItemList;
    }
    
    private NameNode _name;
}
