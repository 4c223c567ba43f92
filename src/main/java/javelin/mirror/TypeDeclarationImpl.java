/*
 * Abstract base for mirror type declarations, acting at once as the declaration and as the
 * declared type, backed by a resolved IClass held as the inherited entity. Members, nested types,
 * superinterfaces and type arguments are built on demand by wrapping typesystem objects through
 * Utilities and the concrete declaration classes, and each call returns a new list or a shared
 * empty one. For a parameterized type, member lookups go through getTypeDeclaration so they read
 * the generic declaration, while type arguments, type parameters and names come from getType. The
 * static format method renders type text and is shared with TypeParameterDeclarationImpl.
 */
package javelin.mirror;

import com.sun.mirror.declaration.ConstructorDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.declaration.TypeParameterDeclaration;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.SourcePosition;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javelin.EnvironmentBuilder;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.IWildcardType;

public abstract class TypeDeclarationImpl extends MemberDeclarationImpl implements TypeMirror, ReferenceType, DeclaredType,
		TypeDeclaration {

	TypeDeclarationImpl(IClass type, EnvironmentBuilder toolEnv) {
		super(toolEnv, type);
		// Construction expects a type at resolution state 7 or higher; with assertions enabled, a
		// less resolved type fails here, and the message gives its name and state.
		assert type.getResolutionState() >= 7 : "type "+type.getDisplayName()+
			" is not fully resolved. Resolution state = "+type.getResolutionState();
		
	}
	

	/**
	 * Anything that is not a parameterized class, or is a raw type, yields an empty immutable list.
	 * Each argument is wrapped through createMirrorType, so an unresolvable argument becomes an
	 * ErrorType.
	 */
	public Collection<TypeMirror> getActualTypeArguments() {
		IClass type = getType();
		if(type.isParameterizedClass() && !type.isRawType()) {
			IParamType paramType = (IParamType)type;
			List typeArgs = paramType.getTypeArguments();
			List<TypeMirror> result = new ArrayList<TypeMirror>(typeArgs.size());
			for(int i = 0, size = typeArgs.size(); i < size; i++) {
				ITypeInfo typeArg = (ITypeInfo)typeArgs.get(i);
				TypeMirror typeDecl = Utilities.createMirrorType(typeArg, _toolEnv);
				result.add(typeDecl); 
			}
			return result;
		}
		else {
			return Collections.emptyList();
		}
	}

	public DeclaredType getContainingType() {
		return getDeclaringType();
	}

	public Collection<ConstructorDeclaration> getConstructors() {
		// Constructors are read from the generic declaration rather than from a parameterized use,
		// so List<String> and List<Integer> report the same constructors.
		List consts = getTypeDeclaration().getConstructors();
		int size = consts.size();
		if(size == 0)
			return Collections.emptyList();
		
		List<ConstructorDeclaration> results = new ArrayList<ConstructorDeclaration>(consts.size());
		for(int i = 0; i < size; i++) {
			IMethod constructor = (IMethod)consts.get(i);
			results.add(new ConstructorDeclarationImpl(constructor, _toolEnv));
		}
		return results;
	}

	public Collection<FieldDeclaration> getFields() {
		IClass clazz = getTypeDeclaration();
		List fields = clazz.getFields();
		// Only fields whose outer class equals this declaration are kept, so any entry that
		// belongs to another class is dropped; the capacity 2 is only a sizing hint.
		if(fields.isEmpty())
			return Collections.emptyList();
		List<FieldDeclaration> results = new ArrayList<FieldDeclaration>(2);
		for(int i = 0, size = fields.size(); i < size; i++) {
			IField field = (IField)fields.get(i);
			IClass outer = field.getOuterClass();
			if(clazz.equals(outer)) {
				results.add(new FieldDeclarationImpl(field, _toolEnv));
			}			
		}
		return results;
	}

	public Collection<TypeParameterDeclaration> getFormalTypeParameters() {
		IClass type = getType();
		// Unlike the member getters, this reads from getType, and it always returns a new list,
		// even when the type has no parameters.
		List typeParams = type.getTypeParameters();
		List<TypeParameterDeclaration> result = new ArrayList<TypeParameterDeclaration>(typeParams.size());
		
		for(int i = 0, size = typeParams.size(); i < size; i++) {
			ITypeVariable typeVar = (ITypeVariable)typeParams.get(i);
			TypeParameterDeclaration decl = (TypeParameterDeclaration)Utilities.createMirrorType(typeVar, _toolEnv);
			result.add(decl);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public Collection<TypeDeclaration> getNestedTypes() {
		List types = getTypeDeclaration().getTypes();
		if(types.isEmpty())
			return Collections.emptyList();
		
		List<TypeDeclaration> results = new ArrayList<TypeDeclaration>(5);
		for(int i = 0, size = types.size(); i < size ; i++) {
			ITypeInfo innerType = (ITypeInfo)types.get(i);
			// Only types whose outer type equals this type's declaration are kept.
			if(getTypeDeclaration().equals(innerType.getOuterType())) {
				// createReferenceType throws for a non-reference or array entry, so every nested
				// entry that gets past the outer-type check must be a reference type.
				TypeDeclarationImpl typeDecl = Utilities.createReferenceType(innerType, _toolEnv);
				// skip nested types that resolve to error types
				if(typeDecl.getInstanceType() != 7)
					results.add(typeDecl);
			}
		}
		return results;
	}

	public PackageDeclaration getPackage() {
		// A type without a package yields null rather than a declaration, and the source file is
		// passed on only for source types; binary types get null.
		IPackage pkg = getType().getPackage();
		if(pkg == null)
			return null;
		File file = getType().isSource() ? getType().getDeclaringFile().getIFile().getFile()
				: null;
		return new PackageDeclarationImpl(pkg, _toolEnv, file);
	}

	public SourcePosition getPosition() {
		return getPosition((IClass)_entity, _entity, _toolEnv);
	}

	public String getQualifiedName() {
		return getType().getDisplayName();
	}

	public String getSimpleName() {
		return getType().getSimpleName();
	}

	public Collection<InterfaceType> getSuperinterfaces() {
		// Interfaces are read from _entity directly, not from the generic declaration, and each
		// listed interface yields exactly one entry, so the result is as long as the source list.
		List interfaces = ((IClass)_entity).getInterfaces();
		int size = interfaces.size();
		if(size == 0)
			return Collections.emptyList();
		List<InterfaceType> results = new ArrayList<InterfaceType>(5);
		for(int i = 0; i < size; i++) {
			ITypeInfo interfaceType = (ITypeInfo)interfaces.get(i);			
			TypeDeclarationImpl mType = Utilities.createReferenceType(interfaceType, _toolEnv);
			// only interface types are kept as is, anything else becomes an error type
			if(mType.getInstanceType() == 2)
				results.add((InterfaceType)mType);
			else
				results.add(new ErrorType.InterfaceErrorType(_toolEnv));				
		}
		return results;
	}

	public IClass getType() {
		return (IClass)_entity;
	}
	
	/**
	 * Strips a parameterization: for List<String> it returns the generic List declaration, and for
	 * a non-parameterized class it returns the class itself.
	 */
	public IClass getTypeDeclaration() {
		IClass clazz = (IClass)_entity;
		if(clazz.isParameterizedClass())
			return ((IParamType)clazz).getTypeDeclaration();
		else
			return clazz;
	}	
	
	@SuppressWarnings("unchecked")
	static List<IMethod> getDeclaredJavelinMethods(IClass type, EnvironmentBuilder toolEnv) {
		// Keeps the methods whose outer class, unwrapped to its generic declaration when
		// parameterized, equals the declaration of the given type, so a method whose outer class
		// is Foo<String> still matches Foo. Source order is kept.
		List methods = type.getMethods();
		if(methods.isEmpty())
			return Collections.emptyList();
		List<IMethod> results = new ArrayList<IMethod>(5);
		
		// The type is reassigned only after its method list has been read, so the list comes from
		// the type as passed, while the comparison uses its declaration.
		if(type.isParameterizedClass())
			type = ((IParamType)type).getTypeDeclaration();		
		for(int i = 0, size = methods.size(); i < size ; i++) {
			IMethod method = (IMethod)methods.get(i);
			IClass outer = method.getOuterClass();
			if(outer != null && outer.isParameterizedClass())
				outer = ((IParamType)outer).getTypeDeclaration();
			if(type.equals(outer))
				results.add(method);
		}
		return results;
	}
	
	public static List<MethodDeclaration> getDeclaredMethods(IClass type, EnvironmentBuilder toolEnv) {
		// Each match is wrapped directly as a MethodDeclarationImpl, without
		// Utilities.createExecutable, so that method's re-lookup of methods whose annotations are
		// unresolved is not applied here.
		List<IMethod> methods = getDeclaredJavelinMethods(type, toolEnv);
		if(methods.isEmpty())
			return Collections.emptyList();
		List<MethodDeclaration> results = new ArrayList<MethodDeclaration>(methods.size());
		for(int i = 0, size = methods.size(); i < size ; i++) {
			IMethod method = (IMethod)methods.get(i);
			results.add(new MethodDeclarationImpl(method, toolEnv));
		}
		return results;
	}
	
	@Override
	public String toString() {
		return getType().getDisplayName();
	}

	/**
	 * Compose a human readable version of a type, with its type parameter names replaced
	 * if requested.
	 */
	public static void format(ITypeInfo type,
	                   Map<String,String> map,
	                   StringBuilder buffer, boolean isTypeParameter)
	{
		if (type.isPrimitive())
		{
			buffer.append(type.getDisplayName());
		}
		else if (type.isArray())
		{
			// Dimensions are counted while unwrapping element types, then the element is formatted
			// once and the brackets are appended: a two-dimensional String array gives dim 2, so
			// the String text is followed by [][].
			int dim = 0;
			while (type.isArray())
			{
				dim++;
				type = ((IClass)type).getElementType();
			}
			format(type, map, buffer, false);

			for (int i = 0; i < dim ; i++)
				buffer.append("[]");
		}
		else if (type.isWildcardType())
		{
			IWildcardType wildcard = (IWildcardType)type;
			// BoundKind prints "?", "? extends " or "? super ", which a bound, if any, follows.
			buffer.append(wildcard.getBoundKind());
			if (wildcard.hasBound())
				format(wildcard.getBound(), map, buffer, false);
		}
		else if (type.isParameterizedClass())
		{
			IParamType paramType = (IParamType)type;
			// With a map, the declaration name is replaced by its mapped value, so the map must
			// hold every name that reaches here; a missing key appends the text null.
			String baseName = paramType.getTypeDeclaration().getDisplayName();
			if (map == null)
				buffer.append(baseName);
			else
				buffer.append(map.get(baseName));
			
			// A raw type prints only its base name; otherwise the arguments are formatted
			// recursively and separated by ", ", giving for example Map<K, List<V>>.
			if (!type.isRawType())
			{
				buffer.append('<');
				List<ITypeInfo> typeArgs = paramType.getTypeArguments();
				for (int i = 0, size = typeArgs.size(); i < size; i++)
				{
					if (i > 0)
						buffer.append(", ");
					ITypeInfo typeArg = typeArgs.get(i);
					format(typeArg, map, buffer, false);
				}
				buffer.append('>');
			}
		}
		else if (type.isTypeVariable())
		{
			ITypeVariable typeVar = (ITypeVariable)type;
			String varName = typeVar.getLocalName();
			if (map == null)
				buffer.append(varName);
			else
				buffer.append(map.get(varName));

			// Bounds are printed only when the variable itself is being formatted as a parameter
			// and has declared bounds; every recursive call passes false, so nested uses print
			// just the name. Several bounds follow " extends " and are separated by "& ".
			if (typeVar.hasDeclaredBounds() && isTypeParameter)
			{
				List<IClass> bounds = typeVar.getBounds();
				if (!bounds.isEmpty())
					buffer.append(" extends ");
				for (int i = 0, size = bounds.size(); i < size; i++)
				{
					ITypeInfo bound = bounds.get(i);
					if (i > 0)
						buffer.append("& ");
					format(bound, map, buffer, false);
				}
			}
		}
		else
		{
			// Any other type, such as a plain class, prints its display name, mapped when a map is
			// given.
			if (map == null)
				buffer.append(type.getDisplayName());
			else
				buffer.append(map.get(type.getDisplayName()));
		}
	}
	
	
}
