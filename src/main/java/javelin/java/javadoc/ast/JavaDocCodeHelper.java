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

/**
 * Completion helper for Javadoc comments. Offsets are in the Javadoc token stream, and parameter
 * completion is delegated to the Java helper.
 */
public class JavaDocCodeHelper extends CodeHelper {
    private static final List ALL_TAGS =
        new ArrayList(20);
    
    static {
        ALL_TAGS.add("author");
        ALL_TAGS.add("code");
        ALL_TAGS.add("deprecated");
        ALL_TAGS.add("docRoot");
        ALL_TAGS.add("exception");
        ALL_TAGS.add("link");
        ALL_TAGS.add("linkplain");
        ALL_TAGS.add("literal");
        ALL_TAGS.add("param");
        ALL_TAGS.add("inheritDoc");
        ALL_TAGS.add("return");
        ALL_TAGS.add("see");
        ALL_TAGS.add("serial");
        ALL_TAGS.add("serialData");
        ALL_TAGS.add("serialField");
        ALL_TAGS.add("since");
        ALL_TAGS.add("throws");
        ALL_TAGS.add("value");
        ALL_TAGS.add("version");
        ALL_TAGS.add("user");
    }
  
    private final IAst _ast;
    private final JavaCodeHelper _javaCodeHelper;
    
    public JavaDocCodeHelper(IAst ast, 
                             JavaCodeHelper javaCodeHelper) {
        super(null, javaCodeHelper.getEnvironment());
        
        _ast = ast;
        _javaCodeHelper = javaCodeHelper;
    }

    /**
     * Offers tag names while the cursor is on a tag token. On a block tag's text it offers the
     * parameters of the declaration after the comment. Anywhere else it returns null.
     */
    public List getCompletions(int offset, char c) {
        List path = findNode(offset);
        
        if (path.isEmpty()) {
            return null;
        }
        
        // The last path entry is the deepest node that encloses the offset.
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
        
        // Both ends are inclusive, so a cursor just past "@par" still gets the tag list.
        if (offset >= tagToken.getStartingOffset() &&
            offset <= tagToken.getEndingOffset()) {
            // Returns a copy so callers can edit the list without changing the shared static one.
            return new ArrayList(ALL_TAGS);
        }
        
        if (tag != null) {
            IAst javaAst = _javaCodeHelper.getLocator().getAst();
            IToken commentToken = 
                javaAst.getTokenStream().getTokenAtOffset(offset, false);
            // The first token after the enclosing comment token is taken as the start of the
            // declaration the comment documents.
            IToken tk = 
                HelperUtils.findNextToken(
                    javaAst, commentToken.getEndingOffset(), -1);
            // if the current method is not found, we cannot 
            // correctly seed the method's parameter list
            if (tk == null) {
                return null;
            }
            
            // This applies to every block tag, not only param tags.
            return _javaCodeHelper.getParameterCompletion(tk.getStartingOffset());
        }
        
        return null;
    }
    
    /**
     * Looks up the token at offset - 1 so a cursor right after the last character still finds that
     * token.
     */
    public StructureHelper.Range getCompletionRange(int offset) {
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
        if (lexeme.startsWith("@")) {
            // The '@' is left out of the range, so a replacement keeps it. "@par" starting at 10
            // gives a range starting at 11.
            ++start;
        }

        return token == null ? null : new StructureHelper.Range(start, end);
    }

    /**
     * The path always begins with the root, then follows each enclosing child downward.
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
     * Children are searched last to first, so when children overlap the later one wins.
     */
    private IAstNode findNode(IAstNode parent, int offset) {
        List kids = parent.getChildren();
        
        while (! kids.isEmpty()) {
            // Removal only touches the list getChildren returned. The empty-check stops the loop
            // before it reaches the shared empty list of a leaf.
            IAstNode kid = (IAstNode) kids.remove(kids.size() - 1);
            
            // The start is exclusive and the end inclusive, so a cursor exactly on a node's first
            // character does not select that node.
            if (kid.getStartingOffset() < offset && 
                kid.getEndingOffset() >= offset) {
                return kid;
            }
        }
        return null;
    }
}
