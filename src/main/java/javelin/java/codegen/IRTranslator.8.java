package javelin.java.codegen;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;
import com.bea.compiler.IScope;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;
import com.bea.languages.java.ast.IConstructorInvocation;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.ILocalVariableDeclaration;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.languages.java.ast.IMethodInvocation;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.INameExpression;
import com.bea.languages.java.ast.IType;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javelin.java.IJavaLocator;
import javelin.java.Utils;
import javelin.java.ast.EnumConstant;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;

public class IRTranslator {

    public static class CodeGenerationException extends Exception {

        public CodeGenerationException(String msg) {
            super(msg);
        }
    }

	/**
	 * This is the translator of the enclosing class, if any
	 */
	private IRTranslator parent;

	/**
	 * This points to the enclosing IRTranslator with no ancestors
	 */
	private IRTranslator outerMost;
	
	private IClass theClassType;

	private BeAst.Class theClass;

	/**
	 * This is the LocalVariable which holds the "this" reference
	 */
	private BeAst.LocalVariable thisVariable;

	/**
	 * This is the LocalVariable which holds the "this" reference of
	 * the innermost containing instance -- if this class is nested,
	 * and is in a constructor.
	 */
	private BeAst.LocalVariable theContainingInstanceVariable;

	/**
	 * This is true if the function we're translating to BeAst is a
	 * constructor.
	 */
	private boolean inConstructor;

	/**
	 * This points to the hash of locals which are currently in scope
	 */
	private LinkedHashMap localVariables;

	/**
	 * This maps the IAstNode of each free variable bound in the
	 * current class to the name of the synthetic field holding it.
	 */
	private HashMap boundLocalVariables = new HashMap();
	
	private final IJavaLocator _locator;

	private BeAst.Expr createAnonymousClassInstance(IClassInstanceCreationExpression expr, int enumOrdinal)
		throws CodeGenerationException
	{
		// The argument order built here must match makeAnonymousConstructorSignature exactly:
		// outer instance of clazz, outer instance of the superclass, enum name and ordinal, the
		// superclass constructor's arguments, then free variables. Reordering either method alone
		// produces a call that does not match the descriptor.
		IClass superclassType = ((IClass) getType(expr)).getSuperclass();
		IMethod superclassConstructor = getMethodFromName(expr.getNameNode());
		IClass clazz = (IClass) getType(expr);

		BeAst.Constant classRef = theClass.constantPool.addClass(Utils.getName(clazz));

		BeAst.Constant methodRef = theClass.constantPool.addMethodRef(
			classRef, theClass.constantPool.addNameAndType(
				"<init>", makeAnonymousConstructorSignature(clazz, superclassConstructor)));

		LinkedList argumentList = new LinkedList();
		
	   if (clazz.isInnerClass()) {
			argumentList.add(generateThisReference(clazz.getOuterClass()));
		}
		if (superclassType.isInnerClass()) {
			if (expr.getQualifier() != null) {
				argumentList.add(nullCheck(translateExpression(expr.getQualifier())));
			} else {
				argumentList.add(generateThisReference(superclassType.getOuterClass()));
			}
		}
        // for anonymous subclass of enum, the first 2 params are
        // name & ordinal
        if (clazz.isEnum())
        {
            // An enum class here requires expr to be an EnumConstant, or this cast fails.
            String enumConstName = ((EnumConstant) expr).getName().getID();
            argumentList.add(new BeAst.StringLiteral(enumConstName));
            argumentList.add(new BeAst.IntLiteral(enumOrdinal));
        }

		// Free variables come last, after the declared arguments, matching appendFreeVariableTypes
		// in the signature.
		translateArgumentList(superclassConstructor, expr.getArguments(), argumentList);
		passFreeVariables(clazz, argumentList);
		
		return new BeAst.InvokeExpr(100, 2, methodRef,
									new BeAst.NewExpr(classRef), argumentList);
	}

	private String makeAnonymousConstructorSignature(IClass clazz, IMethod superclassConstructor)
		throws CodeGenerationException
	{
		int nArgs = 1;

		// The signature is built from the constructor's parameter list, so it cannot be null.
		assert superclassConstructor != null;

		IClass superclassType = superclassConstructor.getOuterClass();

		StringBuilder buffer = new StringBuilder("(");
		if (clazz.isInnerClass()) {
			buffer.append(Utils.makeSignature(clazz.getOuterClass()));
			nArgs++;
		}
		if (superclassType.isInnerClass()) {
			buffer.append(Utils.makeSignature(superclassType.getOuterClass()));
			nArgs++;
		}
        // for Enum
        if (clazz.isEnum()) {
            // This adds two slots (a String reference and an int), matching the name and ordinal
            // pushed in createAnonymousClassInstance.
            buffer.append("Ljava/lang/String;I");
            nArgs += 2;
        }
		List params = superclassConstructor.getParameterTypes();
		int size = superclassConstructor.getParameterCount();
		for (int i = 0; i < size; i++) {
			IClass argType = (IClass) params.get(i);
			buffer.append(Utils.makeSignature(argType));
			nArgs += getLocalVariableSize(argType);
		}
		nArgs += appendFreeVariableTypes(clazz, buffer);
		buffer.append(")V");
		// nArgs starts at 1 to count the receiver slot, because the class file format caps a
		// method's parameter slots at 255, receiver included. Example: an inner class whose
		// superclass is not inner, with super parameters (int, String) and no free variables,
		// gives 1 + 1 + 1 + 1 = 4.
		if (nArgs > 255) {
			classFileLimitExceeded("back-end.constructor.args-too-big",
								   clazz.getName() + buffer.toString(),
								   nArgs, 255);
		} 
		
		return buffer.toString();
	}

	private void addLocalVariable(IAstNode key, BeAst.LocalVariable var) {
		// Only local variable declarations and formal parameters are valid keys, the two node
		// kinds getFreeVarType can handle.
		assert (key.getNodeType() == 21 ||
				key.getNodeType() == 12);
		localVariables.put(key, var);
	}

	private BeAst.LocalVariable findLocalVariable(IAstNode key) {
		return (BeAst.LocalVariable) localVariables.get(key);
	}

	/**
	 * This returns null for a class with no recorded set, and every caller treats null as "no free
	 * variables".
	 */
	Collection getFreeVariables(ITypeInfo type) {
		return (Collection) outerMost.freeVariables.get(type);
	}

	/**
	 * Mark a local variable as free in this class. @param freeVar
	 * is the IAstNode of the free variable. @param field is the name
	 * of the field holding the free variable.
	 */
	 
	void bindFreeVariable(IAstNode freeVar, String field) {
		boundLocalVariables.put(freeVar, field);
	}
	 
	/**
	 * If a local variable is bound to a free variable in
	 * <b>irt</b>, this function returns a PoolConstant for a field
	 * ref to that value.
	 *
	 * If the local variable is not a free variable, return null.
	 */
	BeAst.Constant freeVariable(IRTranslator irt, IAstNode freeVar)
		throws CodeGenerationException
	{
		// The field belongs to irt's class, but the reference is added to this class's constant
		// pool because it is emitted from here.
		String fieldName = (String) irt.boundLocalVariables.get(freeVar);
		if (fieldName == null) return null;
		String className = Utils.getName(irt.theClassType);
		ITypeInfo fieldType = getFreeVarType(freeVar);
		String fieldTypeName = Utils.makeSignature(fieldType);
		return theClass.constantPool.addFieldRef(className, fieldName, fieldTypeName);
	}
	 
	/**
	 * Return the ITypeInfo of a free variable.
	 */
	final ITypeInfo getFreeVarType(IAstNode freeVar)
		throws CodeGenerationException
	{
		IType astType;
		assert (freeVar.getNodeType() == 21 ||
				freeVar.getNodeType() == 12);
		if (freeVar.getNodeType() == 21)
			astType = ((ILocalVariableDeclaration) freeVar).getVarType();
		else
			astType = ((IFormalParameter) freeVar).getParamType();
		return getType(astType);
	}

	/**
	 * Return the ID of a free variable 'freeVar'.
	 */
	final String getFreeVarName(IAstNode freeVar)
	{
		assert (freeVar.getNodeType() == 21 ||
				freeVar.getNodeType() == 12);
		if (freeVar.getNodeType() == 21)
			return ((ILocalVariableDeclaration) freeVar).getName();
		else
			return ((IFormalParameter) freeVar).getName();
	}

	/**
	 * This adds all fields for free variables to the current
	 * class.
	 */
	void createFreeVariableBindings()
		throws CodeGenerationException
	{
		Collection freeVars = getFreeVariables(theClassType);

		if (freeVars == null) return;

		Iterator i = freeVars.iterator();
		while (i.hasNext()) {
			IAstNode freeVar = (IAstNode) i.next();
			ITypeInfo type = getFreeVarType(freeVar);
			// The field name must equal the parameter name built in setupFreeVariableParameters.
			// initFreeVariableBindings pairs them by the same AST node.
			String fieldName = "val$" + getFreeVarName(freeVar);
			BeAst.Field theField = new BeAst.Field(theClass, fieldName, Utils.makeSignature(type));
			// Both fields are marked synthetic, and each binding is recorded so that freeVariable
			// finds it.
			theField.setAccessFlags(16);
			theField.markSynthetic();
			theClass.addField(theField);
			bindFreeVariable(freeVar, fieldName);
		}
	}

	int appendFreeVariableTypes(IClass clazz, StringBuilder buffer)
		throws CodeGenerationException
	{
		Collection freeVars = getFreeVariables(clazz);

		if (freeVars == null) return 0;    

		int size = 0;
		Iterator i = freeVars.iterator();
		while (i.hasNext()) {
			IAstNode freeVar = (IAstNode) i.next();
			ITypeInfo type = getFreeVarType(freeVar);
			buffer.append(Utils.makeSignature(type));
			size += getLocalVariableSize(type);
		}
		return size;
	}
					
	/**
	 * Mark all free variables as local variables which are function
	 * arguments. @return the slot at which the caller should put the
	 * first non-argument local. This function will put the
	 * LocalVarDeclStmts in the Block.
	 */
	 
	int setupFreeVariableParameters(int paramSlot, BeAst.Block block)
		throws CodeGenerationException
	{
		// Free-variable parameters follow the declared parameters from paramSlot onward. Example:
		// with paramSlot 3 and sizes 1 and 2 from getLocalVariableSize, the next free slot
		// returned is 6.
		Collection freeVars = getFreeVariables(theClassType);

		if (freeVars == null) return paramSlot;    

		Iterator i = freeVars.iterator();
		while (i.hasNext()) {
			IAstNode freeVar = (IAstNode) i.next();
			String name = "val$" + getFreeVarName(freeVar);
			ITypeInfo type = getFreeVarType(freeVar);
			BeAst.LocalVariable localVar = new BeAst.LocalVariable(name, Utils.makeSignature(type),
																   getLocalVariableSize(type),
																   paramSlot);
			paramSlot += localVar.size;
			block.addStmt(new BeAst.LocalVarDeclStmt(localVar));
			addLocalVariable(freeVar, localVar);
		}
		return paramSlot;    
	}
					
	/**
	 * This is called from a constructor, it initializes
	 * free_variable fields whose corresponding local is identified
	 * as a parameter.
	 */
	 
	void initFreeVariableBindings(BeAst.Block block)
		throws CodeGenerationException
	{
		// This requires createFreeVariableBindings and setupFreeVariableParameters to have run
		// first. Otherwise freeVariable or findLocalVariable returns null and the field store is
		// built with a null operand.
		Collection freeVars = getFreeVariables(theClassType);

		if (freeVars == null) return;

		Iterator i = freeVars.iterator();
		while (i.hasNext()) {
			IAstNode freeVar = (IAstNode) i.next();
			ITypeInfo varType = getFreeVarType(freeVar);
			int kind = classifyType(varType);
			block.addStmt(
				new BeAst.ExprStmt(
					new BeAst.BinaryExpr(
						39,
						kind,
						new BeAst.FieldRefExpr(
							kind,
							freeVariable(this, freeVar),
							generateThisReference()),
						new BeAst.LocalRefExpr(kind, findLocalVariable(freeVar)))));
		}
	}
	 
	/**
	 * This returns a Expr corresponding to a local variable, and
	 * handles free (up-level) variables.
	 */
	 
	BeAst.Expr accessLocalVariable(IAstNode var)
		throws CodeGenerationException
	{
		BeAst.Expr expr;
		BeAst.Constant fieldRef;
		BeAst.LocalVariable local;
		ITypeInfo varType = getFreeVarType(var);
		// Lookup order matters: a local of the current method shadows a bound field, and a field
		// of this class shadows one further out.
		if (((local = findLocalVariable(var)) != null)) {
			return new BeAst.LocalRefExpr(classifyType(varType), local);
		} else if ((fieldRef = freeVariable(this, var)) != null) {
			return new BeAst.FieldRefExpr(classifyType(varType), fieldRef,
										  new BeAst.LocalRefExpr(2, thisVariable));
		} else if (inConstructor) {
			// If we're in a constructor, we have "this" referenced by
			// a LocalVariable
			expr = new BeAst.LocalRefExpr(2, theContainingInstanceVariable);
			// A constructor reads enclosing state through theContainingInstanceVariable, so the
			// walk starts at the parent. Each level that does not bind the variable adds one more
			// hop through that level's containing-instance field.
			for (IRTranslator irt = parent; irt != null; irt = irt.parent) {
				if ((fieldRef = freeVariable(irt, var)) != null) {
					return new BeAst.FieldRefExpr(classifyType(varType), fieldRef, expr);
				} else {
					expr = new BeAst.FieldRefExpr(2, theContainingInstanceField(irt), expr);
				}
			}
			// Null means no translator in the chain binds the variable, and callers receive null
			// as the argument expression.
			return null;
		} else {
			// If we're not in a constructor, we always have this@0
			expr = new BeAst.LocalRefExpr(2, thisVariable);
			for (IRTranslator irt = this; irt != null; irt = irt.parent) {
				if ((fieldRef = freeVariable(irt, var)) != null) {
					return new BeAst.FieldRefExpr(classifyType(varType), fieldRef, expr);
				} else {
					expr = new BeAst.FieldRefExpr(2, theContainingInstanceField(irt), expr);
				}
			}
			return null;
		}
	}
	 
	/**
	 * Loop over all free variables in 'clazz', and add them as
	 * arguments in 'argList'. This is called when we are
	 * instantiating an instance of a closure.
	 */
	void passFreeVariables(IClass clazz, LinkedList argList)
		throws CodeGenerationException
	{
		Collection freeVars = getFreeVariables(clazz);

		if (freeVars == null) return;

		Iterator i = freeVars.iterator();
		while (i.hasNext()) {
			IAstNode freeVar = (IAstNode) i.next();
			argList.add(accessLocalVariable(freeVar));
		}
	}

	void addAllFreeVariables(ITypeInfo type, Set localVars, Set result) {
		Collection freeVars = getFreeVariables(type);

		if (freeVars == null) return;

		Iterator i = freeVars.iterator();
		while (i.hasNext()) {
			IAstNode var = (IAstNode) i.next();
			if (localVars.contains(var))
				result.add(var); 
		}
	}
	 
	/**
	 * Compute the set of all free variables of the class declared by
	 * 'decl' and record it for that class in the outermost translator.
	 */
	private void collectFreeVariables(IAstNode decl, Set localVars)
		throws CodeGenerationException
	{
		assert (decl.getNodeType() == 8 ||
				decl.getNodeType() == 46 ||
				decl.getNodeType() == 107);

		LinkedHashSet result = new LinkedHashSet();
		IClass clazz = (IClass) getType(decl);

		// All free variables in the superclass are free in our class
		addAllFreeVariables(clazz.getSuperclass(), localVars, result); 

		List kids = decl.getChildren();
		int size = kids.size();
		for (int i = 0; i < size; i++) {
			IAstNode kid = (IAstNode) kids.get(i);
			collectFreeVariable(kid, localVars, result);
		}
		
		// The result is stored in the outermost translator, so every nested translator sees one
		// shared table keyed by class type. It must be a LinkedHashSet: the signature, the
		// parameter setup and the arguments passed at creation all iterate it and must see the
		// same order.
		outerMost.freeVariables.put(clazz, result);
	}

	/**
	 * Scan a node for free variables.
	 */
	private void collectFreeVariable(IAstNode node, Set localVars, Set result)
		throws CodeGenerationException
	{
		if (node.isLeaf()) return;
		switch (node.getNodeType()) {
		// An explicit constructor call must pass the free variables of the invoked constructor's
		// class, so those become free here too.
		case 15: {
			IConstructorInvocation inv = (IConstructorInvocation) node;
			IMethod constructor = getConstructor(inv);
			IClass constrClass = constructor.getOuterClass();
			addAllFreeVariables(constrClass, localVars, result);
		}
			break;
					
		// Creating an instance of a class that has free variables passes them as arguments, so
		// they must be reachable from this class as well.
		case 46: {
			IClassInstanceCreationExpression expr = (IClassInstanceCreationExpression) node;
			ITypeInfo exprType = getType(expr.getType());
			addAllFreeVariables(exprType, localVars, result);
		}
			break;

        // qualified method invocations and name expressions may
        // reference local variables through their names
        case 50: {
            IMethodInvocation methodInv = (IMethodInvocation) node;
            if ((methodInv.getMethodName() != null)
                    && (methodInv.getMethodName().getNext() != null))
            {
                checkName(methodInv.getMethodName().getNext(), localVars, result);
            }
        }
        break;
        case 58:
            checkName(((INameExpression) node).getName(), localVars, result);
        break;

		default:
			break;
		}

		// Children are scanned after the switch for every non-leaf node, including the cases
		// above.
		List kids = node.getChildren();
		int size = kids.size();
		for (int i = 0; i < size; i++) {
			IAstNode kid = (IAstNode) kids.get(i);
			collectFreeVariable(kid, localVars, result);
		}
	}    
    /**
     * Add the local variable the name resolves to, if it is one of
     * localVars, to result
     * 
     * @param name
     * @param localVars
     * @param result
     */
    private void checkName(IName name, Set localVars, Set result) {
        ILocator.INameInfo info = _locator.getNameInfo(name);
        // Types 1 and 2 end the scan of this name. For type 3, a field continues with the next
        // name part, and a local adds its declaring node when it is in localVars. Any type not
        // listed throws.
        switch (info.getType()) {
            case 1:
            case 2:
                break;
            case 3: {
                IScope.IVariable var = (IScope.IVariable) info.get();
                if (var.isField()) {
                    if (name.getNext() != null)
                        checkName(name.getNext(), localVars, result);
                } else {
                    if (localVars.contains(var.getLocation()))
                        result.add(var.getLocation());
                }
                break;
            }

            case 5:
                if (name.getNext() != null)
                    checkName(name.getNext(), localVars, result);
                break;
            default:
                throw new IllegalStateException("Illegal name info type: "
                        + info.getType());
        }
    }
    

	/**
	 * Return true if the field is: private and accessed by an inner class
	 * 
	 * @throws CodeGenerationException
	 */
	private boolean needsAccessor(IFieldDeclaration decl)
		throws CodeGenerationException
	{
		IField field = getField(decl);
		// An accessor is needed only when both conditions hold. A private member never read from
		// an inner class, or a non-private one, gets none.
		return _locator.isAccessedByInnerClass(field) && 
			field.isPrivate();
	}

	/**
	 * Return true if the method is: private and accessed by an inner class
	 * 
	 * @throws CodeGenerationException
	 */
	private boolean needsAccessor(IMethodDeclaration decl)
		throws CodeGenerationException
	{
		IMethod method = getMethod(decl);
		return needsAccessor(method);
	}

	/**
	 * Return true if the method is: private and accessed by an inner class
	 */
	private boolean needsAccessor(IMethod method)
	{
		return _locator.isAccessedByInnerClass(method) && 
			method.isPrivate();
	}

	/**
	 * Generate the accessor method to read the given private field.
	 */
	private void generateReadAccessor(IField field)
	{
		IClass clazz = theClassType;
		IClass fieldType = (IClass)field.getType();

		BeAst.Method theMethod = new BeAst.Method(theClass, getAccessorName(clazz, field, 2),
											   makeReadAccessorSignature(clazz, field, fieldType));
		theMethod.setAccessFlags(8);
		theMethod.markSynthetic();
		theClass.addMethod(theMethod);
		BeAst.Block blockStmt = new BeAst.Block();

		BeAst.LocalVariable theInstance = null;
		// A static field takes no parameter. An instance field takes the instance in slot 0.
		if (!field.isStatic()) {
			theInstance =
				new BeAst.LocalVariable("$0", Utils.makeSignature(clazz),
									 1, 0);
			blockStmt.addStmt(new BeAst.LocalVarDeclStmt(theInstance));
		}

		BeAst.Constant fieldRef = theClass.constantPool.addFieldRef(
			Utils.getName(clazz), field.getID(),
			Utils.makeSignature(fieldType));
		BeAst.Expr fieldAccess;
		if (field.isStatic()) {
			fieldAccess = new BeAst.FieldRefExpr(classifyType(fieldType), fieldRef);
		} else {
			fieldAccess = new BeAst.FieldRefExpr(classifyType(fieldType), fieldRef,
										   new BeAst.LocalRefExpr(2, theInstance));
		}

		blockStmt.addStmt(new BeAst.ReturnStmt(classifyType(fieldType), fieldAccess));

		theMethod.setTree(blockStmt);
		// The tree is needed only to generate bytecode, and it is dropped once the code is set.
		theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
		theMethod.setTree(null);
	}

	/**
	 * Generate the accessor method to write the given private field.
	 */
	private void generateWriteAccessor(IField field)
	{
		IClass clazz = theClassType;
		IClass fieldType = (IClass)field.getType();

		BeAst.Method theMethod = new BeAst.Method(theClass, getAccessorName(clazz, field, 3),
											 makeWriteAccessorSignature(clazz, field, fieldType));
		theMethod.setAccessFlags(8);
		theMethod.markSynthetic();
		theClass.addMethod(theMethod);
		BeAst.Block blockStmt = new BeAst.Block();

		// The value follows the instance, so it starts at slot 1 for an instance field and slot 0
		// for a static one.
		int paramSlot = 0;
		BeAst.LocalVariable theInstance = null;
		if (!field.isStatic()) {
			theInstance =
				new BeAst.LocalVariable("$0", Utils.makeSignature(theClassType),
										 1, paramSlot);
			paramSlot++;
			blockStmt.addStmt(new BeAst.LocalVarDeclStmt(theInstance));
		}
		BeAst.LocalVariable theValue =
			new BeAst.LocalVariable("$1", Utils.makeSignature(fieldType),
								 getLocalVariableSize(fieldType), paramSlot);
		paramSlot += theValue.size;
		blockStmt.addStmt(new BeAst.LocalVarDeclStmt(theValue));

		BeAst.Constant fieldRef = theClass.constantPool.addFieldRef(
			Utils.getName(theClassType), field.getID(),
			Utils.makeSignature(fieldType));
		BeAst.Expr fieldAccess;
		if (field.isStatic()) {
			fieldAccess = new BeAst.FieldRefExpr(classifyType(fieldType), fieldRef);
		} else {
			fieldAccess = new BeAst.FieldRefExpr(classifyType(fieldType), fieldRef,
										   new BeAst.LocalRefExpr(2, theInstance));
		}
		BeAst.Expr assignExpr =
			new BeAst.BinaryExpr(39, classifyType(fieldType),
								fieldAccess,
								new BeAst.LocalRefExpr(classifyType(fieldType),
													theValue));

		blockStmt.addStmt(new BeAst.ExprStmt(assignExpr));
		blockStmt.addStmt(new BeAst.ReturnStmt());

		theMethod.setTree(blockStmt);
		theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
		theMethod.setTree(null);
	}

	/**
	 * Generate the accessor method to call the given private method.
	 */
	private void generateMethodAccessor(IMethod method, boolean isSuper)
	{
		IClass returnType = (IClass) method.getReturnType();
		BeAst.Method theMethod = new BeAst.Method(theClass,
											   getAccessorName(theClassType, method, isSuper ? 1 : 0),
											   makeAccessorSignature(theClassType, method));
		theMethod.setAccessFlags(8);
		theMethod.markSynthetic();
		theClass.addMethod(theMethod);

		LinkedList exceptions = new LinkedList();
		// The accessor declares the same thrown types as the target method.
		Iterator i = method.getExceptionTypes().iterator();
		while (i.hasNext()) {
			IClass throwType = (IClass) i.next();
			exceptions.add(theClass.constantPool.addClass(Utils.getName(throwType)));
		}
		theMethod.setExceptions(exceptions);

		BeAst.Block blockStmt = new BeAst.Block();

		int paramSlot = 0;
		BeAst.LocalVariable theInstance = null;
		if (!method.isStatic()) {
			theInstance = new BeAst.LocalVariable("$0", Utils.makeSignature(method.getOuterClass()),
											   1, paramSlot);
			paramSlot++;
			blockStmt.addStmt(new BeAst.LocalVarDeclStmt(theInstance));
		}

		int argCt = method.getParameterCount();
		BeAst.LocalVariable[] methodArgs = new BeAst.LocalVariable[argCt];
		int[] methodArgTypes = new int[argCt];
		List argTypes = method.getParameterTypes();
		for(int n = 0; n < argCt; n++)
		{
			IClass argType = (IClass) argTypes.get(n);
			// Arguments are named $1 to $n after the instance $0, and their slots advance by each
			// type's size.
			BeAst.LocalVariable argVariable = new BeAst.LocalVariable("$" + (n + 1),
																   Utils.makeSignature(argType),
																   getLocalVariableSize(argType),
																   paramSlot);
			paramSlot += argVariable.size;
			blockStmt.addStmt(new BeAst.LocalVarDeclStmt(argVariable));
			methodArgTypes[n] = classifyType(argType);
			methodArgs[n] = argVariable;
		}

		IClass classType = method.getOuterClass();
		BeAst.Constant clazz = theClass.constantPool.addClass(Utils.getName(classType));
		BeAst.Constant nameAndType = theClass.constantPool.addNameAndType(
			method.getID(), makeMethodSignature(method, true));
		BeAst.Constant methodRef = theClass.constantPool.addMethodRef(clazz, nameAndType);

		LinkedList argumentList = new LinkedList();
		for (int j = 0; j < methodArgs.length; j++)
		{
				argumentList.add(new BeAst.LocalRefExpr(methodArgTypes[j],
													  methodArgs[j]));
		}
		
		BeAst.Expr methodCall;
		if (method.isStatic()) {
			methodCall = new BeAst.InvokeExpr(81, classifyType(returnType),
											methodRef, argumentList);
		} else {
			// Private targets and super calls are invoked with a different kind than other
			// instance methods.
			methodCall = new BeAst.InvokeExpr(
				((method.isPrivate() || isSuper) ? 80 :
				 82),
				classifyType(returnType), methodRef, 
				new BeAst.LocalRefExpr(2, theInstance),
				argumentList);
		}
		// A void result cannot be returned as a value, so the call becomes a statement followed by
		// a plain return.
		if (returnType.isVoidType()) {
			blockStmt.addStmt(new BeAst.ExprStmt(methodCall));
			blockStmt.addStmt(new BeAst.ReturnStmt());
		} else {
			blockStmt.addStmt(new BeAst.ReturnStmt(classifyType(returnType), methodCall));
		} 

		theMethod.setTree(blockStmt);
		theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
		theMethod.setTree(null);
	}
}
