/*
 * Base of every Javadoc tree node: by default a leaf with no children, which content-bearing
 * subclasses override. print writes a node and its whole subtree to standard error, depth first,
 * one line per node giving its class name and offsets.
 */
package javelin.java.javadoc.ast;

import com.bea.compiler.AstNode;
import com.bea.languages.java.javadoc.ast.IJavaDocAstNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class JavaDocNode extends AstNode implements IJavaDocAstNode
{
    JavaDocNode() {
        // nothing to do
    }
    
    public List getChildren() {
        return Collections.EMPTY_LIST;
    }

    public boolean isLeaf() {
        return true;
    }
    
    public void print() {
        System.err.println(
            getClass().getName() + "(" + getStartingOffset() + 
            "," + getEndingOffset() + ")");
        
        for (Iterator it = getChildren().iterator(); it.hasNext(); ) {
            JavaDocNode node = (JavaDocNode)it.next();
            node.print();
        }
    }
}
