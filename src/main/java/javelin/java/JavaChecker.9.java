package javelin.java;
import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;
import com.bea.compiler.IScope;
import com.bea.languages.java.ast.IBinaryExpression;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.INameExpression;
import com.bea.languages.java.ast.ITernaryExpression;
import java.util.Collections;

import javelin.CPL;
import javelin.java.ast.NameNode;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

public class JavaChecker
{
  private boolean   _resolvingConstants = false;
  private JavaLocator        _locator;
  private CPL                _cpl;
  private JavaScope       _scope;
  
  /**
   * Check a binary operator, returning the type of the binary expression as well as
   * possibly reporting errors for the operands.
   */
  private IClass checkBinaryOperator(int op, IClass op0Type, IClass op1Type, IConstant const1, IBinaryExpression node)
  {
    // A missing operand type is treated as ERROR, and isError then suppresses operand diagnostics
    // so one earlier failure does not cascade into more reports.
    if (op0Type == null) op0Type = IClass.Types.ERROR;
    if (op1Type == null) op1Type = IClass.Types.ERROR;
    final boolean isError = op0Type == IClass.Types.ERROR || op1Type == IClass.Types.ERROR;
    final IClass STRING = resolveSuperTypes(_scope.resolveType(NameNode.STRING, getStaticness(), 128));
    switch (op)
    {
    case 0:
        final ConversionUtils.ConversionResult result = ConversionUtils.isAssignmentConvertible(op1Type, op0Type, const1, _cpl);
        if (result == ConversionUtils.ConversionResult.NO)
          _locator.addDiagnostic(node, "java.types.inconvertible", op0Type.getDisplayName(), op1Type.getDisplayName());
        else if (result == ConversionUtils.ConversionResult.UNCHECKED)
          _locator.addDiagnostic(node, "java.warn.unchecked-conversion", Diagnostic.Severity.WARNING);
        // The result is the captured type of the left operand, whatever the conversion outcome, so
        // the caller still gets a usable type after a reported error.
        return (IClass) ConversionUtils.capture(op0Type);
        
    case 1:
      // A String left operand with any non-void right operand yields String without any numeric
      // check.
      if (op0Type.equals(STRING) && op1Type != IClass.Types.VOID)
        return STRING;
      else if (TypeUtils.isConvertibleToNumericType(op0Type) && TypeUtils.isConvertibleToNumericType(op1Type))
      {
        final IClass binaryResult = ConversionUtils.getBinaryExprResultType(op0Type, op1Type);
        // The promoted result must cast back to the left operand's type, and the expression keeps
        // the left operand's type rather than the promoted one.
        if (!ConversionUtils.isCastingConvertible(binaryResult, op0Type, _cpl).isOk())
          _locator.addDiagnostic(node, "java.types.inconvertible", binaryResult.getDisplayName(), op0Type.getDisplayName());
      }
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return op0Type;
    
    case 2:
    case 3:
    case 4:
    case 8:
      if (TypeUtils.isConvertibleToNumericType(op0Type) && TypeUtils.isConvertibleToNumericType(op1Type))
      {
        final IClass binaryResult = ConversionUtils.getBinaryExprResultType(op0Type, op1Type);
        if (!ConversionUtils.isCastingConvertible(binaryResult, op0Type, _cpl).isOk())
          _locator.addDiagnostic(node, "java.types.inconvertible", binaryResult.getDisplayName(), op0Type.getDisplayName());
      }
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return op0Type;
    
    case 5:
    case 6:
    case 7:
      if (TypeUtils.isBooleanType(op0Type) && TypeUtils.isBooleanType(op1Type))
        return op0Type;
      else if (TypeUtils.isConvertibleToIntegralType(op0Type) && TypeUtils.isConvertibleToIntegralType(op1Type))
      {
        final IClass binaryResult = ConversionUtils.getBinaryExprResultType(op0Type, op1Type);
        if (!ConversionUtils.isCastingConvertible(binaryResult, op0Type, _cpl).isOk())
          _locator.addDiagnostic(node, "java.types.inconvertible", binaryResult.getDisplayName(), op0Type.getDisplayName());
      }
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return op0Type;
        
    case 9:
    case 10:
    case 11:
      if (TypeUtils.isConvertibleToIntegralType(op0Type) && TypeUtils.isConvertibleToIntegralType(op1Type))
      {
        // Only the left operand is promoted here; the right operand's type does not affect the
        // result.
        final IClass binaryResult = ConversionUtils.getUnaryExprResultType(op0Type);
        if (!ConversionUtils.isCastingConvertible(binaryResult, op0Type, _cpl).isOk())
          _locator.addDiagnostic(node, "java.types.inconvertible", binaryResult.getDisplayName(), op0Type.getDisplayName());
      }
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return op0Type;
    
    case 12:
    case 13:
      if (TypeUtils.isBooleanType(op0Type) && TypeUtils.isBooleanType(op1Type))
        return IClass.Types.BOOLEAN;
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      // BOOLEAN is returned even on failure so an enclosing expression does not report a second
      // error.
      return IClass.Types.BOOLEAN;
    
    case 14:
    case 15:
    case 16:
      if (TypeUtils.isConvertibleToIntegralType(op0Type) && TypeUtils.isConvertibleToIntegralType(op1Type))
        return ConversionUtils.getBinaryExprResultType(op0Type, op1Type);
      else if (TypeUtils.isBooleanType(op0Type) && TypeUtils.isBooleanType(op1Type))
        return IClass.Types.BOOLEAN;
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      // Unlike the boolean-result cases, a failure here yields ERROR.
      return IClass.Types.ERROR;
    
    case 19:
    case 20:
    case 21:
    case 22:
      if (TypeUtils.isConvertibleToNumericType(op0Type) && TypeUtils.isConvertibleToNumericType(op1Type))
        return IClass.Types.BOOLEAN;
      else
        if (!isError)
          _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return IClass.Types.BOOLEAN;
    
    case 17:
    case 18:
      // Mixing a primitive numeric type with a boxed one is accepted in either order.
      if (TypeUtils.isNumericType(op0Type) && TypeUtils.isConvertibleToNumericType(op1Type) ||
        TypeUtils.isNumericType(op1Type) && TypeUtils.isConvertibleToNumericType(op0Type))
        return IClass.Types.BOOLEAN;
      else if (op0Type == IClass.Types.BOOLEAN && TypeUtils.isBooleanType(op1Type) ||
               op1Type == IClass.Types.BOOLEAN && TypeUtils.isBooleanType(op0Type))
        return IClass.Types.BOOLEAN;
      else if (op0Type.isPrimitive() || op1Type.isPrimitive())
      {
        if (!isError)
          _locator.addDiagnostic(node, "java.operator.binary.bad-equality", op0Type.getDisplayName(), op1Type.getDisplayName());
        return IClass.Types.BOOLEAN;
      }
      else 
      {
        // Both are reference types
        op0Type = resolveToPhase(op0Type, 5);
        op1Type = resolveToPhase(op1Type, 5);
        if (!ConversionUtils.isCastingConvertible(op1Type, op0Type, _cpl).isOk() && !isError)
          _locator.addDiagnostic(node, "java.operator.binary.bad-equality", op0Type.getDisplayName(), op1Type.getDisplayName());
        return IClass.Types.BOOLEAN;
      }
    
    case 23:
    case 24:
    case 25:
      if (TypeUtils.isConvertibleToIntegralType(op0Type) && TypeUtils.isConvertibleToIntegralType(op1Type))
        return ConversionUtils.getUnaryExprResultType(op0Type);
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return IClass.Types.ERROR;
    
    case 26:
      if (op0Type.equals(STRING) && op1Type != IClass.Types.VOID)
        return STRING;
      else if (op1Type.equals(STRING) && op0Type != IClass.Types.VOID)
        return STRING;
      else if (TypeUtils.isConvertibleToNumericType(op0Type) && TypeUtils.isConvertibleToNumericType(op1Type))
        return ConversionUtils.getBinaryExprResultType(op0Type, op1Type);
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return IClass.Types.ERROR;
    
    case 27:
    case 28:
    case 29:
    case 30:
      if (TypeUtils.isConvertibleToNumericType(op0Type) && TypeUtils.isConvertibleToNumericType(op1Type))
        return ConversionUtils.getBinaryExprResultType(op0Type, op1Type);
      else if (!isError)
        _locator.addDiagnostic(node, "java.operator.binary.not-convertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      return IClass.Types.ERROR;
    
    case 38:
      if (!isError)
      {
        // Non-reference operands are reported on the whole node; the reifiability and castability
        // errors are reported on the type operand.
        if (op0Type.isPrimitive() || op1Type.isPrimitive())
          _locator.addDiagnostic(node, "java.instanceof.not-reference");
        else 
          if (!TypeUtils.isReifiable(op1Type))
            _locator.addDiagnostic(node.getSecond(), "java.type.not-reifiable");
          else if (!ConversionUtils.isCastingConvertible(op0Type, op1Type, _cpl).isOk())
            _locator.addDiagnostic(node.getSecond(), "java.types.inconvertible", op0Type.getDisplayName(), op1Type.getDisplayName());
      }
      return IClass.Types.BOOLEAN;
      
    default:
      // With assertions disabled, an unknown operator falls through to ERROR.
      assert false : "bad operator: " + op;
    }
    return IClass.Types.ERROR;
  }

  private void checkLeftHandSide(IExpression lhs)
  {
    final ITypeInfo lhsType = (ITypeInfo) _locator.getDeclaredEntity(lhs);
    
    // No diagnostic is issued for an already erroneous target; only the node types listed below
    // are accepted as assignable.
    if (lhsType != IClass.Types.ERROR && lhs != null)
    {
      switch (lhs.getNodeType())
      {
      case 49:
      case 51:
      case 58:
        break;
          
      default:
        _locator.addDiagnostic(lhs, "java.operator.increment.not-variable");
      }  
    }
  }
  
  private void checkTernaryExpression(ITernaryExpression expr, StatementInfo si)
  {
    checkExpression(expr.getFirst(), si);
    final IClass operand0Type = getType(expr.getFirst());
    
    // When the condition tracked no separate true/false states, both branches start from the plain
    // definite-assignment state.
    StatementInfo.DefAssign da0True = si.getDaTrue();
    if (da0True == null)
      da0True = si.getDefiniteAssignment();
    StatementInfo.DefAssign da0False = si.getDaFalse();
    if (da0False == null)
      da0False = si.getDefiniteAssignment();
    
    // Each branch gets its own copy so the second operand cannot change the state the third
    // operand starts from.
    si.setDefiniteAssignment(da0True.copy());
    
    checkExpression(expr.getSecond(), si);
    final IClass operand1Type = getType(expr.getSecond());
    final IConstant val1 = _locator.getConstant(expr.getSecond());
    
    // The second operand's states are saved before the third is checked, because that check
    // overwrites them in si.
    StatementInfo.DefAssign da1 = si.getDefiniteAssignment();
    StatementInfo.DefAssign da1False = si.getDaFalse();
    StatementInfo.DefAssign da1True = si.getDaTrue();
    
    si.setDefiniteAssignment(da0False.copy());
    
    checkExpression(expr.getThird(), si);
    final IClass operand2Type = getType(expr.getThird());
    final IConstant val2 = _locator.getConstant(expr.getThird());
    
    final IClass type = checkTernaryOperator(operand0Type, operand1Type, operand2Type, val1, val2, expr);
    _locator.setDeclaredEntity(expr, type);
    // The declared type must be set first, because the constant value is derived from the node.
    final IConstant constVal = ConstantUtils.getConstantValue(expr, _locator);
    _locator.markAsConstant(expr, constVal);
    
    setDavAfterTernaryExpression(expr, si, da1, da1True, da1False);
  }
  
  private void checkVariablesInTernaryExpression(ITernaryExpression expr, StatementInfo si)
  {
    checkVariablesInExpression(expr.getFirst(), si);
    StatementInfo.DefAssign da0True, da0False;
    da0True = si.getDaTrue();
    da0False = si.getDaFalse();
    si.setDefiniteAssignment(da0True);
    checkVariablesInExpression(expr.getSecond(), si);
    StatementInfo.DefAssign da1 = si.getDefiniteAssignment().copy();
    StatementInfo.DefAssign da1False = si.getDaFalse();
    StatementInfo.DefAssign da1True = si.getDaTrue();
    si.setDefiniteAssignment(da0False);
    checkVariablesInExpression(expr.getThird(), si);
    setDavAfterTernaryExpression(expr, si, da1, da1True, da1False);
  }
  
  /**
   * Merges the branch results. A boolean conditional keeps separate when-true and when-false sets,
   * each intersected with the second operand's, and the overall set is their intersection. Any
   * other type only intersects the overall set and clears the true/false sets.
   */
  private void setDavAfterTernaryExpression(ITernaryExpression expr, StatementInfo si, StatementInfo.DefAssign defAssign1, StatementInfo.DefAssign defAssign1True, StatementInfo.DefAssign defAssign1False)
  {
    final ITypeInfo type = (ITypeInfo) _locator.getDeclaredEntity(expr);
    if (type == IClass.Types.BOOLEAN)
    {
      si.getDaTrue().and(defAssign1True);
      si.getDaFalse().and(defAssign1False);
      si.setDefiniteAssignment(si.getDaTrue().copy().and(si.getDaFalse()));
    }
    else
    {
      si.getDefiniteAssignment().and(defAssign1);
      si.setDaFalse(null);
      si.setDaTrue(null);
    }
  }
  
  
  /**
   * Check a ternary operator, returning the IClass of the ternary expression as well as
   * possibly reporting errors for the operands.
   */
  private IClass checkTernaryOperator(IClass operand0, IClass operand1, IClass operand2, IConstant op1Val, IConstant op2Val, IAstNode node)
  {
    // A missing operand type yields ERROR without any diagnostic.
    if (operand0 == null || operand1 == null || operand2 == null) return IClass.Types.ERROR;
    
    if (!TypeUtils.isBooleanType(operand0) && operand0 != IClass.Types.ERROR)
      _locator.addDiagnostic(node, "java.conditional.first-not-boolean");
    
    if (!operand1.isVoidType() && !operand2.isVoidType())
    {
      if (operand1.equals(operand2)) return operand2;
      
      // A primitive boolean and a Boolean give primitive boolean.
      if ((operand1 == IClass.Types.BOOLEAN) && operand2.getName().equals(Name.BOOLEAN) || 
          (operand2 == IClass.Types.BOOLEAN) && operand1.getName().equals(Name.BOOLEAN))
        return IClass.Types.BOOLEAN;
      
      if (TypeUtils.isConvertibleToNumericType(operand1) && TypeUtils.isConvertibleToNumericType(operand2))
      {
        final IClass ub1 = ConversionUtils.getUnboxedType(operand1);
        final IClass ub2 = ConversionUtils.getUnboxedType(operand2);
        // Byte and short mixed give short. An int constant that fits the other operand's narrow
        // type takes that type: a constant 100 against byte gives byte, but 200 falls outside
        // byte's -128..127 and gets the ordinary binary promotion.
        if ((ub1 == IClass.Types.BYTE && ub2 == IClass.Types.SHORT) || (ub1 == IClass.Types.SHORT && ub2 == IClass.Types.BYTE))
          return IClass.Types.SHORT;
        else if (ub1 == IClass.Types.INT && (ub2 == IClass.Types.BYTE || ub2 == IClass.Types.SHORT || ub2 == IClass.Types.CHAR) && (op1Val != null && op1Val.fits(ub2.getTypeCode())))
          return ub2;
        else if (ub2 == IClass.Types.INT && (ub1 == IClass.Types.BYTE || ub1 == IClass.Types.SHORT || ub1 == IClass.Types.CHAR) && (op2Val != null && op2Val.fits(ub1.getTypeCode())))
          return ub1;
        else 
          return  ConversionUtils.getBinaryExprResultType(operand1, operand2);
      }
      
      // A null operand takes the other operand's reference type.
      if (operand1.isNullType() && operand2.isReferenceType())
        return operand2;
      else if (operand2.isNullType() && operand1.isReferenceType())
        return operand1;
      
      final IClass box1 = ConversionUtils.getBoxedType(operand1, _cpl);
      final IClass box2 = ConversionUtils.getBoxedType(operand2, _cpl);
      
      // Anything else is boxed and joined by lub; a failed lub gives ERROR.
      final IClass ret = lub(box1, box2, Collections.emptyList());
      return ret == null ? IClass.Types.ERROR : (IClass) ConversionUtils.capture(ret);
      
    }
    else
    {
      _locator.addDiagnostic(node, "java.conditional.void-type");
      return IClass.Types.ERROR;
    }
  }
  
  private void checkNameExpression(INameExpression expr, int ref, StatementInfo si)
  {
    final NameNode name = (NameNode) expr.getName();
    final int staticness = getStaticness();
    JavaScope.Variable var = _scope.resolveExpression(name, staticness, true);
    checkExternalUse(expr.getName().getNext());
    
    if (var != null && var.isField())
    {
      IField field = var.getField();
      
      boolean allowProtected = true;
      IClass outer = null;
      // The qualifier, if any, decides protected access and type deprecation.
      final ILocator.INameInfo qNameInfo = name.getNext() == null ? null : _locator.getNameInfo(name.getNext());
      if (qNameInfo != null)
      {
        if (qNameInfo.getType() == 3)
        {
          final IScope.IVariable qVar = (IScope.IVariable)qNameInfo.get();
          outer = resolveSuperTypes(qVar.getType());
          // Access to a protected instance field depends on the qualifier variable's type.
          if (field.isProtected() && !field.isStatic()) allowProtected = isProtectedAccessible(outer);
        }
        else if (qNameInfo.getType() == 2)
        {
          outer = resolveSuperTypes((ITypeInfo)qNameInfo.get());
          checkTypeRefDeprecation(outer, name.getNext().getLastToken());
        }
      }
      
      // A qualified name is checked with a fixed staticness
      final int fieldStaticness = name.getNext() == null ? staticness : 3;
      field = _scope.checkField(field, false, true, allowProtected, fieldStaticness, true, expr);
      if (field != null)
      {
        checkExternalUse(field);
        final IName nameNode = expr.getName();
        checkFieldAccessDeprecation(field, nameNode.getLastToken());
        var = new JavaScope.Variable(field);
      }
    }
    
    // The name info is recorded even when nothing resolved, with a null variable and an ERROR
    // type.
    _locator.setNameInfo(name, JavaScope.toNameInfo(3, var));
    ITypeInfo type = var == null ? IClass.Types.ERROR : var.getType();
    
    if (var != null)
    {
      // A ref of 1 counts as a read; any nonzero ref also captures the type.
      checkVariableReadReferencesInName(name, ref == 1, si);
      
      if (ref != 0)
      {
        type = ConversionUtils.capture(type);
      }
    }
    
    _locator.setDeclaredEntity(expr, type);
    final IConstant constVal = ConstantUtils.getConstantValue(expr, _locator);
    _locator.markAsConstant(expr, constVal);
  }

  private void checkVariablesInNameExpression(INameExpression expr, int ref, StatementInfo si)
  {
    final ILocator.INameInfo nameInfo = _locator.getNameInfo(expr.getName());
    if (nameInfo != null && nameInfo.getType() == 3)
      checkVariableReadReferencesInName(expr.getName(), ref == 1, si);
  }
  
  private int getReadType(int op)
  {
    switch (op)
    {
    // This returns 1 for every operator except 0, and 1 is the value checkNameExpression treats as
    // a read.
    case 0: return 0;
    default:
      return 1;
    }
  }
  
  private int getWriteType(int op)
  {
    switch (op)
    {
    case 0:
    case 1:
    case 2: 
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 31:
    case 32:
    case 33:
    case 34:
      return 2;
    default:
      return 0;
    }
  }
  
  private void checkVariableReadReferencesInName(IName name, boolean isRead, StatementInfo si)
  {
    // No reference tracking is done while constants are being resolved.
    if (_resolvingConstants)
      return;
    
    final IName varName = findVariableReference(name);
    if (varName != null)
    {
      final ILocator.INameInfo nameInfo = _locator.getNameInfo(varName);
      final IScope.IVariable var = (IScope.IVariable)nameInfo.get();
      checkLocalVariableReference(var, name);
      
      // A qualified name reads its qualifying variable even when the name itself is only written.
      if (isRead || name != varName)
      {
        checkVariableReadReference(var, varName, si);
      }
    }
  }

  private void checkVariableWriteReferencesInName(IName name, StatementInfo si)
  {
    if (_resolvingConstants)
      return;
    
    final IName varName = findVariableReference(name);
    if (varName != null)
    {
      final ILocator.INameInfo varNameInfo = _locator.getNameInfo(varName);
      if (varNameInfo != null)
      {
        IScope.IVariable var = (IScope.IVariable)varNameInfo.get();
        // Only a write to the variable itself counts as a variable write; writing through it is
        // handled below as a field write.
        if (name == varName)
          checkVariableWriteReference(var, si, varName);
      }
    }
    
    ILocator.INameInfo nameInfo = _locator.getNameInfo(name);
    if (name != varName && nameInfo != null && nameInfo.getType() == 3)
    {
      IScope.IVariable var = (IScope.IVariable) nameInfo.get();
      if (!var.isField())
        return;
      // This is a field write
      checkFieldWriteReference(var.getField(), name);
    }
  }
  
  /**
   * Walks from the name along its qualifiers. It returns the last variable seen in that walk, or
   * null if any link has no name info or is a kind 1 or 2 name, even if a variable was found
   * before it.
   */
  private IName findVariableReference(IName name)
  {
    IName var = null;
    while (name != null)
    {
      final ILocator.INameInfo nameInfo = _locator.getNameInfo(name);
      if (nameInfo == null) {
        return null;
      }
        
      switch (nameInfo.getType())
      {
      case 1:
      case 2:
        return null; 
      case 3:
        var = name;
        break;
      case 4:
      case 5:
        break;
      default:
        assert false : "unknown name info type: " + nameInfo.getType();
        return null;
      }
      
      name = name.getNext();
    }
    
    return var;
  }
  
  private void checkFieldWriteReference(IField field, IName name)
  {
    if (field.isFinal())
    {
      finalAssignment(name, true);
    }
  }
  
  /**
   * A local variable used from inside a class other than the one whose block declares it must be
   * final.
   */
  private void checkLocalVariableReference(IScope.IVariable var, IAstNode node)
  {
    if (var.isField())
      return;
    
    // Local variable reference
    JavaScope.BlockScope block = (JavaScope.BlockScope) _scope.getScopeOfVariable(var.getName());
    if (block.getUserType().equals(getEnclosingClass()))
      return;
    
    if (!ConstantUtils.isFinal(var))
      _locator.addDiagnostic(node, "java.variable-reference.non-local.not-final");
  }
}
