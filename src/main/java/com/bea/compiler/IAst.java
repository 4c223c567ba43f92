package com.bea.compiler;

/**
 * This holds one language's parse of a source: its tree, token stream and diagnostics. getLanguage
 * is the outer language, and subtrees of a nested language are reached through their nodes.
 */
public interface IAst
{
    // ------------------------
    // language, tree meta
    // ------------------------

    /**
     * Returns the language for which this AST was produced. Must be "our" language, not
     * the nested language.
     *
     */
    ILanguage getLanguage ();

    /**
     * Returns the root of the AST parsed for this language.
     *
     */
    IAstNode getRoot ();

    /**
     * Returns the stream of tokens produced along with this AST.
     *
     */
    ITokenStream getTokenStream ();


    // ------------------------
    // diagnositcs
    // ------------------------
    DiagnosticList getDiagnosticList (boolean bundleNestedLists);

    // ------------------------
    // nesting
    // ------------------------

    /**
     * Returns the nested language given a nested node.
     *
     * @param node
     */
    ILanguage getNestedLanguage (IAstNode node);

    /**
     * Returns true if the node contains a nested language subtree
     *
     * @param node
     */
    boolean containsNestedLanguage (IAstNode node);

    // ------------------------------------
    // mutation
    // ------------------------------------

    /**
     * Replaces the root of this AST.
     *
     * @param root
     */
    void setRoot (AstNode root);

    /**
     * Places a diagnostic in this ast's {@link DiagnosticList}
     *
     * @param node
     */
    void addDiagnostic (IAstNode node, String messageId, Object[] messageArgs);
}
