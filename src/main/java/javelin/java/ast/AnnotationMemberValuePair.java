/*
 * Holds one name-value entry of an annotation; the name is null when only a value was written, as
 * AnnotationInstance.setMemberValue builds it.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IAnnotationMemberValue;
import com.bea.languages.java.ast.IAnnotationMemberValuePair;

import java.util.ArrayList;
import java.util.List;

public class AnnotationMemberValuePair extends JavaNode
   implements IAnnotationMemberValuePair
{
   private IAnnotationMemberValue _value;
   private NameNode _name;
   
   public AnnotationMemberValuePair (NameNode name, IAnnotationMemberValue value)
   {
      _value = value;
      _name = name;
   }
   
   public IAnnotationMemberValue getMemberValue()
   {
      return _value;
   }
   
   public NameNode getName()
   {
      return _name;
   }
  
   @Override
   public int getNodeType()
   {
      return 104;
   }

   @Override
   public List<IAstNode> getChildren()
   {
      // Children come name first, then value, skipping whichever is null, so an unnamed pair has
      // just its value.
      List<IAstNode> kids = new ArrayList<IAstNode>(2);
      
      if (_name != null)
         kids.add(_name);
      
      if (_value != null)
         kids.add(_value);
      
      return kids;
   }
}
