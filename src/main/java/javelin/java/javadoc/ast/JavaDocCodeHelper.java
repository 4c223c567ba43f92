/*
 * Supplies editor completions inside a Javadoc comment, using the Javadoc tree it is given and
 * asking the Java code helper for parameter names. getCompletions walks down from the root to the
 * innermost node that covers the offset. It then offers tag names or parameter names, depending on
 * that node and where the cursor sits in it. getCompletionRange picks the span of text a chosen
 * completion replaces, leaving a leading "@" in place. The Java tree is reached through the Java
 * helper's locator, never stored here.
 */
package javelin.java.javadoc.ast;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.java.javadoc.ast.IJavaDocInlineTag;
import com.bea.languages.java.javadoc.ast.IJavaDocTag;

import java.util.ArrayList;
import java.util.List;

import javelin.java.HelperUtils;
import javelin.java.JavaCodeHelper;

public class JavaDocCodeHelper extends CodeHelper {
    /**
     * Block tag names offered after "@". Completions return a copy, so callers never change this
     * shared list.
     */
    private static final List BLOCK_TAGS =
        new ArrayList(12);
    /**
     * Inline tag names offered inside "{@". Like the block list, it is only copied out.
     */
    private static final List INLINE_TAGS =
        new ArrayList(7);
    
    static {
        BLOCK_TAGS.add("author");
        BLOCK_TAGS.add("deprecated");
        BLOCK_TAGS.add("exception");
        BLOCK_TAGS.add("param");
        BLOCK_TAGS.add("return");
        BLOCK_TAGS.add("see");
        BLOCK_TAGS.add("serial");
        BLOCK_TAGS.add("serialData");
        BLOCK_TAGS.add("serialField");
        BLOCK_TAGS.add("since");
        BLOCK_TAGS.add("throws");
        BLOCK_TAGS.add("version");
        INLINE_TAGS.add("code");
        INLINE_TAGS.add("docRoot");
        INLINE_TAGS.add("inheritDoc");
        INLINE_TAGS.add("link");
        INLINE_TAGS.add("linkplain");
        INLINE_TAGS.add("literal");
        INLINE_TAGS.add("value");
    }
  
    /**
     * Javadoc tree searched by findNode and by getCompletionRange.
     */
    private final IAst _ast;
    /**
     * Source of the environment, the Java tree and parameter completion.
     */
    private final JavaCodeHelper _javaCodeHelper;
    
    public JavaDocCodeHelper(IAst ast, 
                             JavaCodeHelper javaCodeHelper) {
        super(null, javaCodeHelper.getEnvironment());
        
        _ast = ast;
        _javaCodeHelper = javaCodeHelper;
    }

    /**
     * Offers tag names while the cursor is on a tag token: inline ones after "{@", block ones
     * otherwise. On a @param tag's text it offers the parameters of the declaration after the
     * comment. Anywhere else it returns null.
     */
    public List getCompletions(int offset, char c) {
        List path = findNode(offset);
        
        if (path.isEmpty()) {
            return null;
        }
        
        // The last path element is the innermost node containing the offset. The root is type 1,
        // so it falls to the default case.
        JavaDocNode last = (JavaDocNode)path.get(path.size() - 1);
        
        IToken tagToken;
        IJavaDocTag tag = null;
        
        switch (last.getNodeType()) {
        case 3: // block tag
            tagToken = last.getFirstToken();
            tag = (IJavaDocTag)last;
            break;
        
        case 4: // inline tag
            tagToken = ((IJavaDocInlineTag)last).getTagToken();
            break;
            
        default:
            return null;
        }
        
        // Both ends of the tag token count, so a cursor just after the tag name is still on it.
        if (offset >= tagToken.getStartingOffset() &&
            offset <= tagToken.getEndingOffset()) {
            return new ArrayList(last.getNodeType() == 4 ? INLINE_TAGS : BLOCK_TAGS);
        }
        
        // Only a block tag of type 3, the @param tag, gets here. For inline tags, tag stays null.
        if (tag != null && tag.getTagType() == 3) {
            IAst javaAst = _javaCodeHelper.getLocator().getAst();
            IToken commentToken = 
                javaAst.getTokenStream().getTokenAtOffset(offset, false);
            // The first token after the enclosing comment token and its annotations (node type
            // 105) is taken as the start of the declaration the comment documents.
            IToken tk = 
                HelperUtils.findNextToken(
                    javaAst, commentToken.getEndingOffset(), -1);
            List annotation;
            while (tk != null && ! (annotation = HelperUtils.findNode(
                       javaAst, tk.getStartingOffset(), new int[] {105})).isEmpty()) {
                tk = HelperUtils.findNextToken(
                    javaAst, ((IAstNode)annotation.get(0)).getEndingOffset(), -1);
            }
            // if the current method is not found, we cannot 
            // correctly seed the method's parameter list
            if (tk == null) {
                return null;
            }
            
            // Parameter names come from the Java helper, keyed by the start of the declaration's
            // first token.
            return _javaCodeHelper.getParameterCompletion(tk.getStartingOffset());
        }
        
        return null;
    }
    
    public StructureHelper.Range getCompletionRange(int offset) {
        // offset - 1 selects the token the cursor stands just after, so completing at the end of a
        // word hits that word.
        IToken token = 
            _ast.getTokenStream().getTokenAtOffset(offset - 1, false);
        
        if (token == null) {
            return null;
        }
        
        String lexeme = token.getLexeme();
        int start = token.getStartingOffset();
        int end = token.getEndingOffset();
        
        // Whitespace tokens carry no lexeme and there is no word to replace.
        if (lexeme == null) {
            return new StructureHelper.Range(offset, offset);
        }
        // The "@" of a tag stays; only the name after it is replaced. For example, a token "@pa"
        // starting at 10 gives a range starting at 11.
        if (lexeme.startsWith("@")) {
            ++start;
        }

        return token == null ? null : new StructureHelper.Range(start, end);
    }

    /**
     * Builds the path from the root down, adding at each step the child that covers the offset.
     * The root is always its first element.
     */
    private List findNode(int offset) {
        List result = new ArrayList();
        
        JavaDocNode root = (JavaDocNode)_ast.getRoot();
        result.add(root);
        IAstNode node = root;

        while ((node = findNode(node, offset)) != null) {
            result.add(node);
        }
        
        return result;
    }
    
    /**
     * Returns the last child, in list order, whose start is before the offset and whose end is at
     * or after it, or null if none. Because the start test is strict, a cursor on a node's first
     * character is not inside it. Children are removed from the list that getChildren returns; the
     * node classes shown build that list fresh on each call.
     */
    private IAstNode findNode(IAstNode parent, int offset) {
        List kids = parent.getChildren();
        
        while (! kids.isEmpty()) {
            IAstNode kid = (IAstNode) kids.remove(kids.size() - 1);
            
            if (kid.getStartingOffset() < offset && 
                kid.getEndingOffset() >= offset) {
                return kid;
            }
        }
        return null;
    }
}
