/*
 * Represents a wildcard type argument as an entry in the type system: the plain "?", "? extends X"
 * or "? super X". Only two fields carry state, a bound class and a BoundKind, where UNBOUND means
 * there is no bound. Nearly every type-info query returns a fixed default such as false, null, 0
 * or an empty list, because a wildcard has no members, package or modifiers of its own. The kind
 * and the bound together drive the bound queries, getSignature, toString, and both pairs of
 * equality and hash methods. setBound validates its input, while the two-argument constructor
 * stores whatever it is given.
 */
package javelin.java.typesystem;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelinFile;

import java.util.Collections;
import java.util.List;

public class WildcardType 
  implements IWildcardType
  {
  /**
   * The bound class, or null when no bound has been supplied. Both equality methods and both hash
   * methods read this field.
   */
  IClass _bound = null;
  /**
   * Defaults to UNBOUND, so the no-argument constructor yields the plain "?" wildcard.
   */
  BoundKind _boundKind = BoundKind.UNBOUND;
  
  public WildcardType()
    {
    }
  
  /**
   * Unlike setBound, this constructor stores both values as given, without checking them against
   * each other.
   */
  public WildcardType(BoundKind bk, IClass bound)
    {
    _boundKind = bk;
    _bound = bound;
    }
  
  //
  // IWildcard Entity Interface implementation.
  //
  
  public IClass getBound()
    {
    return _bound;    
    }
  
  /**
   * True for both SUPER and EXTENDS, since each of them carries a bound class.
   */
  public boolean hasBound()
    {
    return _boundKind != BoundKind.UNBOUND; 
    }
  
  /**
   * In "? super X", X is the lowest type the wildcard admits, which is why SUPER counts as the
   * lower bound.
   */
  public boolean hasLowerBound()
    {
    return _boundKind == BoundKind.SUPER; 
    }

  public boolean hasUpperBound()
    {
    return _boundKind == BoundKind.EXTENDS; 
    }
  
  public BoundKind getBoundKind()
    {
    return _boundKind; 
    }

  /**
   * Replaces the kind and the bound together. Because UNBOUND is rejected, this method cannot turn
   * a bounded wildcard back into a plain "?".
   */
  public void setBound(IClass bound, BoundKind boundKind)
    {
    //
    // the bound must be non-null and the kind must not be UNBOUND
    //
    if(boundKind == BoundKind.UNBOUND || bound == null)
      throw new IllegalArgumentException("Cannot set bound of unbound wildcard.");
    
    _bound = bound;
    _boundKind = boundKind;
    }

  //
  // IWithModifiers Entity Interface implementation.
  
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
  
  //
  // IArrayType Interface implementation.  
  //
  
  public ITypeInfo getElementType()
    {
    return null;
    }

  //
  // ITypeNode Interface implementation.
  //
  
  public List<ITypeVariable> getTypeParameters()
    {
    return Collections.emptyList();
    }

  public ITypeVariable getTypeParameter(String name)
    {
    return null;
    }

  public IParamType reify(boolean isRaw, ITypeInfo... typeargs)
    {
    return null;
    }

  public boolean hasTypeParameters()
    {
    return false;
    }

  //
  // ITypeInfo Interface implementation.
  //

  public int getTypeCode()
    {
    return -1;
    }

  public boolean isClass()
    {
    return false;
    }

  public boolean isInterface()
    {
    return false;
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
    return false;
    }

  public boolean isParameterizedClass()
    {
    return false;
    }

  public boolean isWildcardType()
    {
    return true;
    }

  public boolean isRawType()
    {
    return false;
    }
  
  public boolean isType()
    {
    return true;
    }
  
  public boolean isField()
    {
    return false;
    }

  public boolean isMethod()
    {
    return false;
    }
  
  public boolean isConstructor()
    {
    return false;
    }
  
  public boolean isReferenceType()
    {
    return true;
    }

  public int getTypeNameIndex()
    {
    return 0;
    }

  public boolean isNullType()
    {
    return false;
    }

  public boolean isVoidType()
    {
    return false;
    }

  public boolean isErrorType()
    {
    return false;
    }
  
  public boolean isNoType()
    {
    return false;
    }

  public boolean isSource()
    {
    return false;
    }

  public void setReadOnly()
    {
    }
  
  public boolean isDeprecated()
    {
    return false;
    }
  
  public boolean isAmbiguous()
    {
    return false;
    }
 
  public IPackage getPackage()
    {
    return null;
    }
 
  public Name getPackageName()
    {
    return null;
    }
  
  public ITypeInfo getTopType()
    {
    return null;
    }
  
  public ITypeInfo reset()
    {
    return this;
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

  public IClass getSuperclass()
    {
    return null;
    }

  public List<IClass> getInterfaces()
    {
    return Collections.emptyList();
    }

  public List<IMethod> getConstructors()
    {
    return Collections.emptyList();
    }

  public List<IMethod> getConstructors(int argCount)
    {
    return Collections.emptyList();
    }

  public IMethod getConstructor(List<? extends ITypeInfo> argTypes)
    {
    return null;
    }

  public List<IField> getFields()
    {
    return Collections.emptyList();
    }

  public IField getField(String name)
    {
    return null;
    }

  public List<IMethod> getMethods()
    {
    return Collections.emptyList();
    }

  public List<IMethod> getDeclaredMethods()
    {
    return Collections.emptyList();
    }

  public List<IMethod> getMethods(String name)
    {
    return Collections.emptyList();
    }

  public List<IMethod> getMethods(String name, int argCount,
      boolean exactCount)
    {
    return Collections.emptyList();
    }

  public IMethod getMethod(String name, List<ITypeInfo> argTypes)
    {
    return null;
    }

  public List<IMethod> getMethods(String name, List<ITypeInfo> paramTypes)
    {
    return Collections.emptyList();
    }

  public IMethod getMethod(String name)
    {
    return null;
    }

  public boolean hasMethod(IMethod m)
    {
    return false;
    }

  public List<? extends IClass> getTypes()
    {
    return Collections.emptyList();
    }

  public IClass getType(String name)
    {
    return null;
    }

  public ITypeInfo getOuterType()
    {
    return null;
    }

  public IClass getOuterClass()
    {
    return null;
    }

  public int getModifiers()
    {
    return 0;
    }

  public boolean isPublic()
    {
    return true;  // we cannot have anything but that
    }

  public boolean isProtected()
    {
    return false;
    }

  public boolean isPackage()
    {
    return false;
    }

  public boolean isPrivate()
    {
    return false;
    }

  public int getAccess()
    {
    return 0;
    }

  public boolean isAbstract()
    {
    return false;
    }

  public boolean isStatic()
    {
    return false;
    }

  public boolean isFinal()
    {
    return false;
    }
  
  public boolean isStrictFP()
    {
    return false;
    }
  
  public boolean isSynthetic()
    {
    return false;
    }
  
  public Name getName()
    {
    return Name.BLANK;
    }

  public boolean isAccessibleFrom(ITypeInfo location)
    {
    return true; 
    }

  public boolean isAccessibleFrom(ITypeInfo location, int access)
    {
    return true;
    }
  
  public boolean isAccessibleFrom(IPackage pkg)
    {
    return true;
    }

  public boolean isSubclassOf(Name name)
    {
    return false;
    }

  public boolean isSubclassOf(IClass c)
    {
    return false;
    }

  public boolean isImplementorOf(Name name)
    {
    return false;
    }

  public boolean isImplementorOf(IClass c)
    {
    return false;
    }

  public List<IAnnotation> getAnnotations()
    {
    return Collections.emptyList();
    }

  public IAnnotation getAnnotation(Name name)
    {
    return null;
    }

  //
  // IEntity Interface implementation.
  //

  public IJavelinFile getDeclaringFile()
    {
    return null;
    }
  
  public IJavelinFile getDiskFile()
    {
    return null;
    }
  
  public ICPL getCPL()
    {
    return null;
    }
  
  public int getResolutionState()
    {
    return 8;
    }
  
  public String getLocalName()
    {
    return "?";
    }
  
  public String getDisplayName()
    {
    // Goes through toString, so the display form includes the bound, for example "? extends Foo".
    return toString();
    }

  public String getSimpleName()
    {
    return "?";
    }

  public String getID()
    {
    return "?";
    }

  /**
   * Follows the generic-signature wildcard markers: "*" when unbound, otherwise a marker followed
   * by the bound's own signature. For a bound whose signature is S, EXTENDS gives "+S" and SUPER
   * gives "-S".
   */
  public String getSignature()
    {
    if(!hasBound())
      return "*";

    StringBuilder sb = new StringBuilder();
    // UNBOUND has already returned "*" above, so anything that is not a lower bound here must be
    // EXTENDS.
    sb.append(hasLowerBound() == true ? '-' : '+');
    sb.append(_bound.getSignature());

    return sb.toString();
    }

  public String toString()
    {
    if(!hasBound())
      return "?";
    
    StringBuilder sb = new StringBuilder();
    sb.append('?');
    sb.append(hasLowerBound() == true ? " super " : " extends ");
    // An EXTENDS wildcard whose bound prints as "Number" yields "? extends Number".
    sb.append(_bound.toString());

    return sb.toString();
    }
  
  /**
   * Shifts the bound's non-recursive hash left by 5 bits and ORs in the hash of the kind. An
   * unbound wildcard with a null bound contributes only the kind's hash. Enum hashCode is
   * identity-based, so the result is not stable from one JVM run to the next.
   */
  public int getNonRecursiveHashCode()
    {
    int h = 0;
    
    if(_bound != null)
      h = _bound.getNonRecursiveHashCode() << 5;
    
    h |= _boundKind.hashCode();
    
    return h;
    }
  
  /**
   * Matches only another WildcardType with the same kind. Two UNBOUND wildcards are equal whatever
   * their bound fields hold. Otherwise this object's bound must be non-null, and it decides
   * equality through its own non-recursive comparison.
   */
  public boolean equalsNonRecursive(Object obj)
    {
    if(!(obj instanceof WildcardType))
      return false;
    
    WildcardType other = (WildcardType)obj;
    
    // bound kinds must match.
    if(_boundKind != other._boundKind)
      return false;
    
    // bound kinds are both unbound, done.
    if(_boundKind == BoundKind.UNBOUND)
      return true;
    
    // both have bounds, defer to the bounds.
    return (_bound != null && _bound.equalsNonRecursive(other._bound));
    }
  
  /**
   * Same steps as equalsNonRecursive, but the final comparison uses the bound's full equals.
   */
  public boolean equals(Object obj)
    {
    if(!(obj instanceof WildcardType))
      return false;
    
    WildcardType other = (WildcardType)obj;
    
    // bound kinds must match.
    if(_boundKind != other._boundKind)
      return false;
    
    // bound kinds are both unbound, done.
    if(_boundKind == BoundKind.UNBOUND)
      return true;
    
    // both have bounds, defer to the bounds.
    return (_bound != null && _bound.equals(other._bound));
    }
  
  /**
   * Uses the same shift-and-OR scheme as getNonRecursiveHashCode, but with the bound's full
   * hashCode.
   */
  public int hashCode()
    {
    int h = 0;
    
    if(_bound != null)
      h = _bound.hashCode() << 5;
    
    h |= _boundKind.hashCode();
    
    return h;
    }
  }
