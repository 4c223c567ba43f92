/*
 * Represents a brace-enclosed list of variable initializers for an array; the list can be passed
 * to the public constructor or built up one entry at a time with addInitializer.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IArrayInitializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ArrayInitializer extends JavaNode
   implements IArrayInitializer
{
   private List<VariableInitializer> _initList;

   public ArrayInitializer (List<VariableInitializer> initList)
   {
      // The given list is kept as is, not copied, so later changes by the caller show through
      // getInitializerList.
      _initList = initList;
   }

   ArrayInitializer () {}

   @Override
   public int getNodeType()
   {
      return 16;
   }

   public List<VariableInitializer> getInitializerList()
   {
      if (_initList == null)
         return Collections.emptyList();

      return Collections.unmodifiableList(_initList);
   }

   void addInitializer(VariableInitializer vi)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      if (_initList == null)
         _initList = new ArrayList<>(4);
      _initList.add(vi);
   }

   @Override
   public List<IAstNode> getChildren()
   {
      if (_initList == null)
         return Collections.emptyList();

      // Returns a fresh copy, so callers may change the child list without touching the
      // initializer list.
      return new ArrayList<>(_initList);
   }
}
