/*
 * Root node of a parsed Javadoc comment. It holds first-sentence content, body content and block
 * tags in three lists that are created on first add. Once the parser has filled them,
 * computeTokenRange must run so the node's first and last tokens span its content before offsets
 * are read. reportErrors warns about repeated tags of types 1, 4 and 9, adding the warnings to the
 * tree. check compares @param and @return tags against a method and adds diagnostics to a separate
 * list.
 */
package javelin.java.javadoc.ast;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.DiagnosticResourceCache;
import com.bea.compiler.IAstNode;
import com.bea.languages.java.javadoc.ast.IJavaDocComment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javelin.Ast;
import javelin.java.JavaLocator;
import javelin.java.JavaScope;
import javelin.java.javadoc.JavaDocFormatter;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;

public class JavaDocComment extends JavaDocNode implements IJavaDocComment {
    /**
     * Each list stays null until its first add, so getters return null, not an empty list, for a
     * section never filled.
     */
    private List<JavaDocNode> _firstSentence;
    private List<JavaDocNode> _body;
    private List<JavaDocTag>  _tags;

    public JavaDocComment() {
        // nothing to do
    }
    
    public List getFirstSentence() {
        // A fresh copy, so callers cannot change the node's content through it.
        return _firstSentence == null ? null : new ArrayList(_firstSentence);
    }
    
    public List getBody() {
        return _body == null ? null : new ArrayList(_body);
    }
    
    public List getTags() {
        return _tags == null ? null : new ArrayList(_tags);
    }
    
    /**
     * Children come in document order: first sentence, then body, then tags.
     */
    public List<IAstNode> getChildren() {
        List<IAstNode> result = new ArrayList<IAstNode>();
        
        if (_firstSentence != null) {
            result.addAll(_firstSentence);
            
            // Body nodes are only included when a first sentence exists. The parser only writes to
            // the body after a first sentence has ended, so parsed comments lose nothing.
            if (_body != null) {
                result.addAll(_body);
            }
        }
        
        if (_tags != null) {
            result.addAll(_tags);
        }
        
        return result;
    }

    /**
     * Type 1. JavaDocCodeHelper returns no completions when this root is the innermost node at the
     * cursor.
     */
    public int getNodeType() {
        return 1;
    }

    public boolean isLeaf() {
        return false;
    }
    
    public void addToFirstSentence(JavaDocNode node) {
        if (_firstSentence == null) {
            _firstSentence = new ArrayList<JavaDocNode>();
        }
        
        _firstSentence.add(node);
    }
    
    public void addToBody(JavaDocNode node) {
        if (_body == null) {
            _body = new ArrayList<JavaDocNode>();
        }
        
        _body.add(node);
    }

    public void addTag(JavaDocTag tag) {
        if (_tags == null) {
            _tags = new ArrayList<JavaDocTag>();
        }
        
        _tags.add(tag);
    }
    
    /**
     * Warns once per extra occurrence, so three tags of type 9 give two multiple-since warnings.
     * Each warning is placed on the whole comment, not on the repeated tag.
     */
    public void reportErrors(Ast ast) {
        if (_tags == null) {
            return;
        }

        boolean deprecatedSeen = false;
        boolean returnSeen     = false;
        boolean sinceSeen      = false;
        
        int len = _tags.size();
        
        for (int i = 0; i < len; ++i) {
            int tagId = _tags.get(i).getTagType();
            
            if (tagId == 1) {
                if (deprecatedSeen) {
                    ast.addDiagnostic(
                            this,
                            "javadoc.comment.multiple-deprecated",
                            null, // args
                            Diagnostic.Severity.WARNING);
                }
                
                deprecatedSeen = true;
            } else if (tagId == 4) {
                if (returnSeen) {
                    ast.addDiagnostic(
                            this,
                            "javadoc.comment.multiple-return",
                            null, // args
                            Diagnostic.Severity.WARNING);
                }
                
                returnSeen = true;
            }
            else if (tagId == 9) {
                if (sinceSeen) {
                    ast.addDiagnostic(
                            this,
                            "javadoc.comment.multiple-since",
                            null, // args
                            Diagnostic.Severity.WARNING);
                }
                
                sinceSeen = true;
            }
        }
        
    }
    
    
    /**
     * Sets _first and _last to the earliest and latest tokens over all three sections. Nodes are
     * compared by offset, so the order in which sections are scanned does not matter. With no
     * content at all, both tokens are left as they were.
     */
    void computeTokenRange() {
        if (_firstSentence != null) {
            computeTokenRange(_firstSentence);
        }
        
        if (_body != null) {
            computeTokenRange(_body);
        }

        if (_tags != null) {
            computeTokenRange(_tags);
        }
    }
    
    /**
     * The first node seeds both ends, and later nodes only widen them. For example, nodes at 3..10
     * and 12..20 give a range of 3..20.
     */
    void computeTokenRange(List list) {
        int size = list.size();
        JavaDocNode node;
        
        for (int i = 0; i < size; ++i) {
            node = (JavaDocNode) list.get(i);
            
            if (_first == null) {
                _first = node.getFirstToken();
                _last  = node.getLastToken();
            } else {
                if (node.getStartingOffset() < _first.getStartingOffset()){
                    _first = node.getFirstToken();
                }
                
                if (node.getEndingOffset() > _last.getEndingOffset()){
                    _last  = node.getLastToken();
                }
            }
        }
    }
    
    public String toString() {
        return JavaDocFormatter.formatJavaDocComment(this, "");
    }    
    
    public void check(DiagnosticList diags,
                      JavaScope scope,
                      JavaLocator locator,
                      IMethod method) {
        
        // test that the parameter tags in the Javadoc are consistent with
        // the actual parameters
        List<JavaDocTag> paramTags = getTags(3, true);
        List formalNames           = method.getParameterNames();
        int numParamTags           = paramTags.size();
        
        // check for params that name no parameter; the tags may come in any order
        Set<String> tagNames = new HashSet<String>();
        // Every tag is tested on its own, so two tags naming the same non-parameter give two
        // extra-param notes.
        for (int i = 0; i < numParamTags; ++i) {
            JavaDocTag tag = paramTags.get(i);
            tagNames.add(tag.getName());
            
            if (! formalNames.contains(tag.getName())) {
                addDiagnostic(diags, tag, 
                        "javadoc.comment.extra-param", 
                        Diagnostic.Severity.INFO);
            }
        }
        
        // check for missing params
        if (numParamTags != 0 && ! tagNames.containsAll(formalNames)) {
            addDiagnostic(diags, this, 
                    "javadoc.comment.missing-params", 
                    Diagnostic.Severity.INFO);
        }
        
        // now check the return tag
        ITypeInfo returnType = method.getReturnType();
        
        // A null return type takes the void branch, so any @return is then flagged.
        if (returnType != null && ! returnType.isVoidType()) {
            /*
             * Method declares a non-void return, so any return tag in the
             * JavaDoc is considered ok.  If there is no return tag, that's
             * often OK too.
             */
            getTags(4, false);
        } else {
            /*
             * Method declares void return, so any return tag is invalid.
             */
            List<JavaDocTag> returnTags = getTags(4, false);
            
            // Only the first @return tag gets the warning.
            if (returnTags.size() > 0) {
                addDiagnostic(diags, returnTags.get(0), 
                        "javadoc.comment.invalid-return-tag", 
                        Diagnostic.Severity.WARNING);
            }
        }
    }
    
    /**
     * Filters tags by type, optionally dropping tags without a name or naming a type parameter
     * ("<T>"). Never returns null; an absent tag list gives an empty result.
     */
    private List<JavaDocTag> getTags(int type, boolean requireName) {
        List<JavaDocTag> result = new ArrayList<JavaDocTag>();
        
        List allTags = getTags();
        
        if (allTags != null) {
            int len = allTags.size();
            
            for (int i = 0; i < len; ++i) {
                JavaDocTag tag = (JavaDocTag)allTags.get(i);
                int tagType = tag.getTagType();
                
                if (tagType == type) {
                    String name = tag.getName();
                    
                    // && binds tighter than ||, so with requireName false every tag of the type
                    // passes. Otherwise the name must be non-null and must not start with '<'.
                    if (! requireName || name != null && name.charAt(0) != '<') {
                        result.add(tag);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Builds a localized diagnostic spanning the node's offsets. Its line and column are taken
     * from the start offset through the list's line info.
     */
    private void addDiagnostic(DiagnosticList diags, 
                               JavaDocNode node,
                               String mesgId,
                               Diagnostic.Severity severity,
                               Object... mesgArgs) {
        
        DiagnosticResourceCache resources = diags.getLanguage().getDiagnosticResources();
        String mesg = resources.localize(mesgId, mesgArgs);
        int startingOffset = node.getStartingOffset();
        int endingOffset   = node.getEndingOffset();
        int startingLine   = diags.getLineInfo().getLine(startingOffset);
        int startingColumn = diags.getLineInfo().getColumn(startingOffset);
        
        Diagnostic diag = new Diagnostic(mesg,
                mesgId,
                severity,
                startingOffset,
                endingOffset,
                startingLine,
                startingColumn);
        
        diags.add(diag);
    }
    
    /**
     * True on the first tag of type 1, the type reportErrors counts as deprecated. False when
     * there are no tags.
     */
    public boolean hasDeprecatedTag() {
        if (_tags == null || _tags.isEmpty()) {
            return false;
        }
        
        final int size = _tags.size();
        for (int i = 0; i < size; ++i) {
            final JavaDocTag tag = _tags.get(i);
            if (tag.getTagType() == 1) {
                return true;
            }
        }
        return false;
    }
}
