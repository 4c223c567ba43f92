/*
 * Node for an inline tag, built by the parser one token at a time. The constructor takes the
 * opening token. Each setter and description add then moves the last token forward, so the node's
 * range grows as parsing goes on. reportErrors checks the tag token, both braces and, for some tag
 * types, whether a target is missing or a description is given.
 */
package javelin.java.javadoc.ast;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IToken;
import com.bea.languages.java.javadoc.ast.IJavaDocInlineTag;

import java.util.ArrayList;
import java.util.List;

import javelin.Ast;
import javelin.java.javadoc.JavaDocFormatter;
import javelin.java.javadoc.JavaDocLexer;

public class JavaDocInlineTag extends JavaDocNode
    implements IJavaDocInlineTag {

    /**
     * Null until setTag runs; getTagType then gives -1 and getTagName gives null.
     */
    private IToken _tag;
    private String _target;
    private List _description;
    
    public JavaDocInlineTag(IToken id) {
        _first = id; // open brace
        _last  = id; // also open brace
    }
    
    public int getNodeType() {
        return 4;
    }

    public int getTagType() {
        return _tag == null ? -1 : _tag.getType();
    }    
    
    public String getTagName() {
        return _tag == null ? null : _tag.getLexeme();
    }
    
    public IToken getTagToken() {
        return _tag;
    }
    
    public String getTarget() {
        return _target;
    }
    
    public boolean hasTarget() {
        return _target != null;
    }
    
    public List getDescription() {
        return _description;
    }
    
    /**
     * Each setter overwrites _last, so calls must follow source order. The parser calls setTag,
     * then setTarget, then the description adds, then setRbrace.
     */
    public void setTag(IToken tag) {
        _tag  = tag;
        _last = tag;
    }
    
    /**
     * Only the lexeme is kept; the token itself becomes the node's end.
     */
    public void setTarget(IToken targetToken) {
        _target = targetToken.getLexeme();
        _last   = targetToken;
    }
    
    public void addToDescription(JavaDocNode node) {
        if (_description == null) {
            _description = new ArrayList();
        }
        
        _description.add(node);
        _last = node.getLastToken();
    }
    
    public void setRbrace(IToken rbrace) {
        _last = rbrace;
    }
    
    /**
     * Only description nodes are children; the tag and target tokens are not.
     */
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
    
    public String toString() {
        return JavaDocFormatter.formatJavaDocInlineTag(this, "");
    }

    /**
     * A missing tag, or a block tag, stops all later checks.
     */
    public void reportErrors(Ast ast) {
        if (_tag == null) {
            ast.addDiagnostic(this, "javadoc.inline-tag.missing-tag",
                    null, Diagnostic.Severity.WARNING);
            return;
        }
        
        // 12 and 13 are an unknown and an empty tag, reported below
        if (! JavaDocLexer.isInlineTagToken(getTagType()) && getTagType() != 12 && getTagType() != 13) {
            ast.addDiagnostic(this, "javadoc.inline-tag.normal-tag",
                    new Object[] {getTagName()}, Diagnostic.Severity.WARNING);
            return;
        }
        
        // 23 is the opening brace token
        if (_first.getType() != 23) {
            ast.addDiagnostic(this, "javadoc.inline-tag.missing-opening-brace",
                    null, Diagnostic.Severity.WARNING);
        }
        
        // 24 is the closing brace token
        if (_last.getType() != 24) {
            ast.addDiagnostic(this, "javadoc.inline-tag.missing-closing-brace",
                    null, Diagnostic.Severity.WARNING);
        }
        
        if (getTagType() == 12) {
            ast.addDiagnostic(this, "javadoc.inline-tag.user-tag",
                    new Object[] {getTagName()}, Diagnostic.Severity.INFO);
        } else if (getTagType() == 13) {
            ast.addDiagnostic(this, "javadoc.inline-tag.empty-tag",
                    null, Diagnostic.Severity.INFO);
        } else if (getTagType() == 20 ||
                   getTagType() == 21) {
            // Tag types 20 and 21 need a target.
            if (_target == null) {
                ast.addDiagnostic(this, "javadoc.inline-tag.missing-link-target",
                        null, Diagnostic.Severity.WARNING);
            }
        } else if (getTagType() == 19 ||
                   getTagType() == 18) {
            // Tag types 18 and 19 report any description at all.
            if (_description != null) {
                ast.addDiagnostic(this, "javadoc.inline-tag.description-ignored",
                        null, Diagnostic.Severity.WARNING);
            }
        }
    }
}
