/*
 * Abstract base for members declared in a class body, holding the state they share: a Javadoc
 * comment with a deprecation flag read from it, a list of annotations, and type parameters.
 * Readers turn missing state into empty lists or false instead of null. Subclasses build their
 * child lists through getChildren(List), which appends type parameters, then the Javadoc comment,
 * then annotations, to the list they pass in.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IClassBodyDeclaration;
import com.bea.languages.java.ast.IJavaDocComment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ClassBodyDeclaration extends JavaNode
   implements IClassBodyDeclaration
{
   protected JavaDocComment _javaDocComment;
   protected List<AnnotationInstance> _annotations;
   protected boolean _isDeprecated = false;
   protected Object _typeParams = null; // a single TypeParameter or a list of TypeParameters

   ClassBodyDeclaration () {}

   /**
    * The list is stored as given, not copied, so setAnnotations may later append to the caller's
    * own list.
    */
   protected ClassBodyDeclaration(List<AnnotationInstance> annotations) {
       _annotations = annotations;
   }

   public IJavaDocComment getJavaDocComment()
   {
      return _javaDocComment;
   }

   public boolean hasJavaDocComment()
   {
      return _javaDocComment != null;
   }

   void setJavaDocComment(JavaDocComment javaDocComment)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      // A null comment is ignored, keeping any earlier comment and its deprecation flag.
      if (javaDocComment == null)
         return;

      _javaDocComment = javaDocComment;
      // The flag follows the comment's tag.
      _isDeprecated = javaDocComment.hasDeprecatedTag();
   }

   public boolean isDeprecated()
   {
      return _isDeprecated;
   }

   public List<AnnotationInstance> getAnnotations()
   {
      if (_annotations == null)
         return Collections.emptyList();
      return Collections.unmodifiableList(_annotations);
   }

   public boolean hasAnnotation()
   {
      return (_annotations != null) && (!_annotations.isEmpty()) ;
   }

   void setAnnotations(List<AnnotationInstance> annotations)
   {
      assert(!_readOnly) : new UnsupportedOperationException("read-only object");

      if ( (annotations == null) || (annotations.isEmpty()) )
         return;
      
      // Repeated calls keep earlier annotations and append the new ones after them.
      if (_annotations == null)
         _annotations = new ArrayList<>(annotations);
      else
         _annotations.addAll(annotations);
   }

   public List<TypeParameter> getTypeParameters() {
       if (_typeParams == null)
           return Collections.emptyList();
       // A single parameter is stored unwrapped, so it is wrapped here into a one-element list;
       // after setTypeParameters with one element, this still returns a list of size one.
       if (_typeParams instanceof List)
           return Collections.unmodifiableList((List) _typeParams);

       List<TypeParameter> paramList = new ArrayList<>(1);
       paramList.add((TypeParameter) _typeParams);
       return Collections.unmodifiableList(paramList);
   }

   void setTypeParameters(List<TypeParameter> typeParams) {
       assert (!_readOnly) : new UnsupportedOperationException("read-only object");

       // An empty list leaves any earlier parameters in place; one element is stored alone, and
       // two or more keep the caller's list itself.
       int size = typeParams.size();
       switch (size) {
           case 0:
               return;

           case 1:
               _typeParams = typeParams.get(0);
               break;
           default:
               _typeParams = typeParams;
               break;
       }
   }

   protected List<IAstNode> getChildren (List<IAstNode> kids) {
       if (_typeParams != null) {
           if (_typeParams instanceof List) {
               kids.addAll((List)_typeParams);
           } else {
               kids.add((IAstNode)_typeParams);
           }
       }
       if (_javaDocComment != null)
           kids.add(_javaDocComment);
       if (_annotations != null)
           kids.addAll(_annotations);
       return kids;
   }
}
