/*
 * Converts javelin typesystem objects into apt mirror wrappers and back. createMirrorType
 * dispatches on the kind of ITypeInfo, returning shared constants for primitives and void, new
 * wrappers for other types, and an ErrorType for missing or unresolvable types.
 * createReferenceType, createExecutable, createField and createWrapper build on it. The unwrap
 * methods go the other way, replacing wrappers with their underlying objects, in place for arrays
 * and lists.
 */
package javelin.mirror;

import com.sun.mirror.type.TypeMirror;

import java.util.ArrayList;
import java.util.List;

import javelin.EnvironmentBuilder;
import javelin.java.IJavaLocator;
import javelin.java.typesystem.DeclaredEntity;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IAnnotationValue;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.IWildcardType;
import javelin.mirror.apt.MirrorEnvironment;

public class Utilities {
	
	@SuppressWarnings("unchecked")
	public static TypeMirror createMirrorType(ITypeInfo type, EnvironmentBuilder env) {
		// A null argument, the null type and error types all become a fresh ErrorType rather than
		// throwing.
		if (type == null || type.isNullType() || type.isErrorType())
			return new ErrorType(env);

		if (type.isPrimitive()) {
			// Uses the same code table as PrimitiveTypeImpl.getKind, and returns the shared
			// constants rather than new objects.
			switch (type.getTypeCode()) {
			case 0:
				return PrimitiveTypeImpl.PRIMITIVE_BOOLEAN;
			case 1:
				return PrimitiveTypeImpl.PRIMITIVE_BYTE;

			case 2:
				return PrimitiveTypeImpl.PRIMITIVE_CHAR;
			case 3:
				return PrimitiveTypeImpl.PRIMITIVE_SHORT;
			case 4:
				return PrimitiveTypeImpl.PRIMITIVE_INT;
			case 5:
				return PrimitiveTypeImpl.PRIMITIVE_LONG;
			case 6:
				return PrimitiveTypeImpl.PRIMITIVE_FLOAT;
			case 7:
				return PrimitiveTypeImpl.PRIMITIVE_DOUBLE;
			default:
				throw new IllegalStateException("Unknow primitive type code: " + type.getTypeCode());
			}
		} else if (type.isVoidType())
			return VoidTypeImpl.VOID_TYPE;

		else if (type.isArray()) {
			return new ArrayTypeImpl((IClass) type,env);

		} else {
			// Other types are first resolved through the environment, and one it cannot resolve
			// becomes an ErrorType. The checks run in order, so enum and annotation types are
			// caught before the interface test.
			IClass clazz = env.getResolvedType(type);
			if(clazz == null )
				return new ErrorType(env);
			else if (clazz.isEnum()) {
				return new EnumDeclarationImpl(clazz, env);
			} else if(clazz.isAnnotation()) {
				return new AnnotationDeclarationImpl(clazz, env);
			} else if (clazz.isInterface()) {

				return new InterfaceDeclarationImpl(clazz, env);
			} else if(clazz.isWildcardType()) {
				return new WildcardTypeImpl((IWildcardType)clazz, env);				
			} else if(clazz.isTypeVariable()) {
				return new TypeParameterDeclarationImpl((ITypeVariable)clazz, env);
			}
			else
				return new ClassDeclarationImpl(clazz, env);
		}
	}
	
	public static TypeDeclarationImpl createReferenceType(ITypeInfo type, EnvironmentBuilder toolEnv) {
		if (type == null || type.isNullType() || type.isErrorType())
			return new ErrorType(toolEnv);

		// After the null and error check, a primitive, void or array argument is rejected, and the
		// cast relies on createMirrorType returning a TypeDeclarationImpl subtype for reference
		// types.
		if (!type.isReferenceType() || type.isArray())
			throw new IllegalArgumentException("[type] is not a reference type. type: " + type.getDisplayName());
		return (TypeDeclarationImpl) createMirrorType(type, toolEnv);
	}
	
	
	public static ExecutableDeclarationImpl createExecutable(IMethod method, EnvironmentBuilder env) {
		IMethod actualMethod = method;
		// A method whose annotations are unresolved is looked up again on the resolved containing
		// class: constructors by parameter types, other methods by ID and parameter types. If
		// either the class or the method is not found, the result is null, so callers must handle
		// null.
		if (!((DeclaredEntity) method).isResolvedAnnotations()) {
			IClass containingClass = env.getResolvedType(method.getOuterClass());
			if(containingClass == null)
				return null;
			actualMethod = method.isConstructor() ? containingClass.getConstructor(method.getParameterTypes())
				: containingClass.getMethod(method.getID(), method.getParameterTypes());
			if(actualMethod == null)
				return null ;
		}
		// Methods of annotation types become annotation elements, and this check runs before the
		// constructor test.
		if(actualMethod.getOuterClass().isAnnotation())
			return new AnnotationElementDeclarationImpl(actualMethod, env);
		if(method.isConstructor())
			return new ConstructorDeclarationImpl(actualMethod, env);
		return new MethodDeclarationImpl(actualMethod, env);
	}

	public static FieldDeclarationImpl createField(IField field, EnvironmentBuilder env) {
		IField actualField = field;
		// Like createExecutable, an unresolved field is looked up again by ID on the resolved
		// containing class, with null when either lookup fails.
		if (!((DeclaredEntity) field).isResolvedAnnotations()) {
			IClass containingClass = env.getResolvedType(field.getOuterClass());
			if(containingClass == null)
				return null;
			actualField = containingClass.getField(field.getID());
			if (actualField == null)
				return null;
		}
		if(actualField.isEnumConstant())
			return new EnumConstantDeclarationImpl(actualField, env);
		return new FieldDeclarationImpl(actualField, env);
	}
	
	@SuppressWarnings("unchecked")
	public static Object createWrapper(Object obj, EnvironmentBuilder toolEnv) {
		// The order of the instanceof checks decides the wrapper: type infos, annotations,
		// annotation values, then a List with each element wrapped as an AnnotationValueImpl, then
		// fields, methods and packages. Null stays null and anything else is returned unchanged.
		if(obj == null)
			return null;
		
		if(obj instanceof ITypeInfo) 
			return createMirrorType((ITypeInfo)obj, toolEnv);

		if(obj instanceof IAnnotation)
			return new AnnotationMirrorImpl((IAnnotation)obj, toolEnv);
		
		if(obj instanceof IAnnotationValue)
			return new AnnotationValueImpl((IAnnotationValue)obj, null, null, toolEnv);
		
		if(obj instanceof List) {
			List list = (List)obj;
			List wrappers = new ArrayList(list.size());
			for(int i = 0, size = list.size(); i < size; i++) {
				AnnotationValueImpl annoValue = new AnnotationValueImpl(list.get(i),null, null, toolEnv);
				wrappers.add(annoValue);
			}
			return wrappers;
		}
		
		if(obj instanceof IField) {
			IField field = (IField)obj;
			return createField(field, toolEnv);
			
		}
		
		if(obj instanceof IMethod) {
			IMethod method = (IMethod)obj;
			return createExecutable(method, toolEnv);			
		}
		
		if(obj instanceof IPackage) {
			IPackage pkg = (IPackage)obj;
			return new PackageDeclarationImpl(pkg, toolEnv, null);
		}
				
		return obj;
	}


	/**
	 * Returns null unless the environment is a MirrorEnvironment.
	 */
	public static IJavaLocator getLocator(EnvironmentBuilder toolEnv) {
		IJavaLocator locator = null;
		if(toolEnv instanceof MirrorEnvironment) {
			MirrorEnvironment impl = (MirrorEnvironment)toolEnv;
			locator = impl.getLocator();
		}
		return locator;
	}

	/**
	 * Unwrap all apt mirror objects in an array
	 */
	public static Object[] unwrapMirrorObjs(Object[] objs) {
		// Replaces each element of the given array and returns that same array, so the caller's
		// array is changed.
		if(objs == null)
			return null;
		for(int i = 0; i < objs.length; i++) 
			objs[i] = unwrapMirroObj(objs[i]);			
		return objs;
	}
	
	/**
	 * Unwrap a apt mirror object and replace all mirror objs in the List
	 */
	public static Object unwrapMirroObj(Object obj) {
		// Wrappers are mapped back to their underlying objects. A List is unwrapped in place with
		// set, recursing into nested lists, so it must be mutable. Any other object is returned
		// unchanged.
		if(obj instanceof MemberDeclarationImpl) {
			return ((MemberDeclarationImpl)obj).getDeclaredEntity();
		} else if(obj instanceof AnnotationMirrorImpl) {
			return ((AnnotationMirrorImpl)obj).getAnnotationInstance();
		}else if(obj instanceof AnnotationValueImpl) {
			return ((AnnotationValueImpl)obj).getJavelinObj();
		} else if(obj instanceof PackageDeclarationImpl) {
			return ((PackageDeclarationImpl)obj).getPackage();
		}
		else if(obj instanceof List) {			
			List list = (List)obj;
			for(int i = 0, size = list.size(); i < size; i++) {
				Object origObj = list.get(i);
				list.set(i, unwrapMirroObj(origObj));
			}
			return list;
		}
		return obj;
		
	}

	
		
}
