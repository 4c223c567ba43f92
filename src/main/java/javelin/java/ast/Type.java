/*
 * Represents a type as an integer type code in a leaf node of the Java syntax tree; the code is
 * fixed at construction and the node never has children.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IType;

import java.util.Collections;
import java.util.List;

public class Type extends JavaNode implements IType {

    public final int typeCode;

    public Type(int typeCode)
    {
        // The range check runs only when assertions are enabled; with them disabled any int is
        // stored unchecked.
        assert isValidTypeCode(typeCode) :
            "invalid type code " + typeCode;
        this.typeCode = typeCode;
    }

    public int getNodeType() {
        return 1;
    }
    public int getTypeCode() {
        return typeCode;
    }

    public boolean isLeaf() {
        return true;
    }

    public List<IAstNode> getChildren() {
        return Collections.emptyList();
    }

    /**
     * Accepts exactly the codes 0 through 11; Wildcard passes 11 to this constructor, so that code
     * must stay accepted.
     */
    private boolean isValidTypeCode(int typecode)
    {
        switch(typecode) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
            return true;
        default:
            return false;
        }
    }

}
