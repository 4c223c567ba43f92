/*
 * Pairs an AST node with a file; both are set once by the constructor and then only read back
 * through the two getters.
 */
package javelin.xml;

import com.bea.compiler.IAstNode;
import com.bea.wlw.filesystem.IFile;

public class BookmarkData
{
    private IAstNode _node;
    private IFile _file;

    public BookmarkData(IAstNode node, IFile file)
    {
        _node = node;
        _file = file;
    }

    public IAstNode getAstNode()
    {
        return _node;
    }

    public IFile getIFile()
    {
        return _file;
    }
}
