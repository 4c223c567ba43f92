package javelin.java;
import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IArrayAccess;
import com.bea.languages.java.ast.IBinaryExpression;
import com.bea.languages.java.ast.ICastExpression;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IUnaryExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javelin.CPL;
import javelin.java.ast.Literal;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.IWildcardType;
import javelin.java.typesystem.Name;
import javelin.java.typesystem.WildcardType;

public class JavaChecker {
  private JavaLocator _locator;
  private CPL _cpl;

  // Types of initial constraints in constraint reduction algorithm:
  private enum InitialConstraintType {
    LTLT("<<"),
    EQ("="),
    GTGT(">>");

    private final String _symbol;

    InitialConstraintType(String sym) {
      _symbol = sym;
    }

    String getSymbol() {
      return _symbol;
    }
  }

  // Types of constraints used in generic type inference:
  private enum ConstraintType {
    SUBTYPE("<:"), EQ("="), SUPERTYPE(">:");

    private final String _symbol;

    ConstraintType(String sym) {
      _symbol = sym;
    }

    String getSymbol() {
      return _symbol;
    }
  }

  // Constraint on a type variable used in generic type inference:
  private static class Constraint {
    ConstraintType _type;
    IClass _left, _right;

    /**
     * The left side must always be a type variable. The right side is the bound or type it is
     * related to.
     */
    Constraint(ConstraintType ct, IClass left, IClass right) {
      assert (left.isTypeVariable());
      _type = ct;
      _left = left;
      _right = right;
    }

    @Override
    public String toString() {
      return _left.getDisplayName() + " " + _type.getSymbol() + " " + _right.getDisplayName();
    }
  }

  // Exception for infinite type representation:
  private static class InfiniteTypeException extends RuntimeException {

  }

  /**
   * Checked, so every caller of reduceConstraint must handle a raw-versus-parameterized mismatch.
   */
  private static class RawTypeException extends Exception {

  }

  // Common parameterization of two parameterized types, merging their type arguments into wildcards:
  private IParamType pub(IParamType A, IParamType B, final List<IClass> prev) {
    if (A.isRawType()) {
      return B;
    }
    if (B.isRawType()) {
      return A;
    }
    List aargs = A.getTypeArguments();
    List bargs = B.getTypeArguments();
    ITypeInfo targs[] = new ITypeInfo[aargs.size()];
    for (int i = 0; i < bargs.size(); i++) {
      try {
        // Resolve super types for arguments:
        IClass T = resolveSuperTypes((ITypeInfo) aargs.get(i));
        IClass S = resolveSuperTypes((ITypeInfo) bargs.get(i));
        // Put the lone wildcard, if any, in S, so the branches below only handle "S wildcard, T
        // not" or "both wildcards" and never the reverse.
        if (T.isWildcardType() && !S.isWildcardType()) {
          IClass tmp = T;
          T = S;
          S = tmp;
        }
        if (!S.isWildcardType()) {
          if (S.equals(T)) {
            targs[i] = T;
          } else {
            // lub(Ai, Bi)
            targs[i] = new WildcardType(IWildcardType.BoundKind.EXTENDS, lub(T, S, prev));
          }
        } else {
          // Arguments are wildcards; let's check bounds:
          IWildcardType SW = (IWildcardType) S;
          IClass SBound = SW.getBound();
          if (!T.isWildcardType()) {
            if (SW.hasUpperBound()) {
              // ? extends lub(Bi, Ai)
              targs[i] = new WildcardType(IWildcardType.BoundKind.EXTENDS, lub(SBound, T, prev));
            } else if (SW.hasLowerBound()) {
              // ? super glb(Ai, Bi)
              if (TypeUtils.isSubtypeOf(SBound, T)) {
                targs[i] = new WildcardType(IWildcardType.BoundKind.SUPER, SBound);
              } else if (TypeUtils.isSubtypeOf(T, SBound)) {
                targs[i] = new WildcardType(IWildcardType.BoundKind.SUPER, T);
              } else {
                targs[i] = new WildcardType();
              }
            }
          } else {
            IWildcardType TW = (IWildcardType) T;
            IClass TBound = TW.getBound();
            if (TW.hasUpperBound() && SW.hasUpperBound()) {
              // ? extends lub(Ai, Bi)
              targs[i] = new WildcardType(IWildcardType.BoundKind.EXTENDS, lub(SBound, TBound, prev));
            } else if (TW.hasLowerBound() && SW.hasLowerBound()) {
              // ? super glb(Ai, Bi)
              if (TypeUtils.isSubtypeOf(SBound, TBound)) {
                targs[i] = new WildcardType(IWildcardType.BoundKind.SUPER, SBound);
              } else if (TypeUtils.isSubtypeOf(TBound, SBound)) {
                targs[i] = new WildcardType(IWildcardType.BoundKind.SUPER, TBound);
              } else {
                targs[i] = new WildcardType();
              }
            }
          }
        }
      } catch (InfiniteTypeException e) {
        // Get out of infinite types:
        // use an unbounded wildcard
        targs[i] = new WildcardType();
      }
    }
    return A.reify(false, targs);
  }

  // Greatest Lower Bound (glb) of subtypes:
  private static IClass glb(List<IClass> subtypes) {
    if (subtypes.size() == 0) {
      return null;
    }
    List<IClass> classes = new ArrayList<>(subtypes.size());
    List<IClass> intfs = new ArrayList<>(subtypes.size());
    for (IClass c : subtypes) {
      if (c.isClass()) {
        classes.add(c);
      } else {
        intfs.add(c);
      }
    }
    IClass best = (classes.size() == 0) ? null : classes.get(0);
    for (int i = 1; i < classes.size(); i++) {
      IClass c = classes.get(i);
      if (c.isSubclassOf(best)) {
        best = c;
      }
    }
    if (best == null || best.getName().equals(Name.OBJECT)) {
      if (intfs.size() > 0) {
        return intfs.get(0);
      } else {
        return best;
      }
    } else {
      return best;
    }
  }

  /*
   * Reduces the initial constraint "A t F" into constraints on the type
   * variables in tvs, appending them to constraints.
   */
  private void reduceConstraint(List<Constraint> constraints, IClass A, IClass F, InitialConstraintType t, Set<ITypeVariable> tvs) throws
      RawTypeException {
    // If there are no variables, terminate
    if (!TypeUtils.hasTypeVariable(F, tvs)) {
      return;
    }
    // A raw type matched against a parameterized one cannot be reduced
    if (F.isParameterizedClass() && A.isRawType()) {
      throw new RawTypeException();
    }
    // If A is the null type, terminate
    if (A.isNullType()) {
      return;
    }
    if (t == InitialConstraintType.LTLT) {
      if (A.isPrimitive()) {
        // Only "<<" boxes a primitive. Under "=" and ">>" a primitive A falls through and adds a
        // constraint only when F is itself a type variable.
        IClass boxedType = ConversionUtils.getBoxedType(A, _cpl);
        reduceConstraint(constraints, boxedType, F, t, tvs);
        return;
      }
      if (F.isTypeVariable()) {
        constraints.add(new Constraint(ConstraintType.SUPERTYPE, F, A));
      } else if (F.isArray()) {
        ITypeInfo elementType = null;
        if (A.isArray()) {
          elementType = A.getElementType();
        } else if (A.isTypeVariable() && A.getSuperclass().isArray()) {
          elementType = A.getSuperclass().getElementType();
        }
        // If ∃Z.A=Z[],reduce⟨Z <<Y[], T⟩
        if (elementType != null && elementType.isReferenceType()) {
          IClass Z = resolveSuperTypes(elementType);
          IClass Y = resolveSuperTypes(F.getElementType());
          reduceConstraint(constraints, Z, Y, t, tvs);
        }
      } else if (F.isParameterizedClass()) {
        // F's generic class is looked up among A's supertypes. If A does not inherit from it,
        // nothing is inferred. The argument lists of F and G are then assumed to have the same
        // length.
        IClass G = TypeUtils.getSuperTypeByName(A, F.getName());
        if (G == null) {
          return;
        }
        List l = ((IParamType) F).getTypeArguments();
        List l2 = ((IParamType) G).getTypeArguments();
        for (int i = 0; i < l.size(); i++) {
          IClass Y = resolveSuperTypes((ITypeInfo) l.get(i));
          IClass S = resolveSuperTypes((ITypeInfo) l2.get(i));
          // If hu=Y for any u
          if (!Y.isWildcardType() && TypeUtils.hasTypeVariable(Y, tvs)) {
            // reduce⟨S=Y,T⟩
            reduceConstraint(constraints, S, Y, InitialConstraintType.EQ, tvs);
          }
          // If hu=? super U or ? extends U
          if (Y.isWildcardType()) {
            IWildcardType YW = (IWildcardType) Y;
            IClass U = YW.getBound();
            if (YW.hasBound() && !YW.hasLowerBound() && TypeUtils.hasTypeVariable(U, tvs)) {
              if (!S.isWildcardType()) {
                // reduce⟨S, U, T⟩
                reduceConstraint(constraints, S, U, t, tvs);
              } else {
                // If Su=? extends S, reduce⟨S, U, T⟩
                IWildcardType SW = (IWildcardType) S;
                if (SW.hasBound() && !SW.hasLowerBound()) {
                  IClass newA = resolveSuperTypes(SW.getBound());
                  reduceConstraint(constraints, newA, U, t, tvs);
                }
              }
            }
            // If hu=? super U
            if (YW.hasBound() && YW.hasLowerBound() && TypeUtils.hasTypeVariable(U, tvs)) {
              if (!S.isWildcardType()) {
                // reduce⟨S, U, >>⟩
                reduceConstraint(constraints, S, U, InitialConstraintType.GTGT, tvs);
              } else {
                // If Su=? super S, reduce⟨S, U, >>⟩
                IWildcardType SW = (IWildcardType) S;
                if (SW.hasBound() && SW.hasLowerBound()) {
                  IClass newA = resolveSuperTypes(SW.getBound());
                  reduceConstraint(constraints, newA, U, InitialConstraintType.GTGT, tvs);
                }
              }
            }
          }
        }
      }
    } else if (t == InitialConstraintType.EQ) {
      if (F.isTypeVariable()) {
        constraints.add(new Constraint(ConstraintType.EQ, F, A));
      } else if (F.isArray()) {
        ITypeInfo elementType = null;
        if (A.isArray()) {
          elementType = A.getElementType();
        } else if (A.isTypeVariable() && A.getSuperclass().isArray()) {
          elementType = A.getSuperclass().getElementType();
        }
        // If ∃Z.A=Z[],reduce⟨Z =Y[], T⟩
        if (elementType != null && elementType.isReferenceType()) {
          IClass Z = resolveSuperTypes(elementType);
          IClass Y = resolveSuperTypes(F.getElementType());
          reduceConstraint(constraints, Z, Y, t, tvs);
        }
      } else if (F.isParameterizedClass()) {
        // If A has the same generic class as F, reduce the type arguments pairwise
        // Otherwise terminate
        if (!F.getName().equals(A.getName())) {
          return;
        }
        // The names were compared just above, so A is taken to be a parameterized type of the same
        // class. A raw A was already rejected on entry.
        IParamType G = (IParamType) A;
        List l = ((IParamType) F).getTypeArguments();
        List l2 = G.getTypeArguments();
        for (int i = 0; i < l.size(); i++) {
          IClass Y = resolveSuperTypes((ITypeInfo) l.get(i));
          IClass S = resolveSuperTypes((ITypeInfo) l2.get(i));
          // If hu=Y for any u
          if (!Y.isWildcardType() && TypeUtils.hasTypeVariable(Y, tvs)) {
            // reduce ⟨S=Y, T⟩
            reduceConstraint(constraints, S, Y, InitialConstraintType.EQ, tvs);
          }
          // If hu=? super U or ? extends U
          if (Y.isWildcardType()) {
            IWildcardType YW = (IWildcardType) Y;
            IClass U = YW.getBound();
            if (YW.hasBound() && !YW.hasLowerBound() && TypeUtils.hasTypeVariable(U, tvs) && S.isWildcardType()) {
              IWildcardType SW = (IWildcardType) S;
              if (SW.hasBound() && !SW.hasLowerBound()) {
                IClass newA = resolveSuperTypes(SW.getBound());
                reduceConstraint(constraints, newA, U, t, tvs);// reduce⟨S, U, T⟩
              }
            }
            if (YW.hasBound() && YW.hasLowerBound() && TypeUtils.hasTypeVariable(U, tvs) && S.isWildcardType()) {
              IWildcardType SW = (IWildcardType) S;
              if (SW.hasBound() && SW.hasLowerBound()) {
                IClass newA = resolveSuperTypes(SW.getBound());
                reduceConstraint(constraints, newA, U, t, tvs);// reduce⟨S, U, T⟩
              }
            }
          }
        }
      }
    } else { // T = >>
      if (F.isTypeVariable()) {
        constraints.add(new Constraint(ConstraintType.SUBTYPE, F, A));
      } else if (F.isArray()) {
        // If ∃Z.A=Z[],reduce⟨Z >>Y[], T⟩
        ITypeInfo elementType = null;
        if (A.isArray()) {
          elementType = A.getElementType();
        } else if (A.isTypeVariable() && A.getSuperclass().isArray()) {
          elementType = A.getSuperclass().getElementType();
        }
        if (elementType != null && elementType.isReferenceType()) {
          IClass Z = resolveSuperTypes(elementType);
          IClass Y = resolveSuperTypes(F.getElementType());
          reduceConstraint(constraints, Z, Y, t, tvs);
        }
      } else if (F.isParameterizedClass()) {
        // Under ">>" a non-parameterized A yields no constraint.
        if (!A.isParameterizedClass()) {
          return;
        }
        List l = ((IParamType) A).getTypeArguments();
        List l2 = ((IParamType) F).getTypeArguments();
        IClass declaredType = resolveSuperTypes(((IParamType) F).getTypeDeclaration());
        List<ITypeVariable> typeParams = declaredType.getTypeParameters();
        for (int i = 0; i < l.size(); i++) {
          IClass S = resolveSuperTypes((ITypeInfo) l.get(i));
          IClass Y = resolveSuperTypes((ITypeInfo) l2.get(i));
          if (!A.getName().equals(F.getName())) {
            // If the generic classes differ, map A's class in F's declared supertypes and reduce against it
            IClass hu = TypeUtils.getSuperTypeByName(declaredType, A.getName());
            if (hu != null) {
              hu = (IClass) TypeUtils.mapType(hu, Collections.singletonMap(typeParams.get(i), Y));
              if (TypeUtils.isSubtypeOf(F, hu)) {
                reduceConstraint(constraints, A, hu, t, tvs);
              }
            }
          } else if (!Y.isWildcardType()) {
            // If hu=Y for any u
            if (!S.isWildcardType()) {
              reduceConstraint(constraints, S, Y, InitialConstraintType.EQ, tvs);
            } else {
              IWildcardType SW = (IWildcardType) S;
              IClass bound = resolveSuperTypes(SW.getBound());
              if (SW.hasUpperBound()) {
                // If Su=? extends S
                // reduce⟨S, U, T⟩
                reduceConstraint(constraints, bound, Y, t, tvs);
              } else if (SW.hasLowerBound()) {
                // If Su=? super S
                // reduce⟨S, U, <<⟩
                reduceConstraint(constraints, bound, Y, InitialConstraintType.LTLT, tvs);
              }
            }
          } else {
            IWildcardType YW = (IWildcardType) Y;
            IClass U = resolveSuperTypes(YW.getBound());
            if (YW.hasUpperBound()) {
              // If hu=? extends U
              // If Su=? extends S
              // reduce⟨S, U, T⟩
              if (S.isWildcardType()) {
                IWildcardType SW = (IWildcardType) S;
                if (SW.hasUpperBound()) {
                  IClass SBound = resolveSuperTypes(SW.getBound());
                  reduceConstraint(constraints, SBound, U, t, tvs);
                }
              }
            } else if (YW.hasLowerBound() && S.isWildcardType()) {
              // If hu=? super U
              // reduce⟨S, U, <<⟩
              IWildcardType SW = (IWildcardType) S;
              if (SW.hasBound() && SW.hasLowerBound()) {
                IClass SBound = resolveSuperTypes(SW.getBound());
                reduceConstraint(constraints, SBound, U, InitialConstraintType.LTLT, tvs);
              }
            }
          }
        }
      }
    }
  }

  private void checkArrayAccess(IArrayAccess expr, int ref, StatementInfo si) {
    // Check pieces and their types:
    checkExpression(expr.getArrayExpression(), si);
    IClass arrayType = resolveModifiers((ITypeInfo) _locator.getDeclaredEntity(expr.getArrayExpression()));
    // Now the expression's type:
    ITypeInfo exprType;
    // An operand that already has an error type gets no further diagnostic, so one mistake is
    // reported only once.
    if (arrayType.isErrorType()) {
      exprType = IClass.Types.ERROR;
    } else if (!arrayType.isArray()) {
      _locator.addDiagnostic(expr, "java.array-access.not-array");  // Error: Array expected.
      exprType = IClass.Types.ERROR;
    } else {
      exprType = arrayType.getElementType();
      // A nonzero ref gets the captured element type, so a wildcard element type becomes a fresh
      // capture.
      if (ref != 0) {
        exprType = ConversionUtils.capture(exprType);
      }
    }
    // Now save it:
    _locator.setDeclaredEntity(expr, exprType);
    checkExpression(expr.getSubscriptExpression(), si);

    // Check array dimensions:
    checkArrayDimension(expr.getSubscriptExpression());
  }

  private void checkVariablesInArrayAccess(IArrayAccess expr, StatementInfo si) {
    checkVariablesInExpression(expr.getArrayExpression(), si);
    checkVariablesInExpression(expr.getSubscriptExpression(), si);
  }

  private void checkCastExpression(ICastExpression expr, StatementInfo si) {
    // First, check pieces:
    IExpression typeExpr = expr.getTypeExpression();
    checkExpression(typeExpr, si);
    IClass target = resolveSuperTypes((ITypeInfo) _locator.getDeclaredEntity(typeExpr));
    // A missing type is replaced by ERROR so the calls below never see null.
    if (target == null) {
      target = IClass.Types.ERROR;
    }
    checkTypeRefDeprecation(target, typeExpr);
    IExpression fromExpr = expr.getExpression();
    checkExpression(fromExpr, si);
    IClass src = resolveSuperTypes((ITypeInfo) _locator.getDeclaredEntity(fromExpr));
    if (src == null) {
      src = IClass.Types.ERROR;
    }
    _locator.setDeclaredEntity(typeExpr, target);
    _locator.setDeclaredEntity(fromExpr, src);
    boolean castable = ConversionUtils.isCastingConvertible(src, target, _cpl).isOk();
    if (!castable) {
      _locator.addDiagnostic(expr, "java.casting.bad-conversion", src.getDisplayName(), target.getDisplayName());
    }
    // The captured target is stored even when the cast is rejected, so enclosing expressions keep
    // a usable type. A constant is recorded only for a legal cast.
    _locator.setDeclaredEntity(expr, ConversionUtils.capture(target));
    if (castable) {
      IConstant constVal = ConstantUtils.getConstantValue(expr, _locator);
      _locator.markAsConstant(expr, constVal);
    }
  }

  private void checkVariablesInCastExpression(ICastExpression expr, StatementInfo si) {
    checkVariablesInExpression(expr.getTypeExpression(), si);
    checkVariablesInExpression(expr.getExpression(), si);
  }

  private void checkUnaryExpression(IUnaryExpression expr, StatementInfo si) {
    IExpression operand = expr.getOperand();
    if (operand == null) {
      _locator.setDeclaredEntity(expr, IClass.Types.ERROR);
      return;
    }

    int opCode = expr.getOpcode();
    // Unary minus applied directly to an int literal is checked as a negative literal
    boolean negative = (opCode == 27
        && operand.getNodeType() == 0
        && ((Literal) operand).getTypeCode() == 4);
    // The literal is checked with the negative flag. This lets a value valid only when negated
    // pass, and the constant below is read from the literal rather than computed again.
    if (negative) {
      checkLiteral((Literal) operand, true, si);
    } else {
      checkExpression(operand, getReadType(opCode), si);
      // Operators of write type 2 also assign their operand, so it is checked as an assignment
      // target.
      if (getWriteType(opCode) == 2) {
        checkAssignment(operand, si);
      }
    }
    IClass operandType = resolveModifiers((ITypeInfo) _locator.getDeclaredEntity(operand));
    // Now we can calculate the result type:
    ITypeInfo exprType = checkUnaryOperator(opCode, operandType, operand, expr);
    // This must be stored before setDavAfterUnaryExpression, which reads the type back from the
    // locator.
    _locator.setDeclaredEntity(expr, exprType);
    // Mark it as a constant:
    IConstant constVal;
    if (negative) {
      constVal = _locator.getConstant(operand);
    } else {
      constVal = ConstantUtils.getConstantValue(expr, _locator);
    }
    _locator.markAsConstant(expr, constVal);
    setDavAfterUnaryExpression(expr, si);
  }

  /**
   * Relies on checkUnaryExpression having stored the expression's type. Without it, no boolean
   * swap happens here.
   */
  private void checkVariablesInUnaryExpression(IUnaryExpression expr, StatementInfo si) {
    checkVariablesInExpression(expr.getOperand(), getReadType(expr.getOpcode()), si);
    if (getWriteType(expr.getOpcode()) == 2) {
      checkVariablesInAssignment(expr.getOperand(), si);
    }
    setDavAfterUnaryExpression(expr, si);
  }

  private void setDavAfterUnaryExpression(IUnaryExpression expr, StatementInfo si) {
    ITypeInfo exprType = (ITypeInfo) _locator.getDeclaredEntity(expr);
    // Opcode 35 always yields BOOLEAN from checkUnaryOperator, even for an erroneous operand, so
    // the swap also happens after an error.
    if (exprType == IClass.Types.BOOLEAN && expr.getOpcode() == 35) {
      // Boolean negation swaps the definite-assignment sets for true and false:
      StatementInfo.DefAssign da = si.getDaTrue();
      si.setDaTrue(si.getDaFalse());
      si.setDaFalse(da);
    }
  }

  private IClass checkUnaryOperator(int opcode, IClass type, IExpression operand, IAstNode node) {
    // An ERROR operand gives no new diagnostic. Failed cases return INT (or BOOLEAN for 35) so
    // checking can continue with a concrete type.
    boolean isError = (type == IClass.Types.ERROR);
    switch (opcode) {
      case 26:
      case 27:
        if (!TypeUtils.isConvertibleToNumericType(type)) {
          if (!isError) {
            _locator.addDiagnostic(node, "java.operator.unary.not-convertible", type.getDisplayName());
          }
          return IClass.Types.INT;
        }
        return ConversionUtils.getUnaryExprResultType(type);
      case 31:
      case 32:
      case 33:
      case 34:
        if (!TypeUtils.isConvertibleToNumericType(type)) {
          if (!isError) {
            _locator.addDiagnostic(node, "java.operator.unary.not-convertible", type.getDisplayName());
          }
          return IClass.Types.INT;
        }
        // The operand is written:
        checkLeftHandSide(operand);
        // Result has the operand's type:
        return type;
      case 35:
        if (!TypeUtils.isBooleanType(type)) {
          if (!isError) {
            _locator.addDiagnostic(node, "java.operator.unary.not-convertible", type.getDisplayName());
          }
        }
        return IClass.Types.BOOLEAN;
      case 36:
        if (!TypeUtils.isConvertibleToIntegralType(type)) {
          if (!isError) {
            _locator.addDiagnostic(node, "java.operator.unary.not-convertible", type.getDisplayName());
          }
          return IClass.Types.INT;
        }
        return ConversionUtils.getUnaryExprResultType(type);
      default:
        // Any other opcode is a caller error. With assertions off, ERROR is returned instead.
        assert false : "bad operator: " + opcode;
        // Impossible
        return IClass.Types.ERROR;
    }
  }

  private void checkBinaryExpression(IBinaryExpression expr, StatementInfo si) {
    int opcode = expr.getOpcode();

    // The assignment check runs before the null test below, so it also runs when an operand is
    // missing.
    if (getWriteType(opcode) == 2) {
      // Compound assignment: the first operand is also written
      checkAssignment(expr.getFirst(), si);
    }

    IExpression operand0 = expr.getFirst();
    IExpression operand1 = expr.getSecond();
    if (operand0 == null || operand1 == null) {
      // Can't do anything with a missing operand
      _locator.setDeclaredEntity(expr, IClass.Types.ERROR);
      return;
    }

    IClass operand0Type = resolveSuperTypes(getType(operand0));
    IClass operand1Type = resolveSuperTypes(getType(operand1));
    // Only the second operand's constant is passed to the operator check.
    IConstant const1 = _locator.getConstant(operand1);
    // Now we can get the operator type:
    IClass exprType = checkBinaryOperator(opcode, operand0Type, operand1Type, const1, expr);
    // Save the result:
    _locator.setDeclaredEntity(expr, exprType);
    // Setup constants:
    IConstant constVal = ConstantUtils.getConstantValue(expr, _locator);
    _locator.markAsConstant(expr, constVal);
  }

  private void checkVariablesInBinaryExpression(IBinaryExpression expr, StatementInfo si) {
    // Only for operators that write their first operand:
    if (getWriteType(expr.getOpcode()) == 2) {
      checkVariablesInAssignment(expr.getFirst(), si);
    }
  }
}
