/*
 * Static helpers that locate tokens and AST nodes in an IAst by character offset, holding no state
 * of their own. The token searches read the AST's token stream, step over whitespace tokens (type
 * 105) and stop at the first other token. includeTrailingNewline and findPreceedingNewline use
 * those searches to move an offset to a line boundary. findNode descends from the root, at each
 * level picking the child that spans the offset, and returns the chain of enclosing nodes.
 */
package javelin.java;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IClassBodyDeclaration;
import com.bea.languages.java.ast.IEnumConstant;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.ILocalVariableDeclaration;

import java.util.ArrayList;
import java.util.List;

import javelin.java.ast.ClassBodyDeclaration;

public class HelperUtils {

  // Token type 0 ends the stream; 105 is whitespace, which is skipped while searching.
  public static IToken findNextToken(IAst ast, int start, int tokenType) {
    assert start >= 0 : "invalid offset: " + start;
    
    IToken result = ast.getTokenStream().getTokenAtOffset(start, false);
    // Whitespace moves start to that token's end. A search for 105 also accepts types 106 and 107.
    // With -1 the first non-whitespace token is returned; any other non-matching token ends the
    // search with null.
    while (result != null && result.getType() != 0) {
      if (result.getType() == tokenType) 
        return result;
      else if (tokenType == 105 && (result.getType() == 107 || result.getType() == 106))
        return result;
      else if (result.getType() == 105)
        start = result.getEndingOffset();
      else if (tokenType == -1)
        return result;
      else
        return null;
      result = ast.getTokenStream().getTokenAtOffset(start, false);
    }
 
    return null;
  }

  /**
   * Same scan as the single-type version but matches any listed type. A -1 in the first slot
   * returns the first non-whitespace token. There is no 106/107 case here.
   */
  public static IToken findNextToken(IAst ast, int start, int ... tokenTypes) {
    assert tokenTypes.length > 0;
    assert start >= 0 : "invalid offset: " + start;    
    
    IToken result = ast.getTokenStream().getTokenAtOffset(start, false);
    while (result != null && result.getType() != 0) {
      for (int i=0; i<tokenTypes.length; i++) {             
        if (result.getType() == tokenTypes[i]) 
          return result;
      }         
      if (result.getType() == 105)
        start = result.getEndingOffset();
      else if (tokenTypes[0] == -1) 
        return result;
      else
        return null;
      
      result = ast.getTokenStream().getTokenAtOffset(start, false);
    }
    
    return null;
  }

  /**
   * Scans backwards from the token just before start over whitespace. It returns the first
   * non-whitespace token only if its type matches, and returns null at offset 0.
   */
  public static IToken findPrevToken(IAst ast, int start, int tokenType) {
    assert start >= 0 : "invalid offset: " + start;
    
    if (start == 0)
      return null;
  
    IToken result = ast.getTokenStream().getTokenAtOffset(start-1,false);
    while (result != null && start >= 0) {
      if (result.getType() == tokenType) 
        return result;
      else if (result.getType() == 105) {
        start = result.getStartingOffset()-1;
      } else
        return null;

      result = ast.getTokenStream().getTokenAtOffset(start, false);
    }
 
    return null;
  }
  
  /**
   * Walks whitespace tokens after start and returns the offset just past the first newline found.
   * Example: start 10 inside a whitespace token at 8 with lexeme "    \n" gives indexOf from 2,
   * index 4, result 13.
   */
  public static int includeTrailingNewline(IAst ast, int start) {
    int offset  = start;
    
    IToken ws;
    while ((ws=findNextToken(ast, offset, 105)) != null) {
      // The search begins at start's position inside the first token. Later tokens begin where the
      // previous one ended, so they are searched from their first character.
      int index = ws.getLexeme().indexOf('\n', offset - ws.getStartingOffset()); 
      if (index != -1) {            
        return ws.getStartingOffset()+index+1;
      }
      offset = ws.getEndingOffset();
    }

    // With no newline this is the end of the last whitespace run, or start itself when a
    // non-whitespace token comes first.
    return offset;        
  }
  
  /**
   * Finds the last newline in the whitespace token just before offset. Example: token at 20 with
   * lexeme "  \n  " gives index 2, so the result is 23 with after and 22 without.
   */
  public static int findPreceedingNewline(IAst ast, int offset, boolean after) {
    assert offset >= 0 : "invalid offset: " + offset; 
    
    if (offset == 0) 
      return offset;

    IToken token = ast.getTokenStream().getTokenAtOffset(offset-1,false);
    if (token.getType() != 105)
      return offset;
    
    String lexeme = token.getLexeme();
    int index = lexeme.lastIndexOf('\n'); 
    if (index != -1) {
      if (after) 
        return token.getStartingOffset()+index+1;
      else
        return token.getStartingOffset()+index;
    }

    return offset;        
  }    
  
  public static List<IAstNode> findNode(IAst ast, int offset) {
    return findNode(ast, offset, null);
  }   
  
  /**
   * Returns the nodes on the path from the root to the deepest node containing offset, root first.
   * With includeTypes only nodes of those types are kept, though the descent passes through every
   * node.
   */
  public static List<IAstNode> findNode(IAst ast, int offset, int[] includeTypes) {
    List<IAstNode> result = new ArrayList<IAstNode>();
    
    IAstNode node = ast.getRoot();
    if (includeTypes != null) {
      for (int i=0; i<includeTypes.length; i++) {
        if (node.getNodeType() == includeTypes[i]) {
          result.add(node);
          break;
        }
      }   
    } else {
      result.add(node);
    }

    node = findNode(node, offset);
    while (node != null) {
      
      if (includeTypes != null) {
        int nodeType = node.getNodeType();
        for (int i=0; i<includeTypes.length; i++) {
          if (nodeType == includeTypes[i]) {
            result.add(node);
            break;
          }
        }          
      } else {
        result.add(node);
      }
      
      node = findNode(node, offset);
    }
    
    return result;
  }

  /**
   * Children are taken from the end of the list, so later siblings are tested first. The first one
   * whose span includes offset is returned.
   */
  private static IAstNode findNode(IAstNode parent, int offset) {
    List<IAstNode> kids = parent.getChildren();
    while (!kids.isEmpty()) {
      IAstNode kid = kids.remove(kids.size()-1);
      if (kid.getEndingOffset() < offset) 
        continue;
      else if (kid.getStartingOffset() <= offset)
        return kid;
      
      // Annotations and javadoc are not regular children, so queue them for inspection too.
      int kidType = kid.getNodeType();          
      // Queued nodes are appended and then removed from the end, so they are tested before earlier
      // siblings.
      switch (kidType) {
        case 12:
          kids.addAll(((IFormalParameter)kid).getAnnotations());
          break;        
        case 107:
          kids.addAll(((IEnumConstant)kid).getAnnotations());
          break;
        case 21:
          kids.addAll(((ILocalVariableDeclaration)kid).getAnnotations());
          break;
        default: 
          if (kid instanceof ClassBodyDeclaration) {
            IClassBodyDeclaration bodyDecl = (IClassBodyDeclaration)kid;
            kids.addAll(bodyDecl.getAnnotations());
            if (bodyDecl.hasJavaDocComment()) {
              kids.add(bodyDecl.getJavaDocComment());
            }
          }
      }
    }
    return null;
  }

}
