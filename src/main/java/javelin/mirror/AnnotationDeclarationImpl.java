/*
 * Provides the mirror-API view of an annotation type, serving as both its declaration and its
 * type, and builds on the interface-declaration view. Its instance type is the value that the
 * element and annotation-mirror classes test before they cast to this class. getDeclaration maps a
 * parameterized class back to the mirror of its generic declaration. getMethods wraps each
 * declared method as an annotation element declaration. The accept methods dispatch to the
 * annotation-specific visitor callbacks.
 */
package javelin.mirror;

import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.TypeVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javelin.EnvironmentBuilder;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IParamType;

public class AnnotationDeclarationImpl
  extends InterfaceDeclarationImpl
  implements AnnotationTypeDeclaration, AnnotationType
  {
  /**
   * Constructs a new instance.
   * @param type The IClass instance for the annotation type.
   */
  AnnotationDeclarationImpl(IClass type, EnvironmentBuilder toolEnv)
    {
    super(type, toolEnv);
    }

  public int getInstanceType()
    {
    // AnnotationElementDeclarationImpl.getDeclaringType and AnnotationMirrorImpl.getAnnotationType
    // test for this value before casting to this class.
    return 3;
    }
  
  public AnnotationTypeDeclaration getDeclaration()
    {
    IClass clazz = getType();
    // For a parameterized class, returns the mirror built from its generic declaration. The assert
    // runs only when assertions are enabled; without it, a non-annotation result fails at the cast
    // with ClassCastException.
    if(clazz.isParameterizedClass() == true)
      {
      TypeDeclarationImpl gClass = Utilities.createReferenceType(((IParamType)clazz).getTypeDeclaration(), _toolEnv);
      assert(gClass.getInstanceType() == 3);
      return (AnnotationTypeDeclaration)gClass;
      }
    return this;
    }
  
  public Collection<AnnotationTypeElementDeclaration> getMethods()
    {
    
    // Reads the methods of the type declaration, not of this possibly parameterized type. Each
    // call creates new wrapper objects, and an empty result returns the shared immutable empty
    // list.
    List<IMethod> methods = getDeclaredJavelinMethods(getTypeDeclaration(), _toolEnv);    
    
    if(methods.isEmpty())
      return Collections.emptyList();
    
    List<AnnotationTypeElementDeclaration> results = new ArrayList<AnnotationTypeElementDeclaration>(methods.size());

    for(int i = 0, size = methods.size(); i < size; i++)
      {
      IMethod method = methods.get(i);
      results.add(new AnnotationElementDeclarationImpl(method, _toolEnv));
      }

    return results;
    }

  public void accept(DeclarationVisitor visitor)
    {
    visitor.visitAnnotationTypeDeclaration(this);
    }
  
  public void accept(TypeVisitor visitor)
    {
    visitor.visitAnnotationType(this);
    }
  }
