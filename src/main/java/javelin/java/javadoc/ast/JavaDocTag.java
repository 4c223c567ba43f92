/*
 * Node for a block tag such as @param; its type and spelling come from its first token. The parser
 * sets the name and appends description nodes, and each call moves the last token so the range
 * covers the whole tag. reportErrors checks the content each tag type needs. Types 2, 3 and 10
 * need a name, and those and types 0, 4, 5, 9 and 11 need a non-blank description.
 */
package javelin.java.javadoc.ast;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IToken;
import com.bea.languages.java.javadoc.ast.IJavaDocTag;

import java.util.ArrayList;
import java.util.List;

import javelin.Ast;
import javelin.java.javadoc.JavaDocFormatter;

public class JavaDocTag extends JavaDocNode implements IJavaDocTag {
    private String       _name;
    private List         _description;
    
    public JavaDocTag(IToken id) {
        _first = id;
        _last  = id;
    }
    
    public int getNodeType() {
        return 3;
    }

    public int getTagType() {
        // The tag type is the first token's type. The parser passes tokens of types 0 to 13 here.
        return _first.getType();
    }
    
    public String getTagName() {
        return _first.getLexeme();
    }
    
    public boolean hasName() {
        return _name != null;
    }
    
    public String getName() {
        return _name;
    }
    
    public List getDescription() {
        return _description;
    }
    
    /**
     * Each call replaces the name, so when several name tokens come, only the last is kept.
     */
    public void setName(IToken nameToken) {
        _name = nameToken.getLexeme();
        _last = nameToken;
    }
    
    public void addToDescription(JavaDocNode node) {
        if (_description == null) {
            _description = new ArrayList();
        }
        
        _description.add(node);
        _last = node.getLastToken();
    }
    
    public String toString() {
        return JavaDocFormatter.formatJavaDocTag(this, "");
    }

    public List getChildren() {
        List result = new ArrayList();
        
        if (_description != null) {
            result.addAll(_description);
        }
        
        return result;
    }
    
    public boolean isLeaf() {
        return false;
    }

    /**
     * A description of blank text only is none.
     */
    private boolean hasDescription() {
        if (_description != null) {
            for (Object node : _description) {
                // Any non-text node, such as an inline tag, counts as a description. Text counts
                // only if it holds non-whitespace.
                if (! (node instanceof JavaDocText) || node.toString().trim().length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public void reportErrors(Ast ast) {
        // Type 12 is an unknown tag. "@returns" gets its own warning instead of the user-tag note.
        if (getTagType() == 12) {
            String s = getTagName();
            
            if (s.equals("@returns")) {
                ast.addDiagnostic(this, "javadoc.tag.returns-tag",
                        null, Diagnostic.Severity.WARNING);
            } else {
                ast.addDiagnostic(this, "javadoc.tag.user-tag",
                        new Object[] {s}, Diagnostic.Severity.INFO);
            }
        } else if (getTagType() == 13) {
            // The parser never calls parseTag for type 13, so such a tag has neither name nor
            // description.
            ast.addDiagnostic(this, "javadoc.tag.empty-tag",
                    null, Diagnostic.Severity.INFO);
        } else if (getTagType() == 2 ||
                   getTagType() == 10) {
            if (_name == null) {
                ast.addDiagnostic(this, "javadoc.tag.missing-exception-name",
                        null, Diagnostic.Severity.WARNING);
            }
            
            if (! hasDescription()) {
                ast.addDiagnostic(this, "javadoc.tag.missing-content",
                        null, Diagnostic.Severity.WARNING);
            }                
        } else if (getTagType() == 3) {
            if (_name == null) {
                ast.addDiagnostic(this, "javadoc.tag.missing-param-name",
                        null, Diagnostic.Severity.WARNING);
            }
            
            if (! hasDescription()) {
                ast.addDiagnostic(this, "javadoc.tag.missing-content",
                        null, Diagnostic.Severity.WARNING);
            }                
        } else if (getTagType() == 0 ||
                   getTagType() == 4 ||
                   getTagType() == 5 ||
                   getTagType() == 9 ||
                   getTagType() == 11) {
            if (! hasDescription()) {
                ast.addDiagnostic(this, "javadoc.tag.missing-content",
                        null, Diagnostic.Severity.WARNING);
            }                
        }
    }
}
