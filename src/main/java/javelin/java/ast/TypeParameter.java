/*
 * Holds one generic type parameter: a type-variable name plus an optional list of class or
 * interface bounds. Fields are filled through package-private setters while the node is writable
 * and are read through getters that never expose a writable bounds list.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.ITypeParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TypeParameter extends JavaNode implements ITypeParameter {

    private NameNode _typeVariable=null;
    private List<ClassOrInterfaceType> _bounds;

    public TypeParameter()
    {
    }

    public int getNodeType()
    {
        return 110;
    }

    public NameNode getTypeVariable()
    {
        return _typeVariable;
    }
    /**
     * An unset bounds list reads as empty; otherwise callers get a read-only view of the list
     * passed to setBounds, which is kept rather than copied.
     */
    public List<ClassOrInterfaceType> getBounds()
    {
        if (_bounds==null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(_bounds);
        }
    }

    void setTypeVariable(NameNode typeVar)
    {
        assert ! _readOnly : new UnsupportedOperationException("read-only object");
        _typeVariable=typeVar;
    }

    void setBounds(List<ClassOrInterfaceType> bounds)
    {
        assert ! _readOnly : new UnsupportedOperationException("read-only object");
        _bounds = bounds;
    }

    /**
     * Children come in source order, the variable name first and then each bound, skipping
     * whatever is unset.
     */
    public List<IAstNode> getChildren()
    {
        List<IAstNode> kids = new ArrayList<IAstNode>(5);
        if (_typeVariable!=null) kids.add(_typeVariable);
        if (_bounds!=null) kids.addAll(_bounds);
        return kids;
    }

}
