/*
 * Represents an array type as an element type plus a dimension count, and toString renders it with
 * one bracket pair per dimension. The Dims constructor leaves the element type null, to be set
 * later, and takes its count and token span from the Dims node. getDimCount adds sized and unsized
 * dimensions together.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IArrayType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArrayType
   extends Type
   implements IArrayType
{
   protected Type _elementType;
   protected int _dimension;

   public ArrayType (Type elementType, int dimension)
   {
      super(10);
      _elementType = elementType;
      _dimension = dimension;
   }

   protected ArrayType ()
   {
      super(10);
   }
  
   public ArrayType (Dims dims)
   {
      super(10);
      _elementType = null;
      // The token span is copied from dims so the node covers the brackets in the source even
      // before an element type is known.
      _dimension = dims.getDims();
      _first = dims.getFirstToken();
      _last = dims.getLastToken();
   }

   @Override
   public int getNodeType()
   {
      return 3;
   }

   @Override
   public String toString()
   {
      StringBuilder result = new StringBuilder();

      // For element type int and dimension 2 this yields int[][]; without an element type it
      // yields <unknown>[][].
      if (_elementType == null)
         result.append("<unknown>");
      else
         result.append(_elementType.toString());

      for (int i=0; i<_dimension; i++)
         result.append("[]");

      return result.toString();
   }

   public Type getElementType()
   {
      return _elementType;
   }

   void setElementType(Type type)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _elementType = type;
   }

   public int getDimension()
   {
      return _dimension;
   }

   void setDimension(int dim)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _dimension = dim;
   }

   @Override
   public List<IAstNode> getChildren()
   {
      if (_elementType != null)
      {
         List<IAstNode> singleItemList = new ArrayList<>(1);
         singleItemList.add(_elementType);
         return singleItemList;
      }
      return Collections.emptyList();
   }
   
   // number of dimension expressions plus any extra empty dimensions
   static int getDimCount(List exprs, Dims dims)
   {
      // With two size expressions and a Dims of one, the count is 3; a null dims contributes
      // nothing.
      int count = exprs.size();
      if (dims == null)
         return count;

      return count + dims.getDims();
   }
}
