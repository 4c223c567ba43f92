package com.bea.compiler;

import java.util.List;

/**
 * A node of a language's syntax tree. Offsets are 0-based, with the start inclusive and the end
 * exclusive. This matches DiagnosticList, so a node's offsets can be passed straight to its add
 * methods. markAsReadOnly covers the whole subtree.
 */
public interface IAstNode
{

    /**
     * Returns the language-speciifc node id for the node type of this node.
     *
     */
    int getNodeType ();

    /**
     * Returns true if node, possibly nested, is a leaf, that is, has no children, nested
     * or otherwise.
     *
     */
    boolean isLeaf ();

    /**
     * Returns the (0-based inclusive) starting offset of the node.
     *
     */
    int getStartingOffset ();

    /**
     * Returns the (0-based exclusive) ending offset of the node.
     *
     */
    int getEndingOffset ();

    /**
     * Returns the first token of this node, i.e., the first lexeme of this
     * node.
     *
     */
    IToken getFirstToken ();

    /**
     * Returns the last token of this node, i.e., the last lexeme of this
     * node.
     *
     */
    IToken getLastToken ();

    /**
     * Returns the number of characters in the text of the node.
     *
     */
    int getTextSize ();

    /**
     * Returns the tokens that correspond to the lexemes represented
     * by this node.
     *
     */
    List<IToken> getTokens ();

    /**
     * Gets the children of this node.
     *
     * @return list of children types. May be empty. Not null.
     */
    List<IAstNode> getChildren ();

    /**
     * As for {@link #getChildren()} but returns the descendents of this node.
     *
     * @param inclusive include this node
     * @param terminals include nodes that are terminal in nature, i.e., have no further
     *                    children underneathe
     *
     */
    List<IAstNode> getDescendents (boolean inclusive, boolean terminals);

    /**
     * Returns the nested language of this node for the given javelin.
     *
     * @param javelin javelin instance
     *
     */
    ILanguage getNestedLanguage (IJavelin javelin);

    /**
     * Returns the nested AST for this node.
     *
     */
    IAst getNestedAst();

    /**
     * Mark this node and its subtree as read-only.
     *
     */
    void markAsReadOnly ();
}
