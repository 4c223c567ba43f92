/*
 * Renders a parsed Javadoc tree back into comment text, with each line led by the caller's indent
 * plus " * ". Public entry points take a whole AST, dispatch on a node's type code, or wrap a
 * single node in a fresh StringBuilder, and all of them lead into the StringBuilder overloads,
 * which append to one shared buffer. formatJavaDocComment writes the first sentence, then the
 * body, then the block tags, in that order. processTextList walks each list of text and inline-tag
 * nodes and puts the prefix back after any newline that does not end the list.
 */
package javelin.java.javadoc;

import com.bea.compiler.IAst;

import java.util.List;

import javelin.java.javadoc.ast.JavaDocComment;
import javelin.java.javadoc.ast.JavaDocInlineTag;
import javelin.java.javadoc.ast.JavaDocNode;
import javelin.java.javadoc.ast.JavaDocTag;
import javelin.java.javadoc.ast.JavaDocText;

public final class JavaDocFormatter {

  public static String formatJavaDocComment(IAst javaDocAst, String indentString) {
    // The AST's root must be a comment node; any other root type fails the cast.
    return formatJavaDocComment((JavaDocComment)javaDocAst.getRoot(), indentString);
  }
  
  public static String formatJavaDocNode(JavaDocNode node, String indentString) {
    // Codes 1 to 4 are the same getNodeType values checked in processTextList, and an unknown code
    // renders as an empty string. Only case 1 adds " * " to the indent; text and tags get the
    // indent exactly as given.
    switch(node.getNodeType()) {
      case 1: // comment
        return formatJavaDocComment((JavaDocComment)node, indentString);
        
      case 2: // text
        return indentString + ((JavaDocText)node).toString();
        
      case 3: // block tag
        return formatJavaDocTag((JavaDocTag)node, indentString);
        
      case 4: // inline tag
        return formatJavaDocInlineTag((JavaDocInlineTag)node, indentString);
     
      default:
        return "";
    }
  }
  
  public static String formatJavaDocComment(JavaDocComment comment, String indentString) {
    return formatJavaDocComment(comment, indentString, new StringBuilder()).toString();
  }
    
  public static String formatJavaDocTag(JavaDocTag tag, String indentString) {
    return formatJavaDocTag(tag, indentString, new StringBuilder()).toString();
  }
  
  public static String formatJavaDocInlineTag(JavaDocInlineTag tag, String indentString) {
    return formatJavaDocInlineTag(tag, indentString, new StringBuilder()).toString();
  }

  /**
   * Everything below uses indent plus " * ". Only the opening line gets the prefix
   * here; later lines get it from processTextList or formatJavaDocTag.
   */
  public static StringBuilder formatJavaDocComment(JavaDocComment comment, String indentString, StringBuilder buf) {
    indentString = indentString + " * ";
    
    // The prefix is written first only when text will follow on this line. With no first sentence,
    // the body gets the opening prefix only on an empty buffer; otherwise it continues wherever
    // the buffer already ends.
    if(comment.getFirstSentence() != null || (comment.getBody() != null && buf.length() == 0)) {
      buf.append(indentString);
    }
    
    processTextList(comment.getFirstSentence(), indentString, buf);
    if(comment.getBody() != null) {
      // The buffer cannot be empty here, because the prefix was just appended or it already held
      // text. A first sentence ending in a newline gets a blank " * " line before the body;
      // otherwise a single space joins them, so "Foo." and "Bar" become "Foo. Bar".
      char c = buf.charAt(buf.length() - 1);
      if(c == '\n') {
        buf.append(indentString);
        buf.append('\n');
        buf.append(indentString);
      }
      else if(c != ' ') {
        buf.append(' ');
      }
    }
    processTextList(comment.getBody(), indentString, buf);
    
    List tags = comment.getTags();
    if(tags != null) {
      for(int i = 0, len = tags.size(); i < len; i++) {
        // Each tag starts on its own line unless nothing or a newline precedes it.
        if(buf.length() > 0 && buf.charAt(buf.length() - 1) != '\n') {
          buf.append('\n');
        }
        formatJavaDocTag((JavaDocTag)tags.get(i), indentString, buf);
      }
    }
    
    // A buffer that is empty or holds one character gets no closing newline.
    if(buf.length() > 1 && buf.charAt(buf.length() - 1) != '\n') {
      buf.append('\n');
    }
    return buf;
  }
    
  public static StringBuilder formatJavaDocTag(JavaDocTag tag, String indentString, StringBuilder buf) {
    // Each tag starts a fresh prefixed line. No separator is added before the description, so any
    // spacing after the name comes from the description's text nodes.
    buf.append(indentString);
    buf.append(tag.getTagName());
    if(tag.getName() != null) {
      buf.append(' ');
      buf.append(tag.getName());
    }

    return processTextList(tag.getDescription(), indentString, buf);
  }
  
  public static StringBuilder formatJavaDocInlineTag(JavaDocInlineTag tag, String indentString, StringBuilder buf) {
    buf.append('{');
    // A null tag name leaves just the brace followed by the target and description.
    buf.append(tag.getTagName() == null ? "" : tag.getTagName());
    if(tag.hasTarget()) {
      buf.append(' ');
      buf.append(tag.getTarget());
    }
    
    // Description lines that wrap inside the braces get the same prefix as the rest of the
    // comment.
    processTextList(tag.getDescription(), indentString, buf);
    buf.append('}');
    return buf;
  }
  
  private static StringBuilder processTextList(List nodes, String indentString, StringBuilder buf) {
    if(nodes != null) {
      int len = nodes.size(); 
      for(int i = 0; i < len; i++) {
        JavaDocNode n = (JavaDocNode)nodes.get(i);
        // node type 2 is plain text; everything else here is an inline tag
        if(n.getNodeType() == 2) {
          JavaDocText text = (JavaDocText)n;
          text.toString(buf);

          // The prefix is added only when this node ends in a newline and another node follows. A
          // trailing newline on the last node is left bare, so the caller writes what comes next,
          // as each block tag does with its own prefix.
          if(i < len - 1 && buf.charAt(buf.length() - 1) == '\n') {
            buf.append(indentString);
          }
        }
        else {
          // Any type other than 2 is cast to an inline tag; a different node type here fails with
          // ClassCastException.
          JavaDocInlineTag tag = (JavaDocInlineTag)n;
          formatJavaDocInlineTag(tag, indentString, buf);
          if(i < len - 1 && buf.charAt(buf.length() - 1) == '\n') {
            buf.append(indentString);
          }          
        }
      }
    }
    return buf;
  }
}
