package javelin.java.codegen;
import com.bea.compiler.ILocator;
import com.bea.languages.java.ast.IArrayCreationExpression;
import com.bea.languages.java.ast.IArrayInitializer;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;
import com.bea.languages.java.ast.IClassLiteral;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldAccess;
import com.bea.languages.java.ast.ILiteral;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.INameExpression;
import com.bea.languages.java.ast.IThisExpression;
import com.bea.languages.java.ast.IVariableInitializer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import javelin.java.ConstantUtils;
import javelin.java.ConversionUtils;
import javelin.java.IJavaLocator;
import javelin.java.JavaScope;
import javelin.java.Utils;
import javelin.java.ast.EnumConstant;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;

/**
 * Translates Java AST expressions into BeAst IR for one class. Nested classes get their own
 * translator, and the parent chain follows the enclosing classes outward, which is what qualified
 * this lookups walk.
 */
public class IRTranslator {
	/** The containing translation state. */
	private IRTranslator parent;

	/** The class type of the class that <code>this</code> is currently in. */
	private IClass theClassType;

	/** The IR for the class that <code>this</code> is currently in. */
	private BeAst.Class theClass;

	/** Local variable representing <code>this</code>. */
	private BeAst.LocalVariable thisVariable;

	/** Local variable representing the containing instance. */
	private BeAst.LocalVariable theContainingInstanceVariable;

	/**
	 * Indicates whether the translator has entered a constructor
	 * declaration. We need to track this in order to generate code
	 * properly inside constructors.
	 */
	private boolean inConstructor;

	/** Location information for the current compilation unit. */
	private final IJavaLocator _locator;

	/**
	 * Unwraps a boxed value by calling the wrapper's xxxValue() method. Only the type classes 4
	 * through 11 are handled, one per wrapper; any other value throws. These codes come from
	 * classifyType and differ from the getTypeCode numbering used in translateClassLiteral.
	 */
	private BeAst.Expr unbox(BeAst.Expr expr, int toType) {
		switch(toType) {
		case 4:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Boolean", "booleanValue", "()Z"),
										expr, Collections.EMPTY_LIST);
		case 5:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Character", "charValue", "()C"),
										expr, Collections.EMPTY_LIST);
		case 6:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Float", "floatValue", "()F"),
										expr, Collections.EMPTY_LIST);
		case 7:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Double", "doubleValue", "()D"),
										expr, Collections.EMPTY_LIST);
		case 8:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Byte", "byteValue", "()B"),
										expr, Collections.EMPTY_LIST);
		case 9:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Short", "shortValue", "()S"),
										expr, Collections.EMPTY_LIST);
		case 10:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Integer", "intValue", "()I"),
										expr, Collections.EMPTY_LIST);
		case 11:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Long", "longValue", "()J"),
										expr, Collections.EMPTY_LIST);
		}
		throw new IllegalStateException("Illegal toType for unbox: " + toType);
	}

	/**
	 * Converts a primitive expression to a boxed object.
	 *
	 * @param expr the expression to box.
	 * @param fromType the actual type of the expression.
	 * @param toType the expression's original type <em>before</em>
	 *     unboxing.
	 */
	private BeAst.Expr box(BeAst.Expr expr, ITypeInfo fromType, ITypeInfo toType) {
		// The single argument list is shared by whichever valueOf call is chosen below.
		List<BeAst.Expr> args = Collections.singletonList(expr);
		int tc;
		// When the unboxed target is primitive, its class picks the wrapper. Otherwise the
		// expression's own type picks it. For example, an int boxed to Integer gives
		// Integer.valueOf(int).
		toType = ConversionUtils.getUnboxedType(toType);
		if (toType.isPrimitive()) {
			tc = classifyType(toType);
		} else {
			tc = classifyType(fromType);
		}
		switch(tc) {
		case 4:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;"),
										args);
		case 5:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Character", "valueOf", "(C)Ljava/lang/Character;"),
										args);
		case 6:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Float", "valueOf", "(F)Ljava/lang/Float;"),
										args);
		case 7:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Double", "valueOf", "(D)Ljava/lang/Double;"),
										args);
		case 8:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;"),
										args);
		case 9:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Short", "valueOf", "(S)Ljava/lang/Short;"),
										args);
		case 10:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;"),
										args);
		case 11:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Long", "valueOf", "(J)Ljava/lang/Long;"),
										args);
		}
		throw new IllegalStateException("Illegal toType for box: " + toType);
	}

	/**
	 * No folding is done for binary operators yet; the node is always built as given.
	 */
	private BeAst.Expr simplifyBinaryExpression(int op, int type, BeAst.Expr left, BeAst.Expr right) {
		return new BeAst.BinaryExpr(op, type, left, right);
	}

	/**
	 * Folds a unary operator applied to a literal into a new literal. A non-literal operand, or an
	 * operator not listed, always falls through to a plain UnaryExpr.
	 */
	private BeAst.Expr simplifyUnaryExpression(int op, int type, BeAst.Expr expr) {
		switch (op) {
		case 58:
		case 67:
		case 71:
			if (expr.isLiteral()) {
				return new BeAst.FloatLiteral(expr.valueAsFloat());
			}
			break;
		case 59:
		case 62:
		case 72:
			if (expr.isLiteral()) {
				return new BeAst.IntLiteral(expr.valueAsInt());
			}
			break;
		case 60:
		case 63:
		case 68:
			if (expr.isLiteral()) {
				return new BeAst.LongLiteral(expr.valueAsLong());
			}
			break;
		case 61:
		case 66:
		case 70:
			if (expr.isLiteral()) {
				return new BeAst.DoubleLiteral(expr.valueAsDouble());
			}
			break;
		// The value is narrowed before being stored as an int literal, so 200 folds to -56.
		case 64:
			if (expr.isLiteral()) {
				return new BeAst.IntLiteral((byte) expr.valueAsInt());
			}
			break;
		// A char is unsigned, so -1 folds to 65535.
		case 65:
			if (expr.isLiteral()) {
				return new BeAst.IntLiteral((char) expr.valueAsInt());
			}
			break;
		// Values are wrapped into the short range, so 40000 folds to -25536.
		case 69:
			if (expr.isLiteral()) {
				return new BeAst.IntLiteral((short) expr.valueAsInt());
			}
			break;
		// true folds to 0 and false to 1. Any other operand, including a non-boolean literal, is
		// left unfolded.
		case 73:
			if (expr.isLiteralTrue()) {
				return new BeAst.IntLiteral(0);
			}
			if (expr.isLiteralFalse()) {
				return new BeAst.IntLiteral(1);
			}
			break;
		// The type code picks the width, with float, double and long as cases 6, 7 and 11. Any
		// other code folds as int, so negating Integer.MIN_VALUE wraps back to itself.
		case 74:
			if (expr.isLiteral()) {
				switch (type) {
				case 6:
					return new BeAst.FloatLiteral(-expr.valueAsFloat());
				case 7:
					return new BeAst.DoubleLiteral(-expr.valueAsDouble());
				case 11:
					return new BeAst.LongLiteral(-expr.valueAsLong());
				default:
					return new BeAst.IntLiteral(-expr.valueAsInt());
				}
			}
			break;
		// Long operands use a long complement and everything else an int complement, so ~5 folds
		// to -6.
		case 76:
			if (expr.isLiteral()) {
				switch (type) {
				case 11:
					return new BeAst.LongLiteral(~expr.valueAsLong());
				default:
					return new BeAst.IntLiteral(~expr.valueAsInt());
				}
			}
			break;
		}
		return new BeAst.UnaryExpr(op, type, expr);
	}

	/**
	 * Passes type 0, so negation and complement through this overload always fold as int.
	 */
	private BeAst.Expr simplifyUnaryExpression(int op, BeAst.Expr expr) {
		return simplifyUnaryExpression(op, 0, expr);
	}

	/**
	 * Translates a literal to its IR expression form. Only null literals
	 * are expected here.
	 *
	 * @param literal the literal to translate.
	 * @return a corresponding IR expression.
	 */
	private BeAst.Expr translateLiteral(ILiteral literal) {
		// Only the null literal, type code 12, is expected. With assertions disabled, any other
		// literal makes this return null.
		switch (literal.getTypeCode()) {
		case 12:
			return new BeAst.NullLiteral();

		default:
			assert false : "bad literal";
			return null;
		}
	}

	/**
	 * void and the primitive types have no class constant of their own. Their literal reads the
	 * wrapper's static TYPE field; here primitive codes 0 to 7 map to Boolean through Double.
	 */
	private BeAst.Expr translateClassLiteral(IClassLiteral literal) throws CodeGenerationException {
		ITypeInfo type = getType(literal.getClassType());

		if (type.isVoidType()) {
			return new BeAst.FieldRefExpr(2,
										  theClass.constantPool.addFieldRef("java/lang/Void", "TYPE", "Ljava/lang/Class;"));
		}

		if (type.isPrimitive()) {
			switch(type.getTypeCode()) {
			case 0:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Boolean", "TYPE", "Ljava/lang/Class;"));
			case 1:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Byte", "TYPE", "Ljava/lang/Class;"));
			case 2:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Character", "TYPE", "Ljava/lang/Class;"));
			case 3:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Short", "TYPE", "Ljava/lang/Class;"));
			case 4:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Integer", "TYPE", "Ljava/lang/Class;"));
			case 5:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Long", "TYPE", "Ljava/lang/Class;"));
			case 6:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Float", "TYPE", "Ljava/lang/Class;"));
			case 7:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Double", "TYPE", "Ljava/lang/Class;"));
			}
			return null;		// cannot happen
		}

		return translateReferenceTypeLiteral((IClass) type);
	}
	private BeAst.Expr translateReferenceTypeLiteral(IClass type) {
		return new BeAst.ClassLiteral(theClass.constantPool.addClass(Utils.getName(type)));
	}

	/**
	 * Builds a reference to this or to an enclosing instance C.this. classType must be this class
	 * or an enclosing one; otherwise the parent walk runs off the chain.
	 */
	private BeAst.Expr translateThisExpression(IThisExpression expr) throws CodeGenerationException {
		IName className = expr.getClassName();
		if (className == null) {
			// <em>this</em> expression
			return new BeAst.LocalRefExpr(2, thisVariable);
		} else {
			// C.<em>this</em> expression
			ITypeInfo classType = getType(expr);
			if (theClassType.equals(classType)) {
				// we're already in it
				return new BeAst.LocalRefExpr(2, thisVariable);
			} else {
				// a containing class instance
				if (inConstructor) {
					// we're in a constructor already. Use the storage location
					// from the corresponding constructor call.
					BeAst.Expr thisExpr = new BeAst.LocalRefExpr(2, theContainingInstanceVariable);
					for (IRTranslator irt = parent; !irt.theClassType.equals(classType); irt = irt.parent) {
						thisExpr = new BeAst.FieldRefExpr(2, theContainingInstanceField(irt), thisExpr);
					}
					return thisExpr;
				} else {
					// not in a constructor, so we put all the steps in
					BeAst.Expr thisExpr = new BeAst.LocalRefExpr(2, thisVariable);
					for (IRTranslator irt = this; !irt.theClassType.equals(classType); irt = irt.parent) {
						thisExpr = new BeAst.FieldRefExpr(2, theContainingInstanceField(irt), thisExpr);
					}
					return thisExpr;
				}
			}
		}
	}

	/**
	 * enumOrdinal is only read when the created class is an enum.
	 */
	private BeAst.Expr translateClassInstanceCreationExpression(IClassInstanceCreationExpression expr,
																int enumOrdinal /* only used for enums */)
		throws CodeGenerationException {
		// The anonymous class is translated before its instance is created.
		if (expr.hasBody()) {
			translateAnonymousClassDeclaration(expr);
			return createAnonymousClassInstance(expr, enumOrdinal);
		} else {
			// regular instance creation expressions
			IMethod ctr = getMethodFromName(expr.getNameNode());
			IClass   clazz = ctr.getOuterClass();
			referToClass(clazz);

			List<IExpression> exprArgs      = expr.getArguments();
			List<ITypeInfo>   exprArgTypes = new ArrayList<ITypeInfo>(exprArgs.size());
			for (int size = exprArgTypes.size(), i = 0; i < size; i++) {
				ITypeInfo argType = getType(exprArgs.get(i));
				exprArgTypes.add(argType);
			}

			// Argument order must match the constructor signature: enclosing instance first, then
			// the enum name and ordinal, then the declared arguments, and finally the free
			// variables.
			LinkedList<BeAst.Expr> argumentList = new LinkedList<BeAst.Expr>();

			if (clazz.isInnerClass()) {
				// inner class
				if (expr.getQualifier() != null) {
					// An explicit outer qualifier is null-checked before being passed as the
					// enclosing instance.
					argumentList.add(nullCheck(translateExpression(expr.getQualifier())));
				} else {
					argumentList.add(generateThisReference(clazz.getOuterClass()));
				}
			}

			if (clazz.isEnum()) {
				// enum
				String enumConstName = ((EnumConstant) expr).getName().getID();
				argumentList.add(new BeAst.StringLiteral(enumConstName));
				argumentList.add(new BeAst.IntLiteral(enumOrdinal));
			}

			translateArgumentList(ctr, expr.getArguments(), argumentList);
			passFreeVariables(clazz, argumentList);

			BeAst.Expr instance = new BeAst.NewExpr(theClass.constantPool.addClass(Utils.getName(clazz)));
			return invokeConstructor(100, 2, clazz, ctr, instance, argumentList);
		}
	}

	/**
	 * A parameterized constructor is replaced by its declared method, so the signature uses the
	 * declared parameter types.
	 */
	private BeAst.Expr invokeConstructor(int op, int type, IClass clazz, IMethod constructor, BeAst.Expr instance, List<BeAst.Expr> argumentList)
        throws CodeGenerationException {
		if (constructor.isParameterizedMethod()) {
			constructor = ((IMethod.IParamMethod) constructor).getDeclaredMethod();
		}
		String className = Utils.getName(clazz);
		referToClass(clazz);
		// The accessor constructor is only used when the target is another class; the class's own
		// private constructors are called directly. The extra null is appended after all the other
		// arguments, including the free variables.
		if(!clazz.equals(theClassType) && constructor.isPrivate()) {
			// private constructor of another class: call its accessor
			// constructor with an extra null argument
			argumentList.add(new BeAst.NullLiteral());

			return new BeAst.InvokeExpr(op, type,
										theClass.constantPool.addMethodRef(className, "<init>",
																		   makeConstructorAccessorSignature(constructor)),
										instance, argumentList);
		} else {
			// generate constructor call
			return new BeAst.InvokeExpr(op, type,
										theClass.constantPool.addMethodRef(className, "<init>",
																		   makeConstructorSignature(constructor)),
										instance, argumentList);
		}
	}

	/**
	 * An initializer takes precedence over dimension expressions. One dimension with no extra
	 * dimensions gets a single-level node. Anything else gets one multi-dimensional node.
	 */
	private BeAst.Expr translateArrayCreationExpression(IArrayCreationExpression expr) throws CodeGenerationException {
		IClass type     = (IClass) getType(expr);
		List<IExpression> dimExprs = expr.getDimensionExpressions();
		if (expr.getInitializer() != null) {
			// an array initializer is involved, perhaps recursively
			return translateArrayInitializer(type, expr.getInitializer());
		} if (dimExprs.isEmpty()) {
			throw new IllegalStateException("missing dimension expression(s)");
		} else if (dimExprs.size() == 1 && expr.getExtraDimensions() == 0) {
			// one dimension
			IExpression dim     = dimExprs.get(0);
			ITypeInfo       dimType = getType(dim);
			// Each dimension is converted to int, so byte, short or char sizes are widened.
			BeAst.Expr dimExpr = typeConvert(translateExpression(dim), dimType, IClass.Types.INT);

			assert type.isArray();
			ITypeInfo elementType = type.getElementType();
			if (elementType.isPrimitive()) {
				return new BeAst.UnaryExpr(75,
										   classifyType(elementType),
										   dimExpr);
			} else {
				referToClass(elementType);
				// An array element type is named by its signature, and any other element type by
				// its class name.
				String refTypeName =
					elementType.isArray() ?
					Utils.makeSignature(elementType) :
					Utils.getName(elementType);
				BeAst.Constant typeSpec = theClass.constantPool.addClass(refTypeName);
				return new BeAst.UnaryTypeExpr(94, typeSpec, dimExpr);
			}
		} else {
			// multiple dimensions
			BeAst.Constant typeSpec = theClass.constantPool.addClass(Utils.makeSignature(type));
			LinkedList<BeAst.Expr> counts = new LinkedList<BeAst.Expr>();
			for (int size = dimExprs.size(), i = 0; i < size; i++) {
				IExpression dim     = dimExprs.get(i);
				ITypeInfo       dimType = getType(dim);
				BeAst.Expr dimExpr = typeConvert(translateExpression(dim), dimType, IClass.Types.INT);
				counts.add(dimExpr);
			}
			return new BeAst.NewArrayExpr(typeSpec, counts);
		}
	}

	/**
	 * Recurses for nested initializers, passing the element type down one level. Each leaf is
	 * converted to the element type, so {1, 2} for a long[] gets long elements.
	 */
	private BeAst.Expr translateArrayInitializer(ITypeInfo type, IArrayInitializer init)
		throws CodeGenerationException {
		// an array initializer is involved, perhaps recursively
		assert type.isArray();
		IClass          clazz       = (IClass) type;
		ITypeInfo           elementType = clazz.getElementType();
		LinkedList<BeAst.Expr> initializers= new LinkedList<BeAst.Expr>();
		List<IVariableInitializer> astInitList = init.getInitializerList();
		for (int size = astInitList.size(), i = 0; i < size; i++) {
			IVariableInitializer vi = astInitList.get(i);
			if (vi.isArray()) {
				initializers.add(translateArrayInitializer(elementType,
														   vi.getArrayInitializer()));
			} else {
				IExpression expr     = vi.getInitializerExpression();
				BeAst.Expr initExpr = translateExpression(expr);
				ITypeInfo   exprType = getType(expr);
				initializers.add(typeConvert(initExpr, exprType, elementType));
			}
		}

		return createArrayInitializer(elementType, initializers);
	}

	private BeAst.Expr createArrayInitializer(ITypeInfo elementType, LinkedList<BeAst.Expr> initializers) {
		if (elementType.isPrimitive()) {
			// std. array initialization
			return new BeAst.InitArrayExpr(classifyType(elementType), initializers);
		} else {
			// array initialization with result type specification
			referToClass(elementType);
			String refTypeName =
				elementType.isArray() ?
				Utils.makeSignature(elementType) :
				Utils.getName(elementType);
			return new BeAst.InitArrayExpr(theClass.constantPool.addClass(refTypeName), initializers);
		}
	}

	private BeAst.Expr translateFieldAccess(IFieldAccess expr) throws CodeGenerationException {
		IField       f  = getFieldFromName(expr.getFieldNameNode());
		// The opcode depends only on whether the field is static.
		int       op = f.isStatic() ? 86 : 84;

		if (expr.isSuper()) {
			// SUPER.field
			if (expr.getClassName() == null) {
				// plain "super.field;"
				IClass          C            = theClassType.getSuperclass();
				// only generate this if we are accessing a non-static field
				BeAst.Expr instanceExpr = f.isStatic() ? null : generateThisReference();
				return fieldRefExpr(op, C, f, instanceExpr);
			} else {
				// C.super.field
				ILocator.INameInfo info = _locator.getNameInfo(expr.getClassName());
				assert info.getType() == 2;
				IClass          T            = (IClass) getClassFromName(expr.getClassName());
				IClass          C            = T.getSuperclass();
				// only generate this if we are accessing a non-static field
				BeAst.Expr instanceExpr = f.isStatic() ? null : generateThisReference(T);
				return fieldRefExpr(op, C, f, instanceExpr);
			}
		} else {
			IExpression qualifier    = expr.getClassExpression();
			BeAst.Expr        instanceExpr = translateExpression(qualifier);
			// Array length has no owning type and becomes a dedicated unary node of type 10.
			if(f.getOuterClass().isNoType()) {
				// field with no type is Java array's length; there can be no other
				// field of this type since noType cannot be qualifier name
				assert f.getID().equals("length");
				return new BeAst.UnaryExpr(57, 10, instanceExpr);
			} else {
				// EXPR.field;
				IClass C = (IClass) getType(qualifier);
				return fieldRefExpr(op, C, f, instanceExpr);
			}
		}
	}

	/**
	 * A field is inlined only when it is final, has a constant-capable type, and carries a
	 * constant value.
	 */
	private boolean isConstant(IField f) {
		return f.isFinal() &&
			ConstantUtils.isConstantType(f.getType()) &&
			f.isConstant();
	}

	private BeAst.Expr fieldRefExpr(int kind, IClass clazz, IField field, BeAst.Expr instanceExpr) {
		IField fieldDecl = field.isParameterizedField() ? ((IField.IParamField) field).getDeclaredField() : field;
		ITypeInfo   type      = fieldDecl.getType();

		// Constant fields are inlined. With an instance expression present, that expression is
		// kept in the tree alongside the constant value.
		if (isConstant(field)) {
			// expand the value
			if (instanceExpr == null) {
				return translateConstant(type, field.getConstant());
			} else {
				return new BeAst.BinaryExpr(102, instanceExpr,
											translateConstant(type, field.getConstant()));
			}
		}

		BeAst.Expr fieldRefExpr;
		// A private field of another class is reached through read and write accessors in the
		// owning class, so the same node can serve both loads and stores.
		if (field.isPrivate() && !theClassType.equals(field.getOuterClass())) {
			// accessing private data in a containing class
			clazz = field.getOuterClass();
			referToClass(clazz);
			fieldRefExpr = new BeAst.FieldRefExpr(kind,
												  classifyType(type),
												  theClass.constantPool.addMethodRef(Utils.getName(clazz),
																					 getAccessorName(clazz, fieldDecl, 2),
																					 makeReadAccessorSignature(clazz, fieldDecl, type)),
												  theClass.constantPool.addMethodRef(Utils.getName(clazz),
																					 getAccessorName(clazz, fieldDecl, 3),
																					 makeWriteAccessorSignature(clazz, fieldDecl, type)),
												  instanceExpr);
		} else if (field.isProtected() &&
				   !eq(theClassType.getPackageName(), field.getOuterClass().getPackageName()) &&
				   !theClassType.isSubclassOf(field.getOuterClass().getName())) {
			// inheriting protected data in a different package
			clazz = getAccessorClass(field);
			referToClass(clazz);
			fieldRefExpr = new BeAst.FieldRefExpr(kind,
												  classifyType(type),
												  theClass.constantPool.addMethodRef(Utils.getName(clazz),
																					 getAccessorName(clazz, fieldDecl, 2),
																					 makeReadAccessorSignature(clazz, fieldDecl, type)),
												  theClass.constantPool.addMethodRef(Utils.getName(clazz),
																					 getAccessorName(clazz, fieldDecl, 3),
																					 makeWriteAccessorSignature(clazz, fieldDecl, type)),
												  instanceExpr);
		} else {
			// direct access
			referToClass(clazz);
			fieldRefExpr = new BeAst.FieldRefExpr(kind,
												  classifyType(type),
												  theClass.constantPool.addFieldRef(Utils.getName(clazz),
																					field.getID(),
																					Utils.makeSignature(type)),
												  instanceExpr);
		}
		// References always use the declared field's type. A parameterized reference-typed field
		// then gets a cast from that declared type to its instantiated type, with both resolved to
		// phase 2.
		if (field.isParameterizedField() && field.getType().isReferenceType()) {
			// down-cast the result from the declared field type
			ITypeInfo toType   = field.getType();
			ITypeInfo fromType = fieldDecl.getType();
			return checkCast(fieldRefExpr,
							 JavaScope.resolveToPhase(fromType, 2),
							 JavaScope.resolveToPhase(toType, 2));
		} else {
			return fieldRefExpr;
		}
	}

	private BeAst.Expr translateNameExpression(INameExpression expr) throws CodeGenerationException {
		return resolveNameExpression(expr.getName());
	}

	public static class CodeGenerationException extends Exception {
		public CodeGenerationException(String msg) {
			super(msg);
		}
	}

}
