/*
 * Represents one import declaration as an immutable node: the imported name plus the multiple,
 * static and synthetic flags, all fixed at construction. Its only child is the name.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IImportDeclaration;

import java.util.List;

public final class ImportDeclaration
extends JavaNode
implements IImportDeclaration
{
  private final NameNode _name;
  private final boolean  _isMultiple;
  private final boolean _isSynthetic;
  private final boolean _isStatic;

  /**
   * Public callers always create a non-synthetic import; only code in this package can set the
   * synthetic flag, through the four-argument constructor.
   */
  public ImportDeclaration(NameNode name, boolean isMultiple, boolean isStatic)
  {
    this(name, isMultiple, isStatic, false);
  }
  ImportDeclaration(NameNode name, boolean isMultiple, boolean isStatic, boolean isSynthetic)
  {
    _name = name;
    _isMultiple = isMultiple;
    _isStatic = isStatic;
    _isSynthetic = isSynthetic;
  }

  public int getNodeType()
  {
    return 6;
  }

  public NameNode getName()
  {
    return _name;
  }

  public boolean isMultiple()
  {
    return _isMultiple;
  }

  public boolean isStatic()
  {
    return _isStatic;
  }

  public boolean isSynthetic()
  {
    return _isSynthetic;
  }

  public List<IAstNode> getChildren()
  {
    if (_name == null)
      return java.util.Collections.emptyList();
    java.util.List<IAstNode> kid = new java.util.ArrayList<IAstNode>(1);
    kid.add(_name);
    return kid;


  }

}
