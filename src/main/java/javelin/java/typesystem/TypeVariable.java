/*
 * Models a generic type variable as a Clazz whose bounds are kept in the inherited _superClass and
 * _interfaces fields, while the variable's own name is kept apart and the base is built with a
 * blank name. Identity depends on whether a generic declaration is known. With one, variables with
 * an equal declaration and name are equal, and the hash combines both. Without one, only the same
 * instance is equal and the identity hash is used. The non-recursive variants compare only names
 * for method and constructor variables. Most type queries return fixed answers, and the
 * annotation, constructor and type-parameter setters throw.
 */
package javelin.java.typesystem;

import com.bea.compiler.ICPL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javelin.BaseLanguageFile;

public class TypeVariable extends Clazz implements ITypeVariable
{
  /**
   * Modifier bit meaning the first declared bound is a class; getFirstBound and getBounds read it
   * to decide whether _superClass counts as a bound.
   */
  private static final int HAS_CLASS_BOUND = 0x02000000;
  private final String _name;
  private final IDeclaredEntity _genericDeclaration;
  /**
   * Null when no lower bound has been set; hasLowerBound tests exactly this.
   */
  private IClass _lowerBound;

  /**
   * Construct TypeVariable with a non-null generic declaration.
   */
  public TypeVariable(String name, IDeclaredEntity genericDeclaration, int resolutionState, 
                      BaseLanguageFile declaringFile)
  {
    super(Name.BLANK, declaringFile, resolutionState);
    // Only this constructor asserts a non-null declaration; the CPL-based one stores null, which
    // switches equals and hashCode to instance identity.
    assert name != null && genericDeclaration != null;
    _name = name;
    _genericDeclaration = genericDeclaration;
  }

  /**
   * Construct TypeVariable without a generic declaration.
   */
  public TypeVariable(String name, ICPL cpl, int resolutionState)
  {
    super(Name.BLANK, cpl, resolutionState);
    _name = name;
    _genericDeclaration = null;
  }

  /**
   * Used by copy when a declaration exists; it passes no resolution state, and copy then calls
   * super.copy on the new object.
   */
  private TypeVariable(String name, IDeclaredEntity genericDeclaration,
                       BaseLanguageFile declaringFile)
  {
    super(Name.BLANK, declaringFile);
    _name = name;
    _genericDeclaration = genericDeclaration;
  }

  public IDeclaredEntity getGenericDeclaration()
  {
    return _genericDeclaration;
  }

  public boolean hasClassBound()
  {
    return getModifier(HAS_CLASS_BOUND);
  }

  public void setHasClassBound(boolean b)
  {
    setModifier(HAS_CLASS_BOUND, b);
  }

  /**
   * @throws IllegalStateException if not a TYPE resolve
   */
  public IClass getFirstBound()
  {
    // Bounds may be read only from resolution state 2 on; earlier calls throw instead of returning
    // unset fields.
    if (getResolutionState() < 2)
      throw new IllegalStateException("Attempt to retrieve super types before " +
                                      "resolving them.");
    IClass ret;
    // With a class bound, or with no interface bounds, the first bound is _superClass; with no
    // class bound and interfaces [I1, I2] it is I1.
    if (hasClassBound() || _interfaces.length == 0)
      ret = _superClass;
    else
      ret = _interfaces[0];
    assert ret != null : "Null first bound for type variable: " + _name + 
      " from decl: " + _genericDeclaration;
    return ret;
  }

  public boolean hasDeclaredBounds()
  {
    return true;
  }

  public List<IClass> getBounds()
  {
    // A class bound comes first, followed by every interface; without a class bound only the
    // interfaces are returned, so _superClass is left out even when set.
    if (hasClassBound())
    {
      if (_interfaces.length == 0)
        return Collections.<IClass>singletonList(_superClass);
      List<IClass> result = new ArrayList<IClass>(1 + _interfaces.length);
      result.add(_superClass);
      result.addAll(getInterfaces());
      return result;
    }
    else
      return getInterfaces();
  }

  public IClass getLowerBound()
  {
    return _lowerBound;
  }

  public boolean hasLowerBound()
  {
    return _lowerBound != null;
  }

  public void setLowerBound(IClass lowerBound)
  {
    // mutate runs before the field changes, as in the other setters of this hierarchy.
    mutate();
    _lowerBound = lowerBound;
  }

  public String getLocalName()
  {
    return _name;
  }

  public String getDisplayName()
  {
    return _name;
  }

  public String getSimpleName()
  {
    return _name;
  }

  public String getID()
  {
    return _name;
  }

  public String getSignature()
  {
    // For a variable named E this yields "TE;", the type-variable form of a signature.
    return 'T' + _name + ';';
  }

  public TypeVariable copy()
  {
    TypeVariable copy;
    // The copy is built the same way as the original, so it keeps the same equality mode: a copy
    // with a declaration equals its source, while a copy without one is a separate identity.
    if (_genericDeclaration == null)
      copy = new TypeVariable(_name, getCPL(), getResolutionState());
    else
      copy = new TypeVariable(_name, _genericDeclaration,
                              (BaseLanguageFile)getDeclaringFile());

    super.copy(copy);
    return copy;
  }

  public void setResolutionState(int phase)
  {
    // Phases from 5 on are all raised to 8
    if (phase >= 5)
      phase = 8;
    
    // Lower phases pass through unchanged, so 2 enables getFirstBound, while a request for 6 is
    // stored as 8.
    super.setResolutionState(phase);
  }

  public IPackage getPackage()
  {
    return null;
  }

  public Name getPackageName()
  {
    return null;
  }

  public boolean isArray()
  {
    return false;
  }

  public boolean isPrimitive()
  {
    return false;
  }

  public boolean isTypeVariable()
  {
    return true;
  }

  public boolean isParameterizedClass()
  {
    return false;
  }

  public boolean isClass()
  {
    return false;
  }

  public boolean isInterface()
  {
    // Not quite accurate in bounds like <T extends I1>
    return false;
  }

  /**
   * @return the generic declaration where this type variable scope is, if the
   * generic declaration is a type.
   */
  public ITypeInfo getOuterType()
  {
    // With no declaration there is no scope. A type declaration is itself the outer type, and a
    // method or constructor declaration hands back its own outer type.
    if (_genericDeclaration == null)
      return null;
    if (_genericDeclaration.isType())
      return (ITypeInfo) _genericDeclaration;
    return _genericDeclaration.getOuterType();
  }

  /**
   * Annotations are not supported on this type; setting them always throws, and getAnnotations
   * returns an empty list.
   */
  public void setAnnotations(IAnnotation[] annotations)
  {
    throw new IllegalStateException();
  }

  public List<IAnnotation> getAnnotations()
  {
    return Collections.emptyList();
  }

  public boolean isNested()
  {
    return false;
  }

  public boolean isAnonymous()
  {
    return false;
  }

  public boolean isLocal()
  {
    return false;
  }

  public boolean hasCanonicalName()
  {
    return false;
  }

  public int getTypeNameIndex()
  {
    return 0;
  }

  public boolean equals(Object other)
  {
    if (!(other instanceof TypeVariable))
      return false;
    TypeVariable that = (TypeVariable) other;

    // Equality by declaration and name applies only when both sides have a declaration; if either
    // lacks one, only the same instance matches.
    if (_genericDeclaration != null && that._genericDeclaration != null)
      return _genericDeclaration.equals(that._genericDeclaration) &&
             _name.equals(that._name);
    else
      return this == that;
  }

  public int hashCode()
  {
    if (_genericDeclaration == null)
      return System.identityHashCode(this);

    // Matches equals: equal declarations and names give equal hashes, since the declaration hash
    // is shifted left by 5 and the name hash is added with int wraparound.
    return (_genericDeclaration.hashCode() << 5) + _name.hashCode();
  }
  
  public int getNonRecursiveHashCode()
  {
    if (_genericDeclaration == null)
      return System.identityHashCode(this);
    // For method and constructor variables only the name is hashed, which matches
    // equalsNonRecursive comparing only names there.
    if (_genericDeclaration.isMethod() || _genericDeclaration.isConstructor())
      return _name.hashCode();
    else
      return hashCode();
  }
  
  public boolean equalsNonRecursive(Object other)
  {
    if (_genericDeclaration == null)
      return this == other;
    // Two variables named T from different methods are equal here, since neither declaration is
    // consulted.
    if (_genericDeclaration.isMethod() || _genericDeclaration.isConstructor())
    {
      if (!(other instanceof TypeVariable))
        return false;
      TypeVariable that = (TypeVariable)other;

      return that._name.equals(_name);
    }
    else
      return equals(other);
  }
  
  public String toString()
  {
    return _name;
  }

  public boolean isEnum()
  {
    return false;
  }

  public boolean isAnnotation()
  {
    return false;
  }

  public boolean isInnerClass()
  {
    return false;
  }

  public ITypeInfo getElementType()
  {
    return null;
  }

  public List<ITypeVariable> getTypeParameters()
  {
    return Collections.emptyList();
  }

  public ITypeVariable getTypeParameter(String name)
  {
    return null;
  }

  public boolean hasTypeParameters()
  {
    return false;
  }
  
  /**
   * Constructors and type parameters cannot be set on a type variable; both setters always throw.
   */
  public void setConstructors(Method[] ctrs)
  {
    throw new IllegalStateException();
  }
  
  public void setTypeParameters(ITypeVariable[] typeParams)
  {
    throw new IllegalStateException();
  }
}
