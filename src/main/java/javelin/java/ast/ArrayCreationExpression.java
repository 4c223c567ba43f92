/*
 * Represents an array creation expression: the element type, the sized dimension expressions in
 * order, a count of further unsized dimensions, and an optional initializer. Dimension expressions
 * are appended one at a time and read back as an unmodifiable view.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IArrayCreationExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ArrayCreationExpression extends Expression
   implements IArrayCreationExpression
{
   private Type _type;
   private List<Expression> _dimExprs;
   /**
    * Counts only trailing dimensions that have no size expression; it has no child node, so
    * getChildren does not reflect it.
    */
   private int _extraDims = 0;
   private ArrayInitializer _initializer;

   ArrayCreationExpression () {}

   @Override
   public int getNodeType()
   {
      return 47;
   }

   public Type getType()
   {
      return _type;
   }

   void setType(Type type)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _type = type;
   }

   public List<Expression> getDimensionExpressions()
   {
      if (_dimExprs == null)
         return Collections.emptyList();
      return Collections.unmodifiableList(_dimExprs);
   }

   void addDimensionExpressions(Expression expr)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      // A null expression is ignored, so the list holds only real sizes; the list itself is
      // created on the first add.
      if (expr == null)
         return;

      if (_dimExprs == null)
         _dimExprs = new ArrayList<>(4);
      _dimExprs.add(expr);
   }
   
   public int getExtraDimensions()
   {
      return _extraDims;
   }
   
   void setExtraDimensions(int dimension)
   {
      assert !_readOnly;
      _extraDims = dimension;
   }

   public ArrayInitializer getInitializer()
   {
      return _initializer;
   }

   void setInitializer(ArrayInitializer init)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _initializer = init;
   }

   @Override
   public List<IAstNode> getChildren()
   {
      // Order is type, then each dimension expression, then the initializer.
      List<IAstNode> kids = new ArrayList<>(3);

      if (_type != null)
         kids.add(_type);
      if (_dimExprs != null)
         kids.addAll(_dimExprs);
      if (_initializer != null)
         kids.add(_initializer);

      return kids;
   }
}
