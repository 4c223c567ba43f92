package javelin.java.codegen;
import com.bea.languages.java.ast.IArrayAccess;
import com.bea.languages.java.ast.IArrayCreationExpression;
import com.bea.languages.java.ast.IBinaryExpression;
import com.bea.languages.java.ast.ICastExpression;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;
import com.bea.languages.java.ast.IClassLiteral;
import com.bea.languages.java.ast.IConstructorInvocation;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldAccess;
import com.bea.languages.java.ast.ILiteral;
import com.bea.languages.java.ast.IMethodInvocation;
import com.bea.languages.java.ast.INameExpression;
import com.bea.languages.java.ast.ITernaryExpression;
import com.bea.languages.java.ast.IThisExpression;
import com.bea.languages.java.ast.IUnaryExpression;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import javelin.java.ConversionUtils;
import javelin.java.IJavaLocator;
import javelin.java.Utils;
import javelin.java.ast.EnumConstant;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

/**
 * Translates source expressions of one class into BeAst expression trees. Fields, constant pool
 * entries and class references are all added to theClass as a side effect of translating.
 */
public class IRTranslator {
  private IClassDeclaration theClassDecl;
  private IClass theClassType;
  private BeAst.Class theClass;
  private final IJavaLocator _locator;

  public static class CodeGenerationException extends Exception {
    public CodeGenerationException(String msg) {
      super(msg);
    }
  }

  /** Initializes Java enum values. */
  private void initializeEnumFields(BeAst.Block block) throws CodeGenerationException {
    // Constants are handled in declaration order. The same index i is given to the constructor
    // call and used as the slot in fieldRefs, so $VALUES lists the constants in that same order.
    List enumConstants = theClassDecl.getEnumConstants();
    String classSignature = Utils.makeSignature(theClassType);
    String className = Utils.getName(theClassType);
    // With no enum constants this array is empty, and $VALUES is still created and set to an empty
    // array.
    BeAst.Expr[] fieldRefs = new BeAst.Expr[enumConstants.size()];

    for (int i = 0; i < enumConstants.size(); i++) {
      EnumConstant enumConstant = (EnumConstant)enumConstants.get(i);
      String fieldName = enumConstant.getName().getID();

      // Create an enum field
      BeAst.Field field = new BeAst.Field(theClass, fieldName, classSignature);
      field.setAccessFlags(16409);
      theClass.addField(field);
      translateAnnotations(enumConstant.getAnnotations(), field.attributes);

      // Initialize the field
      BeAst.Expr ctrInvoke = translateClassInstanceCreationExpression(enumConstant, i);
      BeAst.Constant fieldRef = theClass.constantPool.addFieldRef(className, fieldName, classSignature);
      fieldRefs[i] = new BeAst.FieldRefExpr(2, fieldRef);
      BeAst.Expr assignExpr = new BeAst.BinaryExpr(39, 2, fieldRefs[i], ctrInvoke);
      block.addStmt(new BeAst.ExprStmt(assignExpr));
    }

    // Create the $VALUES field
    String valuesSig = "[" + Utils.makeSignature(theClassType);
    // This signature is the same string as valuesSig.
    BeAst.Field values = new BeAst.Field(theClass, "$VALUES", "[" + Utils.makeSignature(theClassType));
    values.setAccessFlags(26);
    theClass.addField(values);

    BeAst.Expr valuesRef = new BeAst.FieldRefExpr(2,
        theClass.constantPool.addFieldRef(className, "$VALUES", valuesSig));
    BeAst.Expr arrayInitExpr = new BeAst.InitArrayExpr(theClass.constantPool.addClass(className),
        Arrays.asList(fieldRefs));
    // This is appended after every constant's assignment, so the array is built from fields that
    // have already been set.
    BeAst.Expr assignExpr = new BeAst.BinaryExpr(39, 2, valuesRef, arrayInitExpr);
    block.addStmt(new BeAst.ExprStmt(assignExpr));
  }

  /** Creates a new java.lang.AssertionError instance. */
  private BeAst.Expr translateAssertionError(IExpression detail) throws CodeGenerationException {
    BeAst.Expr newExpr = new BeAst.NewExpr(theClass.constantPool.addClass("java/lang/AssertionError"));
    LinkedList argList = new LinkedList();
    String descr;

    // With no detail, the no-argument constructor is used and argList stays empty. Otherwise
    // exactly one argument is added, matching the one-parameter descriptor.
    if (detail == null) {
      descr = "()V";
    } else {
      ITypeInfo type = getType(detail);

      if (type.isPrimitive()) {
        switch (type.getTypeCode()) {
        case 0:
          descr = "(Z)V";
          break;
        // Codes 1, 3 and 4 all pick the int constructor.
        case 1:
          descr = "(I)V";
          break;
        case 2:
          descr = "(C)V";
          break;
        case 3:
          descr = "(I)V";
          break;
        case 4:
          descr = "(I)V";
          break;
        case 5:
          descr = "(J)V";
          break;
        case 6:
          descr = "(F)V";
          break;
        case 7:
          descr = "(D)V";
          break;
        default:
          descr = null;
        }
      } else {
        // Any reference type, including boxed values, goes to the Object constructor.
        descr = "(Ljava/lang/Object;)V";
      }

      argList.add(translateExpression(detail));
    }

    BeAst.Constant methodRef = theClass.constantPool.addMethodRef("java/lang/AssertionError",
        "<init>", descr);
    return new BeAst.InvokeExpr(100, 2,
        methodRef, newExpr, argList);
  }

  private BeAst.Expr translateExpression(IExpression expr) throws CodeGenerationException {
    // Constant expressions are folded here before the node type is checked, so every case below
    // sees only non-constant expressions.
    if (_locator.isConstant(expr)) {
      return translateConstantExpression(expr);
    }

    switch (expr.getNodeType()) {
    case 0:
      return translateLiteral((ILiteral)expr);
    case 15:
      return translateConstructorInvocation((IConstructorInvocation)expr);
    case 44:
      return translateClassLiteral((IClassLiteral)expr);
    case 45:
      return translateThisExpression((IThisExpression)expr);
    case 46:
      return translateClassInstanceCreationExpression((IClassInstanceCreationExpression)expr, -1);
    case 47:
      return translateArrayCreationExpression((IArrayCreationExpression)expr);
    case 49:
      return translateFieldAccess((IFieldAccess)expr);
    case 50:
      return translateMethodInvocation((IMethodInvocation)expr);
    case 51:
      return translateArrayAccess((IArrayAccess)expr);
    case 52:
      return translateCastExpression((ICastExpression)expr);
    case 55:
      return translateUnaryExpression((IUnaryExpression)expr);
    case 56:
      return translateBinaryExpression((IBinaryExpression)expr);
    case 57:
      return translateTernaryExpression((ITernaryExpression)expr);
    case 58:
      return translateNameExpression((INameExpression)expr);
    }

    // When assertions are disabled, an unknown node type returns null.
    assert false : "bad expression type";
    return null;
  }

  private BeAst.Expr translateTernaryExpression(ITernaryExpression expr) throws CodeGenerationException {
    IExpression cond = expr.getFirst();
    IExpression left = expr.getSecond();
    IExpression right = expr.getThird();
    BeAst.Expr condExpr = translateExpression(cond);
    // The condition is always converted to boolean, so a boxed condition is unboxed here.
    condExpr = typeConvert(condExpr, getType(cond), IClass.Types.BOOLEAN);
    BeAst.Expr leftExpr = translateExpression(left);
    BeAst.Expr rightExpr = translateExpression(right);

    ITypeInfo leftType = getType(left);
    ITypeInfo rightType = getType(right);
    ITypeInfo exprType = getType(expr);

    // Both branches are converted to the type of the whole expression before folding. A literal
    // condition therefore still returns a correctly converted branch, even though both branches
    // were translated.
    leftExpr = typeConvert(leftExpr, leftType, exprType);
    rightExpr = typeConvert(rightExpr, rightType, exprType);

    if (condExpr.isLiteralTrue()) {
      return leftExpr;
    }

    if (condExpr.isLiteralFalse()) {
      return rightExpr;
    }

    return new BeAst.TernaryExpr(condExpr, leftExpr, rightExpr);
  }

  private BeAst.Expr translateBinaryExpression(IBinaryExpression expr) throws CodeGenerationException {
    IExpression left = expr.getFirst();
    IExpression right = expr.getSecond();

    switch (expr.getOpcode()) {
    case 0:
      return translateSimpleAssignmentExpression(left, right);
    case 1:
      {
        // This checks the type of the whole expression, not of an operand, to choose between
        // concatenation and numeric addition.
        if (isOfTypeString(expr)) {
          return translateConcatenationAssignmentExpression(left, right);
        } else {
          return translateCompoundAssignmentExpression(left, 37, right);
        }
      }
    case 2:
      return translateCompoundAssignmentExpression(left, 54, right);
    case 3:
      return translateCompoundAssignmentExpression(left, 49, right);
    case 4:
      return translateCompoundAssignmentExpression(left, 46, right);
    case 5:
      return translateCompoundAssignmentExpression(left, 38, right);
    case 6:
      return translateCompoundAssignmentExpression(left, 50, right);
    case 7:
      return translateCompoundAssignmentExpression(left, 56, right);
    case 8:
      return translateCompoundAssignmentExpression(left, 51, right);
    case 9:
      // Shift assignments take their own path because the shift count is converted to int, not to
      // a common type with the left side.
      return translateShiftAssignmentExpression(left, 52, right);
    case 10:
      return translateShiftAssignmentExpression(left, 53, right);
    case 11:
      return translateShiftAssignmentExpression(left, 55, right);

    case 12:
      return translateNumericExpression(expr, 48);
    case 13:
      return translateNumericExpression(expr, 47);
    case 14:
      return translateNumericExpression(expr, 50);
    case 15:
      return translateNumericExpression(expr, 56);
    case 16:
      return translateNumericExpression(expr, 38);

    case 17:
      return translateNumericExpression(expr, 40);
    case 18:
      return translateNumericExpression(expr, 41);
    case 19:
      return translateNumericExpression(expr, 42);
    case 20:
      return translateNumericExpression(expr, 44);
    case 21:
      return translateNumericExpression(expr, 43);
    case 22:
      return translateNumericExpression(expr, 45);

    case 23:
      return translateShiftExpression(expr, 52);
    case 24:
      return translateShiftExpression(expr, 53);
    case 25:
      return translateShiftExpression(expr, 55);

    case 26:
      {
        // A single String operand is enough to make this a concatenation.
        if (isOfTypeString(left) || isOfTypeString(right)) {
          return translateConcatenationExpression(left, right);
        } else {
          return translateNumericExpression(expr, 37);
        }
      }

    case 27:
      return translateNumericExpression(expr, 54);
    case 28:
      return translateNumericExpression(expr, 49);
    case 29:
      return translateNumericExpression(expr, 46);
    case 30:
      return translateNumericExpression(expr, 51);

    case 38:
      {
        IClass rightType = (IClass)getType(right);
        return translateInstanceOfExpression(left, rightType);
      }
    }

    assert false : "bad binary expression";
    return null;
  }

  private BeAst.Expr translateInstanceOfExpression(IExpression expr,
      IClass type) throws CodeGenerationException {
    referToClass(type);
    String className;

    // An array type is added to the constant pool by its signature, and any other type by its
    // name.
    if (type.isArray()) {
      className = Utils.makeSignature(type);
    } else {
      className = Utils.getName(type);
    }

    BeAst.Constant classRef = theClass.constantPool.addClass(className);
    return new BeAst.UnaryTypeExpr(96,
        classRef, translateExpression(expr));
  }

  private BeAst.Expr translateSimpleAssignmentExpression(IExpression left, IExpression right)
      throws CodeGenerationException {
    ITypeInfo leftType = getType(left);
    ITypeInfo rightType = getType(right);
    int Tleft = classifyType(leftType);
    BeAst.Expr leftExpr = translateExpression(left);

    // A left side of kind 95 is unwrapped so the assignment targets its child.
    if (leftExpr.kind == 95) {
      leftExpr = ((BeAst.UnaryTypeExpr)leftExpr).child;
    }

    BeAst.Expr rightExpr = translateExpression(right);
    // The right side is converted to the left's type, and the assignment is classified by the
    // left's type.
    return new BeAst.BinaryExpr(39, Tleft,
        leftExpr, typeConvert(rightExpr, rightType, leftType));
  }

  private BeAst.Expr translateCompoundAssignmentExpression(IExpression left, int op,
      IExpression right) throws CodeGenerationException {
    ITypeInfo leftType = getType(left);
    ITypeInfo rightType = getType(right);
    int Tleft = classifyType(leftType);
    ITypeInfo commonType = commonType(leftType, rightType);

    BeAst.Expr leftExpr = translateExpression(left);
    BeAst.Expr rightExpr = translateExpression(right);
    // The same leftExpr node is used both as the value read inside subExpr and as the assignment
    // target.
    leftExpr.shared = true;

    // The operation runs in the common type and is then converted back to the left's type. For
    // example, if the common type of a narrower left side and an int right side is int, the result
    // is computed as int and then narrowed back.
    BeAst.Expr subExpr = new BeAst.BinaryExpr(op, classifyType(commonType),
        typeConvert(leftExpr, leftType, commonType),
        typeConvert(rightExpr, rightType, commonType));
    return new BeAst.BinaryExpr(39, Tleft, leftExpr,
        typeConvert(subExpr, commonType, leftType));
  }

  private ITypeInfo commonType(ITypeInfo t1, ITypeInfo t2) {
    return ConversionUtils.getBinaryExprResultType(t1, t2);
  }

  private BeAst.Expr translateShiftAssignmentExpression(IExpression left, int op,
      IExpression right) throws CodeGenerationException {
    ITypeInfo leftType = getType(left);
    ITypeInfo rightType = getType(right);
    int Tleft = classifyType(leftType);
    // The left side only gets the unary result type, never a common type with the right side. A
    // long target with an int count therefore shifts as long.
    ITypeInfo binaryExprType = ConversionUtils.getUnaryExprResultType(leftType);

    BeAst.Expr leftExpr = translateExpression(left);
    BeAst.Expr rightExpr = translateExpression(right);
    leftExpr.shared = true;

    BeAst.Expr subExpr = new BeAst.BinaryExpr(op, classifyType(binaryExprType),
        typeConvert(leftExpr, leftType, binaryExprType),
        typeConvert(rightExpr, rightType, IClass.Types.INT));
    return new BeAst.BinaryExpr(39, Tleft, leftExpr,
        typeConvert(subExpr, binaryExprType, leftType));
  }

  private BeAst.Expr translateConcatenationAssignmentExpression(IExpression left, IExpression right)
      throws CodeGenerationException {
    BeAst.Expr leftExpr = translateExpression(left);

    if (leftExpr.kind == 95) {
      leftExpr = ((BeAst.UnaryTypeExpr)leftExpr).child;
    }

    BeAst.Expr rightExpr = translateExpression(right);
    ITypeInfo rightType = getType(right);

    if (!isOfTypeString(right)) {
      // A non-String right side is wrapped in kind 106 according to its own type before the
      // append.
      rightExpr = new BeAst.UnaryExpr(106,
          classifyType(rightType), rightExpr);
    }

    return new BeAst.BinaryExpr(104, leftExpr, rightExpr);
  }

  private BeAst.Expr translateConcatenationExpression(IExpression left, IExpression right)
      throws CodeGenerationException {
    BeAst.Expr leftExpr = translateExpression(left);

    if (!isOfTypeString(left)) {
      ITypeInfo leftType = getType(left);
      leftExpr = new BeAst.UnaryExpr(106,
          classifyType(leftType), leftExpr);
    }

    BeAst.Expr rightExpr = translateExpression(right);

    if (!isOfTypeString(right)) {
      ITypeInfo rightType = getType(right);
      rightExpr = new BeAst.UnaryExpr(106,
          classifyType(rightType), rightExpr);
    }

    return new BeAst.BinaryExpr(105, leftExpr, rightExpr);
  }

  private BeAst.Expr translateNumericExpression(IBinaryExpression expr, int op)
      throws CodeGenerationException {
    IExpression left = expr.getFirst();
    IExpression right = expr.getSecond();

    ITypeInfo leftType = getType(left);
    ITypeInfo rightType = getType(right);
    int Tleft = classifyType(leftType);
    int Tright = classifyType(rightType);

    // Comparison of two references: no conversion
    if (((op == 40) || (op == 41)) &&
        (Tleft == 2) && (Tright == 2)) {
      return simplifyBinaryExpression(op, Tleft,
          translateExpression(left),
          translateExpression(right));
    }

    // Only the left type is checked here. A boxed Boolean on the left also takes this path, and
    // both sides are converted to boolean.
    if ((Tleft == 4) || leftType.getName().equals(Name.BOOLEAN)) {
      BeAst.Expr leftExpr = translateExpression(left);
      leftExpr = typeConvert(leftExpr, leftType, IClass.Types.BOOLEAN);
      BeAst.Expr rightExpr = translateExpression(right);
      rightExpr = typeConvert(rightExpr, rightType, IClass.Types.BOOLEAN);
      return simplifyBinaryExpression(op, 4, leftExpr, rightExpr);
    }

    ITypeInfo commonType = commonType(leftType, rightType);
    int Tcommon = classifyType(commonType);

    BeAst.Expr leftExpr = typeConvert(translateExpression(left),
        leftType, commonType);
    BeAst.Expr rightExpr = typeConvert(translateExpression(right),
        rightType, commonType);

    return simplifyBinaryExpression(op, Tcommon, leftExpr, rightExpr);
  }

  private BeAst.Expr translateShiftExpression(IBinaryExpression expr, int op)
      throws CodeGenerationException {
    IExpression left = expr.getFirst();
    IExpression right = expr.getSecond();

    ITypeInfo leftType = getType(left);
    ITypeInfo rightType = getType(right);
    ITypeInfo resultType = getType(expr);
    int Tresult = classifyType(resultType);

    // The left side is converted to the result type, while the shift count is always converted to
    // int, whatever its own type.
    BeAst.Expr leftExpr = typeConvert(translateExpression(left), leftType, resultType);
    BeAst.Expr rightExpr = typeConvert(translateExpression(right), rightType, IClass.Types.INT);
    return simplifyBinaryExpression(op, Tresult, leftExpr, rightExpr);
  }

  private BeAst.Expr translateUnaryExpression(IUnaryExpression expr) throws CodeGenerationException {
    BeAst.Expr subExpr = translateExpression(expr.getOperand());
    ITypeInfo subExprType = getType(expr.getOperand());
    ITypeInfo resultType = getType(expr);
    int type = classifyType(resultType);

    switch (expr.getOpcode()) {
    case 26:
      return typeConvert(subExpr, subExprType, resultType);

    case 27:
      return simplifyUnaryExpression(74, type,
          typeConvert(subExpr, subExprType, resultType));

    case 31:
      return translatePreincrementExpression(expr, subExpr, true);

    case 32:
      return translatePreincrementExpression(expr, subExpr, false);

    case 33:
      // Increments with a reference result go through the boxed post-increment path. Primitives
      // use a plain unary node.
      if (resultType.isReferenceType()) {
        return translatePostincrementExpression(expr, subExpr, true);
      } else {
        return new BeAst.UnaryExpr(78, type, subExpr);
      }

    case 34:
      if (resultType.isReferenceType()) {
        return translatePostincrementExpression(expr, subExpr, false);
      } else {
        return new BeAst.UnaryExpr(77, type, subExpr);
      }

    case 35:
      return simplifyUnaryExpression(73,
          typeConvert(subExpr, subExprType, resultType));

    case 36:
      return simplifyUnaryExpression(76, type,
          typeConvert(subExpr, subExprType, resultType));

    default:
      assert false : "bad unary expression";
      return null;
    }
  }

  private BeAst.Expr translatePreincrementExpression(IUnaryExpression expr,
      BeAst.Expr lhsExpr, boolean increment) throws CodeGenerationException {
    ITypeInfo exprType = getType(expr);
    ITypeInfo binaryExprType = ConversionUtils.getUnaryExprResultType(exprType);
    int type = classifyType(binaryExprType);

    BeAst.Expr literalOne = new BeAst.IntLiteral(1);
    int incrOp = increment ? 37 : 54;
    int incrType = 10;
    // The addition uses type 10 unless the promoted type is 6, 7 or 11, in which case that type is
    // used.
    if ((type == 7) || (type == 6) || (type == 11)) {
      incrType = type;
    }
    // lhsExpr appears both as the operand read and as the assignment target.
    lhsExpr.shared = true;
    BeAst.Expr rhsExpr = new BeAst.BinaryExpr(incrOp, incrType,
        typeConvert(lhsExpr, exprType, binaryExprType),
        typeConvert(literalOne, IClass.Types.INT, binaryExprType));
    return new BeAst.BinaryExpr(39, classifyType(exprType), lhsExpr,
        typeConvert(rhsExpr, binaryExprType, exprType));
  }

  private BeAst.Expr translatePostincrementExpression(IUnaryExpression expr, BeAst.Expr lhsExpr, boolean increment) throws CodeGenerationException {
    ITypeInfo exprType = getType(expr);
    ITypeInfo binaryExprType = ConversionUtils.getUnboxedType(exprType);
    int type = classifyType(binaryExprType);

    BeAst.Expr literalOne = new BeAst.IntLiteral(1);
    int incrOp = increment ? 37 : 54;
    int incrType = 10;
    if ((type == 7) || (type == 6) || (type == 11)) {
      incrType = type;
    }
    BeAst.Expr add = new BeAst.BinaryExpr(incrOp, incrType,
        typeConvert(null, exprType, binaryExprType),
        typeConvert(literalOne, IClass.Types.INT, binaryExprType));
    // The incremented primitive is converted back to the boxed expression type.
    BeAst.Expr primitiveValue = typeConvert(add, binaryExprType, exprType);
    return new BeAst.BoxPostIncrementExpr(increment ? 78 : 77, lhsExpr, primitiveValue);
  }

  private BeAst.Expr typeConvert(BeAst.Expr expr, ITypeInfo fromType,
      ITypeInfo toType) {
    int fromTC = classifyType(fromType);
    int toTC = classifyType(toType);

    // Unboxing conversion
    if ((fromTC == 2) && Types.isPrimitive(toTC)) {
      ITypeInfo unboxedType = ConversionUtils.getUnboxedType(fromType);
      int unboxedTC = classifyType(unboxedType);
      expr = unbox(expr, unboxedTC);
      return typeConvert(expr, unboxedType, toType);
    }

    // Boxing conversion
    if ((toTC == 2) && Types.isPrimitive(fromTC)) {
      return box(expr, fromType, toType);
    }

    // Primitive conversions
    switch (toTC) {
    case 5:
      switch (fromTC) {
      case 6:
        // Conversions from 6, 7 or 11 into 5, 8 or 9 take two steps: first to type 10, then to the
        // target.
        return simplifyUnaryExpression(65, simplifyUnaryExpression(62, expr));
      case 7:
        return simplifyUnaryExpression(65, simplifyUnaryExpression(59, expr));
      case 8:
      case 9:
      case 10:
        return simplifyUnaryExpression(65, expr);
      case 11:
        return simplifyUnaryExpression(65, simplifyUnaryExpression(72, expr));
      }

      break;

    case 6:
      switch (fromTC) {
      case 5:
      case 8:
      case 9:
      case 10:
        return simplifyUnaryExpression(67, expr);
      case 7:
        return simplifyUnaryExpression(58, expr);
      case 11:
        return simplifyUnaryExpression(71, expr);
      }

      break;

    case 7:
      switch (fromTC) {
      case 5:
      case 8:
      case 9:
      case 10:
        return simplifyUnaryExpression(66, expr);
      case 6:
        return simplifyUnaryExpression(61, expr);
      case 11:
        return simplifyUnaryExpression(70, expr);
      }

      break;

    case 8:
      switch (fromTC) {
      case 5:
      case 9:
      case 10:
        return simplifyUnaryExpression(64, expr);
      case 6:
        return simplifyUnaryExpression(64, simplifyUnaryExpression(62, expr));
      case 7:
        return simplifyUnaryExpression(64, simplifyUnaryExpression(59, expr));
      case 11:
        return simplifyUnaryExpression(64, simplifyUnaryExpression(72, expr));
      }

      break;

    case 9:
      switch (fromTC) {
      case 5:
      case 10:
        return simplifyUnaryExpression(69, expr);
      case 6:
        return simplifyUnaryExpression(69, simplifyUnaryExpression(62, expr));
      case 7:
        return simplifyUnaryExpression(69, simplifyUnaryExpression(59, expr));
      case 11:
        return simplifyUnaryExpression(69, simplifyUnaryExpression(72, expr));
      }

      break;

    case 10:
      switch (fromTC) {
      case 6:
        return simplifyUnaryExpression(62, expr);
      case 7:
        return simplifyUnaryExpression(59, expr);
      case 11:
        return simplifyUnaryExpression(72, expr);
      }

      break;

    case 11:
      switch (fromTC) {
      case 5:
      case 8:
      case 9:
      case 10:
        return simplifyUnaryExpression(68, expr);
      case 6:
        return simplifyUnaryExpression(63, expr);
      case 7:
        return simplifyUnaryExpression(60, expr);
      }

      break;
    }

    // The same type, or any pair without a rule above, returns the expression unconverted.
    return expr;
  }
}
