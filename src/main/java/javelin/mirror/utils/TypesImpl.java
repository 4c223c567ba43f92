package javelin.mirror.utils;

import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.declaration.TypeParameterDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.TypeVariable;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.type.WildcardType;
import com.sun.mirror.util.Types;

import java.util.Collection;

import javelin.EnvironmentBuilder;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.IWildcardType;
import javelin.mirror.ArrayTypeImpl;
import javelin.mirror.PrimitiveTypeImpl;
import javelin.mirror.TypeDeclarationImpl;
import javelin.mirror.TypeParameterDeclarationImpl;
import javelin.mirror.Utilities;
import javelin.mirror.VoidTypeImpl;
import javelin.mirror.WildcardTypeImpl;

/**
 * Implementation of the mirror Types utility for Javelin type-system objects.
 * 
 */
public class TypesImpl implements Types {

  /**
   * Environment given to every reference mirror this class creates, and whose CPL is used for
   * assignability and array types. getArrayType instead gives the array mirror the environment of
   * a declared component type.
   */
  private final EnvironmentBuilder _env;

  public TypesImpl(final EnvironmentBuilder env) {
    _env = env;
  }

  /**
   * Return the type that represent an array with components of the given type.
   * 
   * @param componentType
   *          the component type of the returned array
   * @return the type representing an array with the given component type
   */
  public ArrayType getArrayType(TypeMirror componentType) {
    // A null component yields null rather than an exception. Only an unsupported mirror class
    // throws.
    if (componentType == null) {
      return null;
    } else if (componentType instanceof javelin.mirror.TypeDeclarationImpl
        || componentType instanceof PrimitiveTypeImpl || componentType instanceof ArrayTypeImpl) {
      IClass elementType = getJavelinType(componentType);
      // The array class is built as the compiler builds one, with Object as its superclass and
      // Cloneable and Serializable as its interfaces.
      IClass arrayClass = javelin.java.JavaScope.constructArrayType(elementType, ((javelin.CPL) _env.getCPL()).getApplication());
      // The result is cast to ArrayType, so a mirror of another kind would throw
      // ClassCastException here.
      return (ArrayType) Utilities.createMirrorType(arrayClass, componentType instanceof TypeDeclarationImpl
          ? ((TypeDeclarationImpl) componentType).getToolEnvironment() : _env);
    } else {
      throw new UnsupportedOperationException(
          "only applicable to javelin type system objects. Found "
              + componentType.getClass().getName());
    }
  }

  /**
   * Return the type that represents a type nested within the given type. If the
   * type corresponds to a generic class, it must be specialized by the given
   * type arguments.
   * 
   * @param containing
   *          the type containing the returned type
   * @param decl
   *          the class declaration corresponding to the returned type
   * @param typeArgs
   *          the type arguments for the returned type
   * @return the type representing the specified type
   */
  public TypeDeclarationImpl getDeclaredType(DeclaredType containing,
      TypeDeclaration decl, TypeMirror... typeArgs) {
    // Without an enclosing type this is the top-level overload, including its null result for a
    // null decl.
    if (containing == null) {
      return getDeclaredType(decl, typeArgs);
    } else {
      if (containing instanceof TypeDeclarationImpl) {
        IClass outer = ((TypeDeclarationImpl) containing).getType();
        if (!outer.isReferenceType()) {
          throw new IllegalArgumentException("[containing] must be a reference type");
        }

        if (decl instanceof TypeDeclarationImpl) {
          // get the raw type.
          IClass rawType = ((TypeDeclarationImpl) decl).getTypeDeclaration();
          // Accepted only if the declaration has no package or the same package as the enclosing
          // type. A class from another package is rejected even if its simple name matches an
          // inner class.
          if (!(rawType.getPackage() == null || rawType.getPackage().equals(
              outer.getPackage()))) {
            throw new IllegalArgumentException(
                rawType.getDisplayName()
                    + " is not a legal inner type of "
                    + outer.getDisplayName());
          }

          // Get the inner class.
          IClass inner = outer.getType(rawType.getSimpleName());

          // The lookup is by simple name only, so the class found is the enclosing type's own
          // member, not necessarily decl itself.
          if (inner == null) {
            throw new IllegalArgumentException(
                rawType.getDisplayName()
                    + " is not a legal inner type of "
                    + outer.getDisplayName());
          }

          // Every argument must be a javelin mirror. The first one that is not aborts the call
          // before any reification.
          IClass[] args = new IClass[typeArgs.length];

          for (int i = 0; i < typeArgs.length; i++) {
            if (!(typeArgs[i] instanceof TypeDeclarationImpl)) {
              throw new UnsupportedOperationException(
                  ("only applicable to javelin type system objects."
                      + "TypeArgs[" + i + "]:" + typeArgs[i].getClass().getName()));
            }
            args[i] = ((TypeDeclarationImpl) typeArgs[i]).getType();
          }
          // Reification is done on the inner class found through outer. An empty typeArgs still
          // reifies here, unlike the top-level overload, which returns decl unchanged.
          IParamType paramType = inner.reify(false, args);
          return (TypeDeclarationImpl) Utilities.createReferenceType(paramType,
              _env);
        } else {
          throw new UnsupportedOperationException(
              "only applicable to javelin type system objects. decl: "
                  + decl.getClass().getName());
        }
      } else {
        throw new UnsupportedOperationException(
            "only applicable to javelin type system objects. containing: "
                + containing.getClass().getName());
      }
    }
  }

  /**
   * Return the type that represents the given class declaration, specialized by
   * the given type arguments. Without type arguments the declaration itself is
   * returned.
   * 
   * @param decl
   *          corresponding to the returned type
   * @param typeArgs
   *          for the returned type
   * @return the type representing the specified type declaration and
   *         arguments, null if decl is null.
   */
  public TypeDeclarationImpl getDeclaredType(TypeDeclaration decl,
      TypeMirror... typeArgs) {
    if (decl == null) {
      return null;
    }

    if (decl instanceof TypeDeclarationImpl) {
      // get the raw type.
      IClass rawType = ((TypeDeclarationImpl) decl).getTypeDeclaration();

      // Checked before the empty-argument shortcut, so a non-reference declaration is rejected
      // even without arguments.
      if (!rawType.isReferenceType()) {
        throw new IllegalArgumentException("[decl] must be a reference type");
      }

      // Null and empty argument lists both return decl itself, unreified.
      if (typeArgs == null || typeArgs.length == 0) {
        return (TypeDeclarationImpl) decl;
      }

      IClass[] args = new IClass[typeArgs.length];

      for (int i = 0; i < typeArgs.length; i++) {
        if (!(typeArgs[i] instanceof TypeDeclarationImpl)) {
          throw new UnsupportedOperationException(
              ("only applicable to javelin type system objects."
                  + "TypeArgs[" + i + "]:" + typeArgs[i].getClass().getName()));
        }
        args[i] = ((TypeDeclarationImpl) typeArgs[i]).getType();
      }

      IParamType paramType = rawType.reify(false, args);
      return (TypeDeclarationImpl) Utilities.createReferenceType(paramType,
          _env);
    } else {
      throw new UnsupportedOperationException(
          "only applicable to javelin type system objects. Found "
              + decl.getClass().getName());
    }
  }

  /**
   * Return the type of a primitive kind.
   * 
   * @param kind
   *          the primitive kind of the returned type
   * @return the type for the kind
   */
  public PrimitiveType getPrimitiveType(PrimitiveType.Kind kind) {
    // Checked up front because switching on a null enum throws NullPointerException. This gives an
    // IllegalArgumentException instead.
    if (kind == null) {
      throw new IllegalArgumentException("[kind] cannot be null");
    }

    switch (kind) {
      case BOOLEAN:
        return PrimitiveTypeImpl.PRIMITIVE_BOOLEAN;
      case BYTE:
        return PrimitiveTypeImpl.PRIMITIVE_BYTE;
      case CHAR:
        return PrimitiveTypeImpl.PRIMITIVE_CHAR;
      case DOUBLE:
        return PrimitiveTypeImpl.PRIMITIVE_DOUBLE;
      case FLOAT:
        return PrimitiveTypeImpl.PRIMITIVE_FLOAT;
      case INT:
        return PrimitiveTypeImpl.PRIMITIVE_INT;
      case LONG:
        return PrimitiveTypeImpl.PRIMITIVE_LONG;
      case SHORT:
        return PrimitiveTypeImpl.PRIMITIVE_SHORT;
      default:
        // Reached only by a Kind constant not listed above. Each listed kind returns the same
        // shared constant on every call, so results compare by identity.
        throw new IllegalStateException("unknown primitive kind: " + kind);
    }
  }

  /**
   * Return the type representing a given formal type parameter.
   * 
   * @param tparam
   *          formal type parameter corresponding to the returned type
   * @return the type representing the given formal type parameter
   */
  public TypeVariable getTypeVariable(TypeParameterDeclaration tparam) {
    if (tparam == null) {
      return null;
    } else if (tparam instanceof TypeParameterDeclarationImpl) {
      // The declaration object itself is returned as the variable, with no new object made. The
      // cast throws ClassCastException if it does not also implement TypeVariable.
      return (TypeVariable) tparam;
    } else {
      throw new UnsupportedOperationException(
          "only applicable to javelin type system objects. Found "
              + tparam.getClass().getName());
    }
  }

  /**
   * Return the void type.
   * 
   * @return the void type
   */
  public VoidType getVoidType() {
    return VoidTypeImpl.VOID_TYPE;
  }

  /**
   * Return the type representing a given set of upper and lower bounds. If
   * there are no upper or lower bounds, then return an unbounded wildcard
   * type.
   * 
   * @param upperBounds
   *          upper bounds of the returned wildcard type
   * @param lowerBounds
   *          lower bounds of the returned wildcard type
   * @return the type representing the given bounds
   */
  public WildcardType getWildcardType(
      Collection<ReferenceType> upperBounds, Collection<ReferenceType> lowerBounds) {
    // Null collections count as empty, so getWildcardType(null, null) gives an unbounded wildcard.
    final int upperBoundCount = upperBounds == null ? 0 : upperBounds.size();
    final int lowerBoundCount = lowerBounds == null ? 0 : lowerBounds.size();
    ReferenceType bound;
    final IWildcardType.BoundKind boundKind;
    if (upperBoundCount == 0 && lowerBoundCount == 0) {
      bound = null;
      boundKind = IWildcardType.BoundKind.UNBOUND;
    } else if (upperBoundCount == 1 && lowerBoundCount == 0) {
      // there is a single upper bound
      bound = upperBounds.iterator().next();
      boundKind = IWildcardType.BoundKind.EXTENDS;
    } else if (lowerBoundCount == 1 && upperBoundCount == 0) {
      // There is a single lower bound
      bound = lowerBounds.iterator().next();
      boundKind = IWildcardType.BoundKind.SUPER;
    } else {
      // Bounds of both kinds, or more than one of either kind, are rejected. For example, one
      // upper plus one lower bound, or two upper bounds, both throw.
      throw new IllegalArgumentException(
          "Wildcard can only have a upper bound, "
              + "a lower bound or be unbounded.");
    }

    // An unbounded wildcard uses the no-argument constructor. The UNBOUND kind chosen above is not
    // passed on.
    if (bound == null) { // if this is an unbounded wildcard
      final javelin.java.typesystem.WildcardType wildcard = new javelin.java.typesystem.WildcardType();
      return (WildcardType) Utilities.createMirrorType(wildcard, _env);
    } else if (bound instanceof javelin.mirror.TypeDeclarationImpl) {
      // Only the bound's getType() is kept. boundKind from above decides EXTENDS or SUPER.
      final IClass jBound = ((TypeDeclarationImpl) bound).getType();
      final javelin.java.typesystem.WildcardType wildcard = new javelin.java.typesystem.WildcardType(
          boundKind, jBound);
      return (WildcardType) Utilities.createMirrorType(wildcard, _env);
    } else {
      throw new UnsupportedOperationException(
          "only applicable to javelin type system objects. Found "
              + bound.getClass().getName());
    }
  }

  /**
   * Return the erasure of a type. Primitive, array and void types are returned
   * unchanged; other javelin types are erased.
   * 
   * @param type
   *          the type to be erased
   * @return a representation of the erasure of type, null if type is null
   */
  public TypeMirror getErasure(TypeMirror type) {
    if (type == null) {
      return null;
    } else if (type instanceof PrimitiveTypeImpl
        || type instanceof ArrayTypeImpl || type instanceof VoidTypeImpl) {
      // These kinds are returned as the same object, not re-created.
      return type;
    } else if (type instanceof javelin.mirror.TypeDeclarationImpl) {
      final IClass clazz = ((TypeDeclarationImpl) type).getType();
      final IClass erasure = javelin.java.TypeUtils.erasure(clazz);
      // The erased class is wrapped again using _env, so the result is a new mirror.
      return Utilities.createMirrorType(erasure, _env);
    } else {
      throw new UnsupportedOperationException(
          "only applicable to javelin type system objects. Found "
              + type.getClass().getName());
    }
  }

  /**
   * Test whether the first type is assignment convertible to the second.
   * 
   * @param sourceType
   *          one type to test
   * @param targetType
   *          another type to test
   * @return true if the conversion is allowed, and false otherwise
   * @see javelin.java.ConversionUtils#isAssignmentConvertible
   */
  public boolean isAssignable(TypeMirror sourceType, TypeMirror targetType) {
    final IClass clazz0 = getJavelinType(sourceType);
    final IClass clazz1 = getJavelinType(targetType);
    // Null is passed as the third argument, and the CPL comes from _env. Only isOk() of the
    // result is used.
    final boolean assignmentConvertible = javelin.java.ConversionUtils
        .isAssignmentConvertible(clazz0, clazz1, null, _env.getCPL())
        .isOk();
    return assignmentConvertible;
  }

  /**
   * Test whether the subType is a subtype of superType.
   * 
   * @param subType
   *          the derived type to test
   * @param superType
   *          the base type to test
   * @return true if subType is a subtype of superType, and false otherwise
   * @see javelin.java.TypeUtils#isSubtypeOf
   */
  public boolean isSubtype(TypeMirror subType, TypeMirror superType) {
    final IClass clazz0 = getJavelinType(subType);
    final IClass clazz1 = getJavelinType(superType);
    final boolean subtype = javelin.java.TypeUtils.isSubtypeOf(clazz0, clazz1);
    return subtype;
  }

  /**
   * The javelin type of any type mirror of this implementation. A null or another
   * implementation's mirror throws UnsupportedOperationException.
   */
  private static IClass getJavelinType(TypeMirror type) {
    if (type instanceof TypeDeclarationImpl) {
      return ((TypeDeclarationImpl) type).getType();
    } else if (type instanceof PrimitiveTypeImpl) {
      return ((PrimitiveTypeImpl) type).getType();
    } else if (type instanceof ArrayTypeImpl) {
      return ((ArrayTypeImpl) type).getType();
    } else if (type instanceof VoidTypeImpl) {
      return ((VoidTypeImpl) type).getType();
    } else if (type instanceof WildcardTypeImpl) {
      return ((WildcardTypeImpl) type).getWildcardType();
    } else if (type instanceof TypeParameterDeclarationImpl) {
      return ((TypeParameterDeclarationImpl) type).getTypeVariable();
    }
    throw new UnsupportedOperationException(
        "only support javelin type-system objects");
  }

}
