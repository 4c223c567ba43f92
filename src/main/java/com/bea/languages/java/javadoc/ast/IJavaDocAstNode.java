package com.bea.languages.java.javadoc.ast;

import com.bea.compiler.IAstNode;

/**
 * Java Doc AST Node interface.
 *
 * This interfact defines constants that may
 * be associated with different JavaDoc tags
 * used by annotations.
 *
 * JavaDoc syntax is very simple. A JavaDoc
 * comment has a flat hierarchy. There is only
 * one node that holds children while the other
 * AST nodes are leaves.
 *
 * <PRE>
 * IJavaDocComment { children: IJavaDocAstNodes (flat) }
 * IJavaDocTag { start tag token, name (WORD), IJavaDocText }
 * IJavaDocInlineTag { IJavaDocText }
 * IJavaDocText { text tokens, include inline tag spots }
 * </PRE>
 *
 * The tag is parsed at the AST level, but the
 * text inside the node is left un-parsed at the
 * AST level so it can be parsed by the NestedLanguage
 * mechanism at the SOM level.
 *
 * At the AST level, the structure of a comment like
 *
 * <PRE>
 * /&#42;&#42;
 * Some Java Doc comment
 * --- Something here ---
 * with some info.
 *
 * @param &lt;T&gt; description of the template parameter
 * @param name description of name
 * &#42;&#47;
 * </PRE>
 *
 * looks like
 *
 * <PRE>
 * javadoc-comment
 *    javadoc-text "Some Javadoc comment --- Something here -- with some info. "
 *    javadoc-tag "@param" "&lt;T&gt;" "description of the template parameter"
 *    javadoc-tag "@param" "name" "description of name "
 * </PRE>
 *
 * The text inside the JavaDoc comments is parsed to
 * result in:
 *
 * <PRE>
 *    First sentence
 *    Body Text
 *    Tag 1
 *    ...
 *    Tag N
 * </PRE>
 */
public interface IJavaDocAstNode
    extends IAstNode
{
    /**
     * Node-type codes for the four kinds in the outline above: comment, text, tag and inline tag.
     * Each code must stay distinct so a node's kind can be told from its code alone.
     */
    static final int NODE_JAVA_DOC_COMMENT     = 1;
    static final int NODE_JAVA_DOC_TEXT        = 2;
    /**
     * The "normal" tag is the block form, IJavaDocTag, as opposed to IJavaDocInlineTag.
     */
    static final int NODE_JAVA_DOC_NORMAL_TAG  = 3;
    static final int NODE_JAVA_DOC_INLINE_TAG  = 4;
}
