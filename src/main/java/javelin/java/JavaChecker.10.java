package javelin.java;

import com.bea.compiler.AstNode;
import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IScope;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IAnnotationInstance;
import com.bea.languages.java.ast.IAnnotationMemberValue;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;
import com.bea.languages.java.ast.IClassLiteral;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.ILocalVariableDeclaration;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.ITypeExpression;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javelin.java.ast.AnnotationInstance;
import javelin.java.ast.AnnotationMemberValuePair;
import javelin.java.ast.NameNode;
import javelin.java.typesystem.AnnotationImpl;
import javelin.java.typesystem.AnnotationValueImpl;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IAnnotationValue;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Method;

/**
 * Semantic checks for a compilation unit that cannot be made during parsing.
 */
public class JavaChecker {
	
	private static interface IApplicable {
		boolean isApplicable(IMethod method);
		String describe(String name);
	}
	
	/**
	 * If true, we are currently resolving the initialization expression of a constant;
	 * certain checks should be omitted.
	 */
	private boolean _resolvingConstants = false;
	private JavaLocator _locator;
	private JavaSourceFile _file;
	private JavaScope _scope;
	
	/**
	 * @param name present when the variable is exactly the name being resolved,
	 * 		like this:
	 * 		<BLOCKQUOTE>
	 * 		int myvar;<br>
	 * 		foo(<b>myvar</b>);
	 * 		</BLOCKQUOTE>
	 * 		When it's just part of an expression, like this:
	 * 		<BLOCKQUOTE>
	 * 		Outer.this.x[3].y.z
	 * 		</BLOCKQUOTE>
	 * 		then the name should be null.
	 */
	private void checkVariableReadReference(IScope.IVariable var, IName name, StatementInfo si) {
		// Reads made while resolving a constant initializer are not checked.
		if (_resolvingConstants)
			return;
		
		IClass enclosingClass = getEnclosingClass();
		if (var.isField()) {
			IField field = var.getField();
			// check for use of uninitialized fields
			if (!field.getOuterClass().equals(enclosingClass)) {
			}
			else if (field.isEnumConstant()){
			}
			else {
				IFieldDeclaration decl = (IFieldDeclaration)_locator.getAstNode(field);
				boolean isBlank = decl.getInitializer() == null;
				boolean contextStatic = getStaticness() == 1;
				// Only blank finals whose staticness matches the context need to be definitely
				// assigned before a read, e.g. a static blank final read from a static context.
				if (field.isFinal() && isBlank && (field.isStatic() == contextStatic)) {
					checkDefinitelyAssigned(decl, si, name);
				}
				// check for illegal forward reference
				JavaScope classScope = getEnclosingClassScope();
				IAstNode initializer = classScope.getInitializer();
				// A read of a field declared at or after the start of the current initializer,
				// with the same staticness, is an illegal forward reference.
				if (classScope.getInitializer() != null
										&& decl.getStartingOffset() >= initializer.getStartingOffset()
										&& field.isStatic() == contextStatic)
					_locator.addDiagnostic(name, "java.field-reference.illegal-forward");
			}
		}
		else {
			IAstNode node = var.getLocation();
			switch(node.getNodeType()) {
			case 12:
				// parameter
				break;
			case 21:
				// local variable declaration
				JavaScope.BlockScope block = (JavaScope.BlockScope)_scope.getScopeOfVariable(var.getName());
				checkDefinitelyAssigned(var.getLocation(), si, name);
				break;
			}
		}
	}
	
	private void checkVariableWriteReference(IScope.IVariable var, StatementInfo si, IName name) {
		if (_resolvingConstants) // constants are never bound
			return;

		if (var.isField()) {
			IField field = var.getField();
			if (!field.getOuterClass().equals(getEnclosingClass())) {
				if (field.isFinal()) // safe to check in any case
					finalAssignment(name, true);
			}
			else if (field.isEnumConstant()) {
				finalAssignment(name, true);
			}
			else {
				IFieldDeclaration decl = (IFieldDeclaration)_locator.getAstNode(field);
				boolean isBlank = decl.getInitializer() == null;
				if (field.isFinal()) {
					if (!isBlank)
						finalAssignment(name, true);
					else {
						// The check must come before the mark: once marked assigned, the variable
						// is no longer definitely unassigned, so a second assignment to a blank
						// final is then reported.
						checkDefinitelyUnassigned(var, si, name);
						markDefinitelyAssigned(var, si);
					}
				} 
			}
		}
		else {
			JavaScope block = _scope.getScopeOfVariable(var.getName());
			IAstNode astNode = var.getLocation();			
			boolean isFinal;
			if (astNode.getNodeType() == 21) {
				ILocalVariableDeclaration decl = (ILocalVariableDeclaration)astNode;
				isFinal = decl.getModifiers() == null ? false : decl.getModifiers().isFinal();
			}
			else {
				IFormalParameter param = (IFormalParameter)astNode;
				isFinal = param.getModifiers() == null ? false : param.getModifiers().isFinal();
			}
			// Uses of a name within a local class declaration are told apart
			// from uses in the enclosing context by comparing the type of the
			// declaring block with the enclosing class.
			if (block.getUserType() != getEnclosingClass()){
				if (isFinal) // assigning a final variable from a local class is invalid
					finalAssignment(name, false);
			}
			else {
				if (isFinal)
					checkDefinitelyUnassigned(var, si, name);
				// Non-final locals are marked too, so later reads pass checkDefinitelyAssigned;
				// parameters are skipped inside markDefinitelyAssigned.
				markDefinitelyAssigned(var, si);
			}
		}
	}
	
	private void finalAssignment(IName name, boolean isField) {
		_locator.addDiagnostic(name, (isField ? "java.field-reference.final-assignment" :
												   "java.variable-reference.final-assignment"));
	}
	
	private JavaScope getMethodOrConstructorScope() {
		// Walks outward to the first scope defined by a node of type 11, which isMethodScope casts
		// to IMethodDeclaration. Returns null if a node of type 8 or 13 comes first, or if no
		// scope has a matching node.
		for(JavaScope cur = _scope; cur != null; cur = cur._outer) {
			if (cur._definingNode != null) {
				int nodeType = cur._definingNode.getNodeType();
				if (nodeType == 11)
					return cur;
				if (nodeType == 8 || nodeType == 13)
					return null;
			}
		}
		return null;
	}
	
	private boolean isMethodScope(JavaScope scope) {
		if (scope == null || scope._definingNode == null)
			return false;
		if (scope._definingNode.getNodeType() == 11)
			return ((IMethodDeclaration)scope._definingNode).isMethod();
		return false;
	}
	
	private boolean isConstructorScope(JavaScope scope) {
		if (scope == null || scope._definingNode == null)
			return false;
		if (scope._definingNode.getNodeType() == 11)
			return ((IMethodDeclaration)scope._definingNode).isConstructor();
		return false;
	}
	
	private void markDefinitelyAssigned(IScope.IVariable var, StatementInfo si) {
		if (var.isField()) {
			IField field = var.getField();
			JavaScope curScope = getMethodOrConstructorScope();
			// no point in checking methods; non-blank final fields are
			// never definitely assigned in a method.
			if (isMethodScope(curScope) || (field.isStatic() && isConstructorScope(curScope)))
				return;
			IAstNode astNode = _locator.getAstNode(field);
			si.assign(astNode);
		}
		else {
			IAstNode astNode = var.getLocation();
			if (astNode.getNodeType() == 12)
				return;
			si.assign(astNode);
		}
	}
	
	private void checkDefinitelyAssigned(IAstNode node, StatementInfo si, IName name) {
		if (!si.isAssigned(node)) {
			_locator.addDiagnostic(name, "java.variable.not-definitely-assigned");
		}
	}
	
	private void checkDefinitelyUnassigned(IScope.IVariable var, StatementInfo si, IAstNode node) {
		if (var.isField()) {
			IField field = var.getField();
			JavaScope curScope = getMethodOrConstructorScope();
			if (isMethodScope(curScope))
				_locator.addDiagnostic(node, "java.field.in-method.not-definitely-unassigned");				
			else if (field.isStatic() && isConstructorScope(curScope))
				_locator.addDiagnostic(node, "java.field.in-constructor.not-definitely-unassigned");
			else {
				IAstNode decl = _locator.getAstNode(field);
				if (!si.isUnassigned(decl))
					_locator.addDiagnostic(node, "java.variable.not-definitely-unassigned");
			}
		}
		else {
			IAstNode astNode = var.getLocation();
			// Writing a final parameter is always reported, because parameters start out assigned.
			if (astNode.getNodeType() == 12)
				_locator.addDiagnostic(node, "java.parameter.not-definitely-unassigned");
			else if (!si.isUnassigned(astNode))
				_locator.addDiagnostic(node, "java.variable.not-definitely-unassigned");
		}
	}

	/**
	 * Check a type expression.
	 */
	private void checkTypeExpression(ITypeExpression expr) {
		// Without a type name the whole expression is marked with the error type, so later lookups
		// see a type rather than null.
		if (expr.getType() == null) {
			_locator.setDeclaredEntity(expr, IClass.Types.ERROR);
			return;
		}
			
		ITypeInfo type = _scope.resolveType(expr.getType(), getStaticness());
		
		if (type == null) {
			type = IClass.Types.ERROR;
		}
		
		// Both the type name and the whole expression get the same entity; an unresolved type
		// becomes ERROR.
		_locator.setDeclaredEntity(expr.getType(), type);
		_locator.setDeclaredEntity(expr, type);
	}

	/**
	 * Determine whether a "protected" field etc from a given class may
	 * be accessed in the current scope.
	 */
	private boolean isProtectedAccessible(IClass type) {
		IClass clazz = getEnclosingClass();
		return isProtectedAccessible(type, clazz);
	}
	
	/**
	 * @return true if type is a subclass of enclosingClass or of one of its
	 * 			outer classes, stopping at the first static class.
	 */
	public static boolean isProtectedAccessible(IClass type, IClass enclosingClass) {
		// Each outer class is resolved to its supertypes before isSubclassOf. The first static
		// class is still tested, then the walk stops.
		for(;enclosingClass != null; enclosingClass = resolveSuperTypes(enclosingClass.getOuterClass())) {
			if (type.isSubclassOf(enclosingClass))
				return true;
			if (enclosingClass.isStatic())
				break;
		}
		return false;
	}

	private void declareVariable(AstNode var, boolean addErrors, IName name, StatementInfo si, ITypeInfo type) {
		JavaScope.BlockScope block = (JavaScope.BlockScope)_scope;
		if (name == null)
			return;
		// On a name clash the first declaration keeps the name. With addErrors false the variable
		// is always added.
		if (addErrors && block.isVariableInBlock(name.getID()))
				_locator.addDiagnostic(name, "java.variable.name-in-use");
		else
			block.addVariable(var, name.getID(), type);
		// Only nodes of type 21 are tracked in si for definite assignment.
		if (var.getNodeType() == 21)
			si.add(var);
	}

	private void declareType(IClass type, IName name) {
		String id = name.getID();
		// Unlike declareVariable, the type is added even after a clash is reported.
		if (((JavaScope.BlockScope)_scope).isTypeInBlock(id))
			_locator.addDiagnostic(name, "java.local-class.name-in-use");
		((JavaScope.BlockScope)_scope).addType(id, type);	
	}

	private IClass getInstanceType(IName name, boolean isSuper, IAstNode node) {
		IClass type;
		// A null name stands for an unqualified this or super, using the enclosing class.
		if (name == null)
			type = getEnclosingClass();
		else {
			// first check the type of the instance in this case...
			type = resolveSuperTypes(_scope.resolveTypeDeclaration((NameNode)name, getStaticness(), 16));
			// The name info is recorded even when the type cannot be resolved.
			_locator.setNameInfo((NameNode)name, JavaScope.toNameInfo(2, type));
			if (type == null) {
				return null;
			}
			if (!isOuterType(type, _scope)) {
				isOuterType(type, _scope);
				_locator.addDiagnostic(node, "java.class-name.not-outer");
				return null;
			}
		}

		ITypeInfo scopeType = getEnclosingClass();	// something like ClassName.this and ClassName are equal; const doesn't matter
		if (!hasThis(type.equals(scopeType))) {
			_locator.addDiagnostic(node, isSuper ? "java.super-expression.static" : "java.this-expression.static");
			return null;
		}
		
		// For super this is the superclass of the instance type, which may be null.
		return isSuper ? type.getSuperclass() : type;
	}
	
	private IClass getType(IAstNode node) {
		return resolveSuperTypes((ITypeInfo)_locator.getDeclaredEntity(node));
	}

	/**
	 * Resolve the named type together with all of its members.
	 */
	private IClass resolveAllMembers(IName name, JavaScope scope) {
		return resolveToPhase(scope.resolveType((NameNode)name, getStaticness(), 16), 5);
	}
	
	/**
	 * Make sure we know all the supertypes of the given type.
	 */
	private static IClass resolveSuperTypes(ITypeInfo typeInfo) {
		return resolveToPhase(typeInfo, 2);
	}
	
	private static IClass resolveModifiers(ITypeInfo typeInfo) {
		return resolveToPhase(typeInfo, 1);
	}
	
	private static IClass resolveToPhase(ITypeInfo typeInfo, int phase) {
		return JavaScope.resolveToPhase(typeInfo, phase);
	}

	/**
	 * @return true if type is the type of scope or one of its outer types,
	 * 			up to the first static class.
	 */
	private boolean isOuterType(ITypeInfo type, JavaScope scope) {
		ITypeInfo current = scope.getUserType();
		// Resolved with the same phase as resolveModifiers, so isStatic is known. The first static
		// class is compared and then ends the walk.
		current = JavaScope.resolveToPhase(current, 1);
		for(;current != null; current = current.getOuterType(), 
							  current = current == null ? null : JavaScope.resolveToPhase(current, 1))
			if (type.equals(current))
				return true;
			else if (current == null || ((IClass)current).isStatic())
				return false;
		return false;
	}

	/**
	 * Returns the exception types thrown by every method. For {A, B} and {B, C} the result is {B}.
	 * An empty array gives the immutable empty set.
	 */
	static Set getThrownByAll(Method[] methods) {
		Set thrown = null;
		for(int i = 0; i < methods.length; i++) {
			Method callable = methods[i];
			// A new set per method, because intersect changes its first argument in place.
			Set handled = new HashSet(callable.getExceptionTypes());
			if (thrown == null)
				thrown = handled;
			else
				thrown = intersect(thrown, handled);
		}
		if (thrown == null)
			thrown = Collections.EMPTY_SET;
		return thrown;
	}
	
	private static Set intersect(Set first, Set second) {
		first.retainAll(second);
		return first;
	}

	/**
	 * A non-constant expression is neither true nor false, so !isTrue(e) does not imply
	 * isFalse(e).
	 */
	private boolean isTrue(IExpression expr) {
		IConstant cv = _locator.getConstant(expr);
		if (cv == null)
			return false;
		return Boolean.TRUE.equals(cv.getValue());	
	}

	private boolean isFalse(IExpression expr) {
		IConstant cv = _locator.getConstant(expr);
		if (cv == null)
			return false;
		return Boolean.FALSE.equals(cv.getValue());	
	}

	private final void checkFieldAccessDeprecation(IField fieldDecl, IToken fieldNameToken) {
		if (fieldDecl == null)
			return;
		
		// check if it's defined in the java file being compiled
		IClass definingClass = resolveSuperTypes(fieldDecl.getOuterClass());
		// Uses of entities declared in the file being compiled are never warned about.
		if (definingClass.getDeclaringFile() == _file)
			return;
		
		if (fieldDecl.isDeprecated()) {
			_locator.addDiagnostic(fieldNameToken,
					"java.warn.deprecation-field.use.deprecated-directly",
					Diagnostic.Severity.WARNING, fieldDecl.getID(), definingClass.getName());
			return;
		}
	}

	private final void checkMethodInvocationDeprecation(IMethod methodDecl, IToken methodNameToken) {
		IClass definingClass = methodDecl.getOuterClass();
		
		// check if it's defined in the java file being compiled or not
		if (definingClass.getDeclaringFile() == _file)
			return;
		
		if (methodDecl.isDeprecated()) {
			_locator.addDiagnostic(methodNameToken, 
					"java.warn.deprecation-method.use.deprecated-directly",
					Diagnostic.Severity.WARNING, methodDecl.getID(), definingClass.getName());
			return;
		}
	}
	
	private final void checkConstructorDeprecation(IMethod constructorDecl, IAstNode astNode) {
		IClass definingClass = constructorDecl.getOuterClass();
		
		// check if it's defined in the java file being compiled or not
		if (definingClass.getDeclaringFile() == _file)
			return;
		
		// Only one warning is given: a deprecated constructor takes precedence over a deprecated
		// class.
		if (constructorDecl.isDeprecated()) {
			_locator.addDiagnostic(astNode,
					"java.warn.deprecation-constructor.use.deprecated-directly", 
					Diagnostic.Severity.WARNING, formatForDiagnostic(constructorDecl), definingClass.getName());
		} else if (definingClass != null && definingClass.isDeprecated()) {
			_locator.addDiagnostic(astNode,
					"java.warn.deprecation-constructor.use.deprecated-by-class", 
					Diagnostic.Severity.WARNING, formatForDiagnostic(constructorDecl), definingClass.getName());
		}
	}
	
	/**
	 * Builds the class name part followed by the simple names of the parameter types, e.g.
	 * Name(int, String).
	 */
	private String formatForDiagnostic(IMethod method) {
		IClass definingClass = method.getOuterClass();
		StringBuilder buffer = new StringBuilder();
		List<ITypeInfo> paramTypes = method.getParameterTypes();
		
		buffer.append(definingClass.getName().getPart());
		buffer.append('(');
		
		for (int i = 0, size = paramTypes.size(); i < size; i++) {
			ITypeInfo paramType = paramTypes.get(i);
			
			if (i != 0)
				buffer.append(", ");
			
			buffer.append(paramType.getSimpleName());
		}
		
		buffer.append(')');
		
		return buffer.toString();
	}

	private final void checkClassDeprecation(IClass clazz, IClassDeclaration node) {
		clazz = JavaScope.resolveToPhase(clazz, 2);
	
		if (clazz == null)
			return;
		
		// Check superclass
		IClass superclass = clazz.getSuperclass();
		
		superclass = JavaScope.resolveToPhase(superclass, 2);
		
		if (superclass != null && superclass.isDeprecated()) {
			_locator.addDiagnostic(node.getSuperClassType(),
					"java.warn.deprecation-class.decl.deprecated-superclass",
					Diagnostic.Severity.WARNING, clazz.getName(), superclass.getName());
		}
		
		// Check superinterfaces
		List interfaces = clazz.getInterfaces();
		
		for (int i = 0; i < interfaces.size(); i++) {
			IClass superinterface = (IClass)interfaces.get(i);
			
			superinterface = JavaScope.resolveToPhase(superinterface, 2);
		
			if (superinterface != null && superinterface.isDeprecated()) {
				_locator.addDiagnostic(node,
						"java.warn.deprecation-class.decl.deprecated-superinterface", 
						Diagnostic.Severity.WARNING, clazz.getName(), superinterface.getName());
			}
		}
	}
	
	private void checkTypeRefDeprecation(ITypeInfo type, IAstNode node) {	
		if (isTypeDeprecated(type)) {
			_locator.addDiagnostic(node,
					"java.warn.deprecation-class.use.deprecated",
					Diagnostic.Severity.WARNING, type.getDisplayName());
		}
	}
	
	private void checkTypeRefDeprecation(ITypeInfo type, IToken token) {	
		if (isTypeDeprecated(type)) {
			_locator.addDiagnostic(token,
					"java.warn.deprecation-class.use.deprecated",
					Diagnostic.Severity.WARNING, type.getDisplayName());
		}
	}
	
	private boolean isTypeDeprecated(ITypeInfo type) {
		if (type == null)
			return false;
		
		IClass clazz = resolveToPhase(type, 2);
		
		if (clazz == null || clazz.getDeclaringFile() == _file)
			return false;
		
		return clazz.isDeprecated();
	}
	
	private final void checkClassLiteralDeprecation(IClassLiteral expr) {
		IClass classDecl = (IClass)_locator.getDeclaredEntity(expr.getClassType());
		classDecl = JavaScope.resolveToPhase(classDecl, 2);
		
		if (classDecl == null || classDecl.getDeclaringFile() == _file)
			return;
		
		if (classDecl.isDeprecated()) {
			_locator.addDiagnostic(expr,
					"java.warn.deprecation-class.use.deprecated",
					Diagnostic.Severity.WARNING, classDecl.getDisplayName());
		}
	}
	
	private void checkClassInstanceDeprecation(IClassInstanceCreationExpression expr, IClass instanceType) {
		// The file test is made before resolving, on the type as passed in.
		if (instanceType == null || instanceType.getDeclaringFile() == _file)
			return;
		
		instanceType = JavaScope.resolveToPhase(instanceType, 2);
		
		if (instanceType == null)
			return;
		
		if (instanceType.isDeprecated()) {
			IName nameNode = expr.getNameNode();
			
			_locator.addDiagnostic(nameNode.getLastToken(),
					"java.warn.deprecation-class.use.deprecated",
					Diagnostic.Severity.WARNING, instanceType.getDisplayName());
		}
	}
	
	private void checkAnnotationDeprecation(IAnnotation annotation, IAnnotationInstance ai) {
		// Warn when the type of the annotation is deprecated
		IClass annoType = annotation.getAnnotationType();
		
		if (annoType == null || !annoType.isDeprecated())
			return;
		
		_locator.addDiagnostic(ai.getType(), "java.warn.deprecation-class.use.deprecated",
				Diagnostic.Severity.WARNING, annoType.getDisplayName());
	}

	/**
	 * Add all the default values for a given annotation and its
	 * members.
	 */
	static void addAnnotationDefaults(AnnotationImpl annotation) {
		// Resolved like resolveAllMembers, so the methods and their default values are known.
		IClass annType = annotation.getAnnotationType();
		annType = resolveToPhase(annType, 5);
		int insertIndex = annotation.numMembers();
		
		// May do the following:
		// 1. Add missing values with defaults
		annType.getMethods();
		for(IMethod m : annType.getMethods()) {
			if (m.getOuterClass().equals(annType) && m.hasDefaultValue() && annotation.getAnnotationMember(m.getID()) == null) {
				// The true flag marks a value taken from a default. New values go after the
				// existing members, in method order.
				AnnotationValueImpl value = new AnnotationValueImpl(m.getID(), m.getDefaultValue(), true, m.getReturnType());
				annotation.setAnnotationMember(value, insertIndex);
				insertIndex++;
				value.setAnnotation(annotation);
			}
		}
		// 2. Perform same operation on all subannotations
		for(IAnnotationValue member : annotation.getAnnotationMembers()) {
			IClass memberType = (IClass)member.getType();
			if (memberType.isAnnotation())
				addAnnotationDefaults((AnnotationImpl)member.getValue());
		}
	}
	
	AnnotationImpl resolveAnnotation(AnnotationInstance ann, IClass annType, IDeclaredEntity entity) {
		// An error type gives null with no new diagnostic.
		if (annType.isErrorType())
			return null;
		if (!annType.isAnnotation()) {
			_locator.addDiagnostic(ann, "java.annotations.not-annotation-type");
			return null;
		}
		List memberDecls = ann.getMemberValuePairs();
		// Insertion order keeps the values in source order.
		Map members = new LinkedHashMap();
		boolean hasErrors = false;
		// Make sure everything is well-formed
		for(int j = 0; j < memberDecls.size(); j++) {
			AnnotationMemberValuePair pair = (AnnotationMemberValuePair)memberDecls.get(j);
			String name = pair.getName() == null ? null : pair.getName().getID();
			Method method;
			if (name == null)
				// an unnamed member is the "value" member
				method = (Method)annType.getMethod("value");
			else
				method = (Method)annType.getMethod(name);
			
			_locator.setDeclaredEntity(pair, method);
		
			// Members must be declared by the annotation type itself.
			if (method == null || !method.getOuterClass().equals(annType)) {
				if (name == null)
					_locator.addDiagnostic(pair, "java.annotations.no-such-member", annType.getDisplayName(), "value");
				else
					_locator.addDiagnostic(pair.getName(), "java.annotations.no-such-member", annType.getDisplayName(), name);
				continue;
			}
			if (name != null && members.containsKey(name)) {
				_locator.addDiagnostic(pair.getName(), "java.annotations.duplicate-member", name);
				continue;
			}
			
			IAnnotationMemberValue valueDecl = pair.getMemberValue();
			Object value = checkAnnotationMemberValue(method.getReturnType(), valueDecl, entity);
			if (value != null) {
				AnnotationValueImpl mvPair = new AnnotationValueImpl(method.getID(), value, false, method.getReturnType());
				members.put(mvPair.getName(), mvPair);
				_locator.setAstNode(pair, mvPair);
			}
			else
				hasErrors = true;
		}
		// Runs only after all pairs have been seen, so every bad pair gets its own diagnostic
		// before the annotation is dropped.
		if (hasErrors)
			return null;
		
		// Make sure everything needed is here
		int defaults = 0;
		List methods = annType.getMethods();
		for(int j = 0; j < methods.size(); j++) {
			Method m = (Method)methods.get(j);
			// Only members declared by the annotation type itself count. The first required member
			// without a default ends the check, so at most one is reported.
			if (m.getOuterClass().equals(annType) && !members.containsKey(m.getID())) {
				if(!m.hasDefaultValue()) {
					_locator.addDiagnostic(ann, "java.annotations.value.missing", m.getID());
					return null;
				}
				defaults++;
			}
		}
		
		// Slots beyond members.size() stay null, since toArray nulls the slot after the last
		// element and the array is new. With 2 explicit members and 1 default, the length is 3 and
		// values[2] is null.
		AnnotationValueImpl[] values = new AnnotationValueImpl[members.size() + defaults];
		Collection c = members.values();
		c.toArray(values);
		
		// Construct and return the annotation object
		AnnotationImpl annotation = new AnnotationImpl(annType, entity, values);
		// Stops at the first null, so only the explicit members get their annotation set here; the
		// default slots are still empty.
		for(int i = 0; i < values.length && values[i] != null; i++)
			values[i].setAnnotation(annotation);
		
		_locator.setAnnotation(ann, annotation);
		_locator.setAstNode(ann, annotation);
		return annotation;
	}
}
