/*
 * Statement node that wraps a single class declaration so that a type declaration can stand where
 * a statement is expected; its only child is that declaration.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.IClassDeclarationStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClassDeclarationStatement
    extends Statement
    implements IClassDeclarationStatement
{
    ClassDeclarationStatement(ClassDeclaration declaration)
    {
        _declaration = declaration;
    }
    
    public IClassDeclaration getClassDeclaration() { return _declaration; }
    
    @Override
    public int getNodeType()
    {
        return 19;
    }
    
    @Override
    public List<IAstNode> getChildren()
    {
        // A null declaration yields the shared empty list instead of a list that holds null.
        if (_declaration == null)
        {
            return Collections.emptyList();
        }
        
        List<IAstNode> singleItemList = new ArrayList<IAstNode>(1);
        singleItemList.add(_declaration);
        return singleItemList;
    }
        
    private ClassDeclaration _declaration;
}
