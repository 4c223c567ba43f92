/*
 * Lookup and recording contract that maps parse tree nodes to semantic entities: declared
 * entities, types, annotations, annotation values, constants and name info. Getters and setters
 * come in matching pairs for both directions of each mapping. The contract also records
 * diagnostics and file and package dependencies.
 */
package javelin.java;

import com.bea.compiler.IAstNode;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILocator;
import com.bea.compiler.IToken;
import com.bea.languages.java.IDeprecatedJavaLocator;
import com.bea.languages.java.ast.IFormalParameter;

import java.util.Collection;
import java.util.Set;

import javelin.java.ast.NameNode;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IAnnotationValue;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.ITypeInfo;

public interface IJavaLocator extends IDeprecatedJavaLocator {
  public Collection<? extends IClass> getNamedTypes();
  public IClass getClass(ITypeInfo type);
  
  /**
   * Each node-to-entity getter here has a matching setAstNode overload below for the reverse
   * direction. setDeclaredEntity and setAnnotation record the forward direction.
   */
  public IDeclaredEntity getDeclaredEntity(IAstNode node);
  public IAnnotation getAnnotation(IAstNode node);
  public IAnnotationValue getAnnotationValue(IAstNode node);
  
  public IAstNode getAstNode(ITypeInfo type);
  public IAstNode getAstNode(IDeclaredEntity entity);
  public IAstNode getAstNode(IAnnotation annotation);
  public IAstNode getAstNode(IAnnotationValue annotationValue);
  
  /**
   * One overload takes an ITypeInfo and one takes an IDeclaredEntity. Each takes a replace flag,
   * as do setAnnotation and setNameInfo.
   */
  public void setDeclaredEntity(IAstNode astNode, ITypeInfo type, boolean replace);
  public void setDeclaredEntity(IAstNode astNode, IDeclaredEntity entity, boolean replace);
  public void setAnnotation(IAstNode astNode, IAnnotation annotation, boolean replace);
  
  public void setAstNode(IAstNode astNode, IDeclaredEntity entity);
  public void setAstNode(IAstNode astNode, ITypeInfo type);
  public void setAstNode(IAstNode astNode, IAnnotation annotation);
  public void setAstNode(IAstNode astNode, IAnnotationValue annotationValue);
  
  public void setNameInfo(NameNode name, ILocator.INameInfo info, boolean replace);  
  
  public Collection<IAnnotation> getFormalParameterAnnotations(IFormalParameter parameter);
  public void setFormalParameterAnnotations(IFormalParameter parameter, Collection<IAnnotation> annotations);

  /**
   * One overload takes a node with formatting arguments for the message key. The other takes a
   * token with a key only.
   */
  public void addDiagnostic(IAstNode node, String messageKey, Object ... messageParams);  
  public void addDiagnostic(IToken token, String messageKey);

  public void addDependency(IJavelinFile fileDep);
  public void addDependency(IPackage packageDep);

  /**
   * This returns a raw Set, while the package form is typed as Set<IPackage>.
   */
  public Set getFileDependencies();
  public Set<IPackage> getPackageDependencies();  
  
  public IConstant getConstant(IAstNode node);
  public boolean isConstant(IAstNode node);
  
  public boolean isAccessedByInnerClass(IDeclaredEntity entity);
  
  public ILocator.INameInfo getNameInfo(IAstNode node);
  
  /**
   * The five kind constants are distinct values from 1 to 5.
   */
  public interface IJavaNameInfo extends ILocator.INameInfo {
    public static final int TYPE_PACKAGE         = 1;
    public static final int TYPE_USERTYPE        = 2;
    public static final int TYPE_VARIABLE        = 3;
    public static final int TYPE_METHOD          = 4;
    public static final int TYPE_RESOLVED_METHOD = 5;
  }

}
