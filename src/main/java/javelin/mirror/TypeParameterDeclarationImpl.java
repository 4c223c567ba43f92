/*
 * Mirror for a type variable that serves both as its declaration and as the type-variable type,
 * backed by an ITypeVariable. Bounds and owner are converted to mirror objects through Utilities
 * on each call, while annotations, modifiers, doc comment and methods are always empty or null.
 * Equality and hashing delegate to the wrapped variable, so wrappers created separately for the
 * same variable compare equal.
 */
package javelin.mirror;

import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.TypeParameterDeclaration;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeVariable;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.SourcePosition;
import com.sun.mirror.util.TypeVisitor;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javelin.EnvironmentBuilder;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;

public class TypeParameterDeclarationImpl extends MirrorImpl implements TypeParameterDeclaration, TypeVariable {

	private final EnvironmentBuilder _toolEnv;
	
	final ITypeVariable _var;
	
	TypeParameterDeclarationImpl(ITypeVariable var, EnvironmentBuilder toolEnv) {
		_var = var;
		_toolEnv = toolEnv;
	}

	public int getInstanceType() {
		return 17;
	}

	public void accept(DeclarationVisitor visitor) {
		visitor.visitTypeParameterDeclaration(this);		
	}

	public void accept(TypeVisitor visitor) {
		visitor.visitTypeVariable(this);
	}

	/**
	 * Each bound is converted by createMirrorType and cast to ReferenceType; a null or error bound
	 * comes back as an ErrorType, and each call builds a new list.
	 */
	public Collection<ReferenceType> getBounds() {
		List bounds = getTypeVariable().getBounds();
		List<ReferenceType> result = new ArrayList<ReferenceType>(bounds.size());
		for(int i = 0, size = bounds.size(); i < size; i++) {
			ITypeInfo bound = (ITypeInfo)bounds.get(i);
			ReferenceType refType = (ReferenceType) Utilities.createMirrorType(bound, _toolEnv);
			result.add(refType);
		}
		return result;
	}

	/**
	 * The same object is both the declaration and the type, so it returns itself.
	 */
	public TypeParameterDeclarationImpl getDeclaration() {
		return this;
	}

	public Collection<? extends MethodDeclaration> getMethods() {
		return Collections.emptyList();
	}
	
	public Declaration getOwner() {
		// The generic declaration that introduces the variable goes through createWrapper; when it
		// is a method, that path uses createExecutable, which can return null.
		return (Declaration)Utilities.createWrapper(getTypeVariable().getGenericDeclaration(), _toolEnv);
	}
	
	@Override
	public String toString() {
		return getTypeVariable().getSimpleName();
	}

	/**
	 * Unlike toString, which gives only the name, this passes isTypeParameter as true so declared
	 * bounds are included, for example T extends Number; with a null map, names print unchanged.
	 */
	public String format() {
		ITypeVariable var = getTypeVariable();
		StringBuilder buffer = new StringBuilder();
		TypeDeclarationImpl.format(var, null, buffer, true);
		return buffer.toString();
	}

	@Override
	public boolean equals(Object other) {
		if(other instanceof TypeParameterDeclarationImpl)
			return _var.equals(((TypeParameterDeclarationImpl)other)._var); 
		else
			return false;
	}
	
	
	@Override
	public int hashCode() {
		return _var.hashCode();
	}

	public ITypeVariable getTypeVariable() {
		return _var;
	}
	
	/**
	 * Always returns null
	 */
	public <A extends Annotation> A getAnnotation(Class<A> annotationType) {
		return null;
	}

	/**
	 * Type parameter do not own annotation
	 */
	public Collection<AnnotationMirror> getAnnotationMirrors() {
		return Collections.emptyList();
	}

	/**
	 * Type parameter have no doc comment
	 */
	public String getDocComment() {
		return null;
	}

	/**
	 * Type parameter have no modifiers
	 */
	public Collection<com.sun.mirror.declaration.Modifier> getModifiers() {
		return Collections.emptyList();
	}

	public SourcePosition getPosition() {
		return MemberDeclarationImpl.getPosition(_var, _var, _toolEnv);
	}

	public String getSimpleName() {
		return _var.getSimpleName();
	}
	
	
}
