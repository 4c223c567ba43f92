/*
 * Contract for resolving a class's declaration parts: modifiers, supertypes, member types, fields,
 * methods, constructors, constants, type parameters and annotations. It also covers replacing
 * types or members and reporting diagnostics on declared entities.
 */
package javelin.java;

import com.bea.compiler.Diagnostic;

import java.util.Map;

import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.DeclaredEntity;
import javelin.java.typesystem.Field;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Method;

public interface ITypeResolver {
  public void resolveModifiers(Clazz clazz);  
  
  public SuperTypes resolveSuperTypes(Clazz clazz);
  public Map<String,IClass> resolveMemberTypes(Clazz clazz);
  public void resolveTypeParameterBounds(Clazz clazz);  
  
  public Map<String,IField> resolveMemberFields(Clazz clazz);
  public Map<String,IMethod> resolveMemberMethods(Clazz clazz);
  public Method[] resolveConstructors(Clazz clazz);
  /**
   * Given its name, this must be called before resolveConstant is used on the class's fields.
   */
  public void beforeResolvingConstants(Clazz clazz);
  public void resolveConstant(Clazz clazz, Field field);
  public void resolveMethodDefaults(Clazz clazz, Method method);
  
  public void resolveTypeParameters(Clazz clazz, Method method);

  public Map<IClass,IAnnotation> resolveAnnotations(DeclaredEntity entity);
  
  public void updateType(ITypeInfo type, IClass newType);
  public void updateMember(IDeclaredEntity oldMember, IDeclaredEntity newMember);
  
  public void errorRecovery(IClass errorClass);
  
  public ITypeResolver getTypeResolver(ITypeInfo info);
  public ITypeInfo getType();
  public ITypeInfo getCurrentType(ITypeInfo type);
  
  public void addDiagnostic(IDeclaredEntity entity, Diagnostic.Severity sev, String key, Object ... args);

  /**
   * Mutable holder returned by resolveSuperTypes, with one superclass slot and an array of
   * interfaces.
   */
  public static class SuperTypes {
    public ITypeInfo _superclass;
    public ITypeInfo[] _interfaces; 
  }
  
}
