/*
 * Array type, code 101, built by adding extra dimensions to an existing type. It takes the type's
 * token range as its own and keeps the dimensions' range separately.
 */
package javelin.java.ast;

import com.bea.compiler.IToken;

public final class MergeArrayType
  extends ArrayType
{
  public MergeArrayType( Type type, Dims dims )
  {
    _first = type.getFirstToken();
    _last = type.getLastToken();
    _dimFirst = dims.getFirstToken();
    _dimLast = dims.getLastToken();
    // An array type passes on its element type and the dimensions add up: a type of dimension 1
    // plus dims of 2 gives dimension 3; any other type becomes the element type with the dims
    // count alone.
    if( type instanceof ArrayType )
    {
      ArrayType at = (ArrayType)type;
      _elementType = at.getElementType();
      _dimension = at.getDimension() + dims.getDims();
    }
    else
    {
      _elementType = type;
      _dimension = dims.getDims();
    }
  }

  @Override
  public int getNodeType()
  {
    return 101;
  }

  public IToken getFirstDimToken()
  {
    return _dimFirst;
  }

  public IToken getLastDimToken()
  {
    return _dimLast;
  }

  IToken _dimFirst;
  IToken _dimLast;
}
