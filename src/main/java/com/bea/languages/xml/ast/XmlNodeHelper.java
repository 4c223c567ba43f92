/*
 * Finds the n-th child of a document node that is of a given class and, for elements and
 * attributes, has a given qualified name. findNextChildOfType returns the child's index,
 * getNextChildOfType returns the child itself, and both use doesNameMatch for the name test.
 */
package com.bea.languages.xml.ast;

import javax.xml.namespace.QName;

/**
 * Useful methods for XML AST nodes.
 *
 * Thread Safety:
 * This class is threadsafe
 *
 */
public class XmlNodeHelper
{
    /**
     * whichChild counts from 0 among the matches at or after startIndex. Example: with children of
     * types A, B, A, searching for type A with whichChild 1 from index 0 returns 2. The result is
     * -1 when there are too few matches.
     */
    public static int findNextChildOfType(IDocumentNode parent, int whichChild,
                                          int startIndex,
                                          Class childType, QName name)
    {
        int currentChild = 0;
        int currentTargetChild = -1;
        for (int i = startIndex; i < parent.howManyChildren(); ++i)
        {
            IXmlNode child = parent.getXmlChild(i);
            if (childType.isInstance(child) &&
                doesNameMatch(child, name))
            {
                ++currentTargetChild;
                if (currentTargetChild == whichChild)
                    return i;
            }
        }

        return -1;
    }

    public static IXmlNode getNextChildOfType(IDocumentNode parent, int whichChild,
                                          int startIndex,
                                          Class childType, QName name)
    {
        int i = findNextChildOfType(parent, whichChild, startIndex, childType, name);
        if (i < 0)
            return null;
        return parent.getXmlChild(i);
    }

    /**
     * Returns true if the node passed in has a name that matches exactly the name given.
     * 'null' matches all names.
     */
    public static boolean doesNameMatch(IXmlNode node, QName targetName)
    {
        if (targetName == null)
            return true;

        QName nodeName = null;
        if (node instanceof IElementNode)
            nodeName = ((IElementNode) node).getQName();
        else if (node instanceof IAttributeNode)
            nodeName = ((IAttributeNode) node).getQName();

        // Nodes other than elements and attributes have no name here, so they fail any non-null
        // name.
        if (nodeName == null)
            return false;

        if (nodeName.equals(targetName))
            return true;

        return false;
    }
}
