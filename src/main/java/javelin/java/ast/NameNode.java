/*
 * Represents a dotted name as a linked chain that starts at the last part and follows _next back
 * toward the first qualifier, so java.lang.Object is held as Object, then lang, then java. toName
 * builds such chains from separated strings, toString and getNameParts walk them back into source
 * order, and get unwraps the error placeholder. The node carries no type arguments, and its only
 * child is its qualifier.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IGenerifiable;
import com.bea.languages.java.ast.IName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NameNode extends JavaNode implements IName, IGenerifiable
{
    public NameNode ( String id )
    {
        _id = id;
    }


    public NameNode ( String id, NameNode next )
    {
        _id   = id;
        _next = next;
    }


    public NameNode ( String id, NameNode next, IToken first, IToken last )
    {
        _id    = id;
        _next  = next;
        _first = first;
        _last  = last;
    }


    public int getNodeType ( )
    {
        return 4;
    }


    /**
     * Recurses into the qualifier first, so the chain Object, lang, java prints as
     * java.lang.Object.
     */
    public String toString ( )
    {
        if (_next != null)
            return _next + "." + _id;

        return _id;
    }


    /**
     * Counts the chain, then fills the array from its end, because the head node holds the last
     * part; for java.lang.Object count is 3, giving parts[2]=Object, parts[1]=lang and
     * parts[0]=java.
     */
    public String[] getNameParts ( )
    {
        // Get length
        int    count = 0;
        NameNode node  = this;

        while (node != null)
        {
            count++;
            node = node._next;
        }

        // Get strings
        int i = count;

        String[] parts = new String[count--];
        node = this;

        while (node != null)
        {
            parts[--i] = node._id;
            node = node._next;
        }

        return parts;
    }


    public String getID ( )
    {
        return _id;
    }


    public void setID ( String id )
    {
        assert !_readOnly : "read-only object";
        _id = id;
    }


    public NameNode getNext ( )
    {
        return _next;
    }


    void setNext ( NameNode name )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");
        _next = name;
    }


    public List<Type> getTypeArguments ( )
    {
        return Collections.<Type>emptyList();
    }


    public boolean hasTypeArguments ( )
    {
        return false;
    }


    /**
     * A node whose id is the error placeholder and that has a qualifier is replaced by that
     * qualifier; any other node, or null, is returned as is.
     */
    public static NameNode get ( NameNode name )
    {
        if (name == null)
            return null;

        // Check for <error> proxy
        if (name._next != null && name._id.equals(ERROR))
            return name._next;

        return name;
    }


    /**
     * At each step a '/' is taken as the separator if one remains, otherwise a '.', otherwise a
     * '$', and each cut piece becomes the qualifier of the rest; for java.lang.Object this builds
     * java, then lang, then Object as the head. A string with no separator yields a single node.
     */
    public static NameNode toName ( String qname )
    {
        // Turn slash/dot/dollar-separated name into AST
        NameNode n = null;

        while (true)
        {
            int index = qname.indexOf('/');

            if (index == -1)
                index = qname.indexOf('.');

            if (index == -1)
                index = qname.indexOf('$');

            if (index == -1)
                return new NameNode(qname, n);  // last part

            n     = new NameNode(qname.substring(0, index), n);
            qname = qname.substring(index + 1);
        }
    }


    public List<IAstNode> getChildren ( )
    {
        List<IAstNode> kids = new ArrayList<IAstNode>(1);
        return getChildren(kids);
    }


    /**
     * Fills the caller's list with the qualifier alone, if there is one, and returns that same
     * list.
     */
    protected List<IAstNode> getChildren ( List<IAstNode> kids )
    {
        if (_next == null)
            return kids;

        kids.add(_next);

        return kids;
    }


    // Place holder for error nodes
    public static final String ERROR               = "<error>";

    /**
     * Built through toName when the class is initialised, so each constant is a chain headed by
     * its simple name.
     */
    public static final NameNode OBJECT             = toName("java.lang.Object");
    public static final NameNode STRING             = toName("java.lang.String");
    public static final NameNode CLASS              = toName("java.lang.Class");
    public static final NameNode CLONEABLE          = toName("java.lang.Cloneable");
    public static final NameNode SERIALIZABLE       = toName("java.io.Serializable");
    public static final NameNode ANNOTATION         = toName("java.lang.annotation.Annotation");
    public static final NameNode ENUM               = toName("java.lang.Enum");
    public static final NameNode VOID               = toName("java.lang.Void");

    protected String _id;
    protected NameNode _next;
}
