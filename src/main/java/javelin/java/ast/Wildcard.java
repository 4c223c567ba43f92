/*
 * Represents a wildcard type argument with an optional extends or super bound. It is a Type with
 * type code 11, and the last setter called decides both the bound and its direction.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IWildcard;

import java.util.ArrayList;
import java.util.List;

public class Wildcard extends Type implements IWildcard{

    Wildcard()
    {
        super(11);
    }
    private ClassOrInterfaceType _type= null;
    private boolean _isLowerBound;

    public int getNodeType()
    {
        return 109;
    }
    /**
     * With no bound set, hasBounds is false yet isExtends is true, because _isLowerBound defaults
     * to false; only setSuper makes isSuper true.
     */
    public boolean hasBounds()
    {
        return _type!=null;
    }

    public boolean isSuper()
    {
        return _isLowerBound;
    }


    public boolean isExtends()
    {
        return !_isLowerBound;
    }

    public ClassOrInterfaceType getBound()
    {
        return _type;
    }

    void setExtends(ClassOrInterfaceType type)
    {
        assert ! _readOnly : new UnsupportedOperationException("read-only object");
        _type = type;
        _isLowerBound = false;
    }

    void setSuper(ClassOrInterfaceType type)
    {
        assert ! _readOnly : new UnsupportedOperationException("read-only object");
        _type = type;
        _isLowerBound = true;
    }

    public List<IAstNode> getChildren() {
        // Sizes the list for exactly the zero or one child it will hold.
        List<IAstNode> kids = new ArrayList<IAstNode>((_type==null)?0:1);
        if (_type!=null) kids.add(_type);
        return kids;
    }
}
