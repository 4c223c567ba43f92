/*
 * Builds a structure tree from a parsed javadoc comment. The comment node gets children for the
 * text and inline tags of the first sentence and the body, then one node per block tag, and each
 * tag's description is processed the same way. Every text or inline-tag node records the section
 * it came from. Of the editing operations only removeChild does work: it returns an edit that
 * deletes a node's source range, widened back to the preceding newline when possible.
 */
package javelin.java.javadoc;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.IAuthorNode;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.client.StructureHelper;
import com.bea.wlw.lang.JavaDocConstants;
import com.bea.wlw.lang.StructureCode;

import java.util.List;

import javelin.java.ast.JavaDocComment;
import javelin.java.javadoc.ast.JavaDocInlineTag;
import javelin.java.javadoc.ast.JavaDocNode;
import javelin.java.javadoc.ast.JavaDocTag;

public class JavaDocStructureHelper extends StructureHelper
{
  /**
   * This shared instance holds a null comment, so the assertions in createStructure and
   * removeChild fail on it.
   */
  public static JavaDocStructureHelper INSTANCE = new JavaDocStructureHelper ((JavaDocComment) null);

  final JavaDocComment _javaDocComment;

  public JavaDocStructureHelper(JavaDocComment javaDocComment)
  {
    _javaDocComment = javaDocComment;
  }


  private IStructureNode buildJavaDocComment (IStructureBuilder builder)
  {
    IStructureNode javaDocComment = builder.createNode(JavaDocConstants.JAVA_DOC_COMMENT, _javaDocComment);
    // The root is cast to the javadoc AST's own comment class, not the javelin.java.ast type held
    // in the field.
    javelin.java.javadoc.ast.JavaDocComment parsedDocComment =
      (javelin.java.javadoc.ast.JavaDocComment)_javaDocComment.getNestedAst().getRoot();

    processTextList(parsedDocComment.getFirstSentence(), javaDocComment, "first sentence", builder);
    processTextList(parsedDocComment.getBody(), javaDocComment, "body", builder);

    // Tags are added after the first sentence and body text, so the children follow the order of
    // those sections in the comment.
    List tags = parsedDocComment.getTags();
    if (tags != null)
    {
      for (int i=0, len2 = tags.size(); i < len2; i++)
      {
        builder.addChild(javaDocComment, buildJavaDocTag((JavaDocTag) tags.get(i), builder));
      }
    }

    return javaDocComment;
  }


  private IStructureNode buildJavaDocTag(JavaDocTag javaDocTag, IStructureBuilder builder)
  {
    IStructureNode tagNode = builder.createNode(JavaDocConstants.JAVA_DOC_TAG, javaDocTag);
    builder.setProperty(tagNode, JavaDocConstants.TAG_NAME, javaDocTag.getTagName());
    if (javaDocTag.hasName())
    {
      builder.setProperty(tagNode, JavaDocConstants.NAME, javaDocTag.getName());
    }

    processTextList(javaDocTag.getDescription(), tagNode, "tag", builder);
    return tagNode;
  }


  private void processTextList(List texts, IStructureNode parentNode,
    String section, IStructureBuilder builder)
  {
    if (texts == null)
    {
      return;
    }

    for (int i=0, len2 = texts.size(); i<len2; i++)
    {
      JavaDocNode javaDocNode = ((JavaDocNode)texts.get(i));
      IStructureNode javaDocTextNode;

      // Node type 2 is plain text; anything else is an inline tag
      if (javaDocNode.getNodeType() == 2)
      {
        javaDocTextNode = builder.createNode(JavaDocConstants.JAVA_DOC_TEXT, javaDocNode);
        builder.setProperty(javaDocTextNode, JavaDocConstants.VALUE, javaDocNode.toString());
      }
      else
      {
        JavaDocInlineTag lit = (JavaDocInlineTag) javaDocNode;
        javaDocTextNode = builder.createNode(JavaDocConstants.JAVA_DOC_INLINE_TAG,
          (JavaDocNode) texts.get(i));
        builder.setProperty(javaDocTextNode, JavaDocConstants.TAG_NAME,
          lit.getTagName());


        // The target property is set only when the tag has one; an inline tag whose target is null
        // gets no TAG_TARGET.
        if (lit.getTarget() != null)
          builder.setProperty(javaDocTextNode, JavaDocConstants.TAG_TARGET,
            lit.getTarget());

        processTextList(lit.getDescription(), javaDocTextNode, section, builder);
      }

      builder.addChild(parentNode, javaDocTextNode);
      builder.setProperty(javaDocTextNode, JavaDocConstants.SECTION, section);
    }
  }


  public IStructureNode createStructure(IStructureBuilder builder)
  {
    assert(_javaDocComment != null);
    assert(_javaDocComment.getNestedAst() != null);
    assert(_javaDocComment.getNestedAst().getRoot() != null);
    return buildJavaDocComment(builder);
  }


  /**
   * Returns null.
   */
  public Range[] getRangeInSource(IStructureNode node, StructureCode propCode)
  {
    return null;
  }


  public EditInfo addChild(IStructureNode parent, IAuthorNode newChild, int indentLevel,
    String indentString)
  {
    throw new UnsupportedOperationException();
  }


  public Object getSourceValue(IStructureNode node, StructureCode prop)
  {
    throw new UnsupportedOperationException();
  }


  public EditInfo removeChild(IAuthorNode authorNode)
  {
    assert _javaDocComment != null : "removeChild() requires a JavaDocStructureHelper " +
      "that was constructed from a valid AST!";

    IAst ast = _javaDocComment.getNestedAst();
    IAstNode node  = authorNode.getCookie();

    // Start and end bound the node's text, and the edit removes exactly that span unless the
    // whitespace step below moves start earlier.
    int start = node.getStartingOffset();
    int end   = node.getEndingOffset();

    // If our element ends with a newline and is preceded by whitespace,
    // also remove the whitespace after the preceding newline
    ITokenStream tokStream = ast.getTokenStream();
    int streamStart = tokStream.getStartingOffset();
    int streamEnd = streamStart + tokStream.getSize();

    if (start > 0)
    {
      // Subtracting the stream's starting offset gives the position of the node's last character
      // within the stream's text buffer.
      int tokenEnd = end - streamStart;

      String lastCh = tokStream.getTextBuffer().getText(tokenEnd-1, 1);
      if (lastCh.charAt(0) == '\n')
      {
        IToken tokBefore = tokStream.getTokenAtOffset(start-1, true);
        if ( tokBefore.getType() == JavaDocLexer.TOKEN_WHITESPACE)
        {
          int lastNewlineOffset = precedingNewline( tokStream.getAbsoluteLineInfo(), start);// -1 iff none
          int wsStart   = tokBefore.getStartingOffset();
          int wsEnd     = tokBefore.getEndingOffset();

          // Start right after the preceding newline if it lies within the whitespace token
          if (lastNewlineOffset >= wsStart-1 && lastNewlineOffset < wsEnd)
            start = lastNewlineOffset+1;
        }
      }
    }
    
    return new EditInfo(start, "", end - start);
  }


  private int precedingNewline(ILineInfo lineInfo, int startOffset)
  {
    int numLines = lineInfo.getNumLines();
    for (int line=lineInfo.getNumLines()-1; line>0; line--)
    {
      int newlineOffset = lineInfo.getStartingOffset(line)-1;
      if (newlineOffset < startOffset)
          return newlineOffset;
    }
    return -1;
  }


  public EditInfo replaceNode(IStructureNode oldNode, IAuthorNode newNode)
  {
    throw new UnsupportedOperationException();
  }


  public EditInfo replaceProperty(IAuthorNode oldNode, StructureCode propCode, Object newValue)
  {
    throw new UnsupportedOperationException();
  }
}
