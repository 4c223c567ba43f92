/*
 * Models one annotation use in the syntax tree: its annotation type and the member-value pairs
 * written in its parentheses. Pairs arrive either as a list, through the constructor or
 * setMemberValuePairs, or as one bare value through setMemberValue, which wraps it in an unnamed
 * pair. A null pairs field stands for no pairs, and each reader maps it to an empty list, false or
 * zero. getChildren lists the type before the pairs.
 */
package javelin.java.ast;

import com.bea.compiler.AstNode;
import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IAnnotationInstance;
import com.bea.languages.java.ast.IAnnotationMemberValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnnotationInstance extends JavaNode
	implements IAnnotationInstance
{
   /**
    * Null when the annotation has no pairs; otherwise a private copy of a list, or a one-element
    * immutable list from setMemberValue.
    */
   private List<AstNode> _memberValuePairs;
   private ClassOrInterfaceType _type;

   AnnotationInstance () {}

   public AnnotationInstance (ClassOrInterfaceType type,
                              List<AstNode> valuePairs)
   {
      _type = type;
      
      // Null or empty input leaves the field null, so an empty list is never stored.
      if ( (valuePairs == null) || (valuePairs.isEmpty()) )
         return;
      _memberValuePairs = new ArrayList<>(valuePairs);
   }

   public List<AstNode> getMemberValuePairs()
   {
      if (_memberValuePairs == null)
         return Collections.emptyList();
      return Collections.unmodifiableList(_memberValuePairs);
   }

   void setMemberValue(IAnnotationMemberValue value)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      // A bare value gets a null name and takes the value's first and last tokens, so the pair
      // covers the same source span; it replaces any earlier pairs.
      AnnotationMemberValuePair pair = new AnnotationMemberValuePair(null, value);
      pair.setFirstToken(value.getFirstToken());
      pair.setLastToken(value.getLastToken());

      _memberValuePairs = Collections.singletonList( (AstNode) pair);
   }
   
   public boolean hasParameters()
   {
      if ( (_memberValuePairs == null) || (_memberValuePairs.isEmpty()) )
         return false;
      return true;
   }
   
   public int getNumParameters()
   {
      return (_memberValuePairs == null ? 0 : _memberValuePairs.size());
   }

   void setMemberValuePairs(List<AnnotationMemberValuePair> values)
   {
      if ( (values == null) || (values.isEmpty()) )
         return;

      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _memberValuePairs = new ArrayList<>(values);
   }

   public ClassOrInterfaceType getType()
   {
      return _type;
   }

   void setType(ClassOrInterfaceType type)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      _type = type;
   }

   public boolean isExpression()
   {
      return false;
   }

   public boolean isAnnotationInstance()
   {
      return true;
   }

   public boolean isArray()
   {
      return false;
   }

   @Override
   public int getNodeType()
   {
      return 105;
   }

   @Override
   public List<IAstNode> getChildren()
   {
      List<IAstNode> kids = new ArrayList<>(4);
      
      if (_type != null)
         kids.add(_type);
      if (_memberValuePairs != null)
         kids.addAll(_memberValuePairs);

      return kids;
   }
}
