package com.bea.compiler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
  * Base class for the rest of the javelin node types.
 */
public abstract class AstNode implements IAstNode
{
    public abstract int getNodeType();

    public boolean isLeaf()
    {
        // nodes are not leaves unless a leaf type overrides this
        return false;
    }

    public final int getStartingOffset()
    {
        return (_first == null) ? 0 : _first.getStartingOffset();
    }

    public final int getEndingOffset()
    {
        // With no last token, the end falls back to the first token's end; with neither token, it
        // is 0.
        return (_last == null) ? (_first == null ? 0 : _first.getEndingOffset())
                               : _last.getEndingOffset();
    }

    public final IToken getFirstToken()
    {
        return _first;
    }

    public final IToken getLastToken()
    {
        return _last;
    }

    // the size, in characters, of this node in the source code
    // this is just the text size of the grammatical construct that it represents
    // not the "size" of the subtree of which it is the root.
    public int getTextSize()
    {
        // Unlike the offset getters, there is no fallback here, so both tokens must be set.
        return _last.getEndingOffset() - _first.getStartingOffset();
    }

    public final List<IToken> getTokens()
    {
        throw new UnsupportedOperationException("AstNode.getTokens() NYI");
    }

    public abstract List<IAstNode> getChildren();


    /**
     * Pre-order walk: each non-leaf child is added before its own subtree. With leavesOnly, inner
     * nodes are skipped but still descended into. This node is added only when includeThis is set,
     * even if it is not a leaf.
     */
    public final List<IAstNode> getDescendents(boolean includeThis, boolean leavesOnly)
    {
        List<IAstNode> desc = new ArrayList<IAstNode>();
        if (includeThis)
        {
            desc.add(this);
        }
        return getDescendents(leavesOnly, desc);
    }

    private final List<IAstNode> getDescendents(boolean leavesOnly, List<IAstNode> descendents)
    {
        for (final Iterator kids = getChildren().iterator(); kids.hasNext();)
        {
            // Every child must be an AstNode; any other IAstNode throws ClassCastException here.
            final AstNode kid = (AstNode) kids.next();
            if (kid.isLeaf())
            {
                descendents.add(kid);
            }
            else
            {
                // if we're not looking for leaves only, let's also grab this child.
                if (!leavesOnly)
                {
                    descendents.add(kid);
                }
                kid.getDescendents(leavesOnly, descendents);
            }
        }

        return descendents;
    }

    public ILanguage getNestedLanguage(final IJavelin javelin)
    {
        // only some child nodes of the tree will be nested ASTs
        return null;
    }

    public IAst getNestedAst()
    {
        // only some child nodes of the tree will be nested ASTs
        return null;
    }

    protected IToken _first;
    protected IToken _last;



    /**
     * Runs only when assertions are enabled; otherwise nothing is marked and _readOnly stays
     * false.
     */
    public final void markAsReadOnly()
    {
        assert _markAsReadOnly();
    }

    private boolean _markAsReadOnly()
    {
        _readOnly = true;
        for (final Iterator it = getChildren().iterator(); it.hasNext();)
        {
            final AstNode node = (AstNode) it.next();
            assert node != null
                   : "child of " + getNodeType() + " was null";

            // An already marked subtree is not walked again.
            if (node._readOnly)
            {
                continue;
            }
            node._markAsReadOnly();
        }

        // so that it can be called from inside an assert.
        return true;
    }

    /**
     * Like markAsReadOnly, this does nothing unless assertions are enabled.
     */
    public final void ensureReadOnly()
    {
        assert _ensureReadOnly();
    }

    private boolean _ensureReadOnly()
    {
        assert _readOnly : "mutable AST node found";

        for (final Iterator it = getChildren().iterator(); it.hasNext();)
        {
            final AstNode node = (AstNode) it.next();

            // A marked child's subtree is not checked further. An unmarked child fails the
            // assertion when its own check begins.
            if (node._readOnly)
            {
                continue;
            }
            node._ensureReadOnly();
        }

        return true;
    }

    protected boolean _readOnly;
}
