package javelin.java;
import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IArrayInitializer;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.IVariableInitializer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javelin.CPL;
import javelin.java.ast.ArrayType;
import javelin.java.ast.AssertStatement;
import javelin.java.ast.Block;
import javelin.java.ast.BreakStatement;
import javelin.java.ast.ClassDeclaration;
import javelin.java.ast.ClassDeclarationStatement;
import javelin.java.ast.ClassOrInterfaceType;
import javelin.java.ast.ContinueStatement;
import javelin.java.ast.DoStatement;
import javelin.java.ast.EnhancedForStatement;
import javelin.java.ast.Expression;
import javelin.java.ast.ForStatement;
import javelin.java.ast.IfThenElseStatement;
import javelin.java.ast.LabeledStatement;
import javelin.java.ast.Literal;
import javelin.java.ast.LocalVariableDeclaration;
import javelin.java.ast.LocalVariableDeclarationStatement;
import javelin.java.ast.NameExpression;
import javelin.java.ast.NameNode;
import javelin.java.ast.ReturnStatement;
import javelin.java.ast.Statement;
import javelin.java.ast.StatementExpression;
import javelin.java.ast.SwitchBlockStatementGroup;
import javelin.java.ast.SwitchLabel;
import javelin.java.ast.SwitchStatement;
import javelin.java.ast.SynchronizedStatement;
import javelin.java.ast.ThrowStatement;
import javelin.java.ast.TryStatement;
import javelin.java.ast.Type;
import javelin.java.ast.VariableInitializer;
import javelin.java.ast.WhileStatement;
import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

/**
 * Checks statements for reachability and definite assignment (DA), carried in a StatementInfo, and
 * keeps a stack of scopes in _scope. Each method that pushes a scope pops it back to _outer before
 * returning.
 */
public class JavaChecker {

  private JavaLocator _locator;
  private CPL _cpl;

  private JavaSourceFile _file;

  private JavaScope _scope;

  /**
   * Statements in this set have their scope reported to the locator with setScope when that scope
   * is entered.
   */
  private final Set _markers;

  // ===============================================
  // BASIC STATEMENTS
  // ===============================================

  private StatementInfo checkStatement(Statement statement, StatementInfo si,
      boolean createdScope) {

    if (statement == null) {
      // nothing to check
      return si;
    }

    // Only the first unreachable statement gets the diagnostic. The flag is cleared, so the
    // statements after it are not reported again.
    if (si.needsUnreachableDiagnostic()) {
      _locator.addDiagnostic(statement, "java.statement.unreachable");
      si.setUnreachableDiagnosticNeeded(false);
    }

    // Any node type not listed here throws IllegalStateException. Loops and switches pass a null
    // label here; labeled ones arrive through checkLabeledStatement instead.
    switch (statement.getNodeType()) {
      case 18:
        checkBlock((Block) statement, si, createdScope);
        break;

      case 19:
        checkClassDeclarationStatement(
                (ClassDeclarationStatement) statement, si);
        break;

      case 20:
        checkLocalVariableDeclarationStatement(
            (LocalVariableDeclarationStatement) statement, si);
        break;

      case 23:
        break;

      case 24:
        checkLabeledStatement((LabeledStatement) statement, si);
        break;

      case 25:
        checkStatementExpression((StatementExpression) statement, si);
        break;

      case 26:
        checkIfThenElseStatement((IfThenElseStatement) statement, si);
        break;

      case 27:
        checkSwitchStatement((SwitchStatement) statement, null, si);
        break;

      case 30:
        checkWhileStatement((WhileStatement) statement, null, si);
        break;

      case 31:
        checkDoStatement((DoStatement) statement, null, si);
        break;

      case 32:
        checkForStatement((ForStatement) statement, null, si);
        break;

      case 108:
        checkEnhancedForStatement((EnhancedForStatement) statement, null, si);
        break;

      case 34:
        checkBreakStatement((BreakStatement) statement, si);
        break;

      case 35:
        checkContinueStatement((ContinueStatement) statement, si);
        break;

      case 36:
        checkReturnStatement((ReturnStatement) statement, si);
        break;

      case 37:
        checkThrowStatement((ThrowStatement) statement, si);
        break;

      case 38:
        checkSynchronizedStatement((SynchronizedStatement) statement, si, createdScope);
        break;

      case 39:
        checkTryStatement((TryStatement) statement, si);
        break;

      case 42:
        checkAssertStatement((AssertStatement) statement, si);
        break;

      default:
        throw new IllegalStateException("unknown AST node type: " + statement.getNodeType());
    }

    return si;
  }

  // ==========================================
  // CLASS AS STATEMENT IN A BLOCK
  // ==========================================

  private void checkClassDeclarationStatement(
          ClassDeclarationStatement stmt,
          StatementInfo si) {

    // first, try to create a new local type
    Clazz topType = (Clazz) getEnclosingClass().getTopType();

    Clazz enclosing = getEnclosingClass();
    ClassDeclaration cd = (ClassDeclaration) stmt.getClassDeclaration();
    // A declaration without a name returns before a type is created, so its body is never checked.
    if (cd.getNameNode() == null) {
      // unnamed declaration, nothing more to check
      return;
    }

    // Local class names come from the top-level type's name generator and are built under the
    // top-level type's name.
    String localname = _locator.getNameGenerator(topType).getLocalName(cd.getName());
    Name name = _cpl.getApplication().toName(localname, topType.getName());
    Clazz type = _file.createClazz(cd, name, _locator, false);

    // The local class is static unless getStaticness() returns 3.
    type.setStatic(getStaticness() != 3);
    type.setOuterType(enclosing);
    type.setLocal(true);

    // The type is declared before it is resolved, so during resolution the block scope holds the
    // unresolved type. updateType below swaps in the resolved one. The cast assumes the current
    // scope is a BlockScope.
    declareType(type, cd.getNameNode());

    // resolve the local class
    JavaSourceResolver sourceResolver = new JavaSourceResolver(
            type, _locator, cd, _scope, si);
    type = (Clazz) JavaResolver.resolve(sourceResolver,
            8, type, null);

    // replace the type in the block scope with the resolved one
    ((JavaScope.BlockScope) _scope).updateType(cd.getName(), type);

    // enter the body of this class
    checkClassDeclaration(cd, si);
  }

  // ==========================================
  // VARIABLES
  // ==========================================

  private void checkLocalVariableDeclarationStatement(
      LocalVariableDeclarationStatement stmt, StatementInfo si) {

    List decls = stmt.getDeclarations();
    for (int i = 0; i < decls.size(); i++) {
      LocalVariableDeclaration d =
          (LocalVariableDeclaration) decls.get(i);
      checkLocalVariableDeclaration(d, si);
    }
  }

  private void checkLocalVariableDeclaration(
      LocalVariableDeclaration decl, StatementInfo si) {

    // The resolved type is cached on the type node, so it is resolved at most once.
    ITypeInfo type = (ITypeInfo) _locator.getDeclaredEntity(decl.getVarType());
    if (type == null) {
      type = _scope.resolveType(decl.getVarType(), getStaticness());
      _locator.setDeclaredEntity(decl.getVarType(), type);
    }

    checkTypeRefDeprecation(type, decl.getVarType());

    // The variable is declared before its initializer is checked, so a name in its own initializer
    // resolves to it.
    declareVariable(decl, true, decl.getNameNode(), si, type);

    checkAnnotations(decl.getAnnotations(), decl, null, true);

    VariableInitializer init = decl.getInitializer();
    if (init != null) {
      IConstant constValue = checkVariableInitializer(init, type, si);

      // record assignment as constant
      _locator.markAsConstant(decl, constValue);

      // mark assignment in DA
      if (decl.getName() != null) // for errors
        si.assign(decl);
    }
  }

  /**
   * Strips array dimensions down to the element type. A two-dimensional array of a class type
   * loops twice and returns that class type. Any type code other than 9 or 10 gives null.
   */
  private ClassOrInterfaceType getUserType(Type type) {
    while (true) {
      switch (type.typeCode) {
        case 9:
          return (ClassOrInterfaceType) type;

        case 10:
          type = ((ArrayType) type).getElementType();
          break;

        default:
          return null;
      }
    }
  }

  private IConstant checkVariableInitializer(
      IVariableInitializer init, ITypeInfo expType,
      StatementInfo si) {

    // Array initializers never produce a constant. The initializer node takes the type recorded
    // for the array initializer.
    if (init.isArray()) {
      IArrayInitializer arrayInitializer = init.getArrayInitializer();
      if (arrayInitializer == null) {
        return null;
      }

      checkArrayInitializer(arrayInitializer, expType, si);

      _locator.setDeclaredEntity(init, _locator.getDeclaredEntity(arrayInitializer));
      return null;
    }

    IExpression initExpr = init.getInitializerExpression();
    if (initExpr == null) {
      return null;
    }

    expType = resolveSuperTypes(expType);

    checkExpression(initExpr,
        1,
        si, (IClass) expType);

    ITypeInfo initExprType = (ITypeInfo) _locator.getDeclaredEntity(initExpr);
    initExprType = resolveSuperTypes(initExprType);

    _locator.setDeclaredEntity(init, initExprType);

    IConstant constValue = _locator.getConstant(initExpr);
    // The constant value is passed in so that constant narrowing can be accepted. For example, an
    // int constant of 10 can be assigned to a byte.
    ConversionUtils.ConversionResult result = ConversionUtils.isAssignmentConvertible((IClass) initExprType, (IClass) expType, constValue, _cpl);

    // NO reports an error and UNCHECKED reports a warning. In both cases the constant is still
    // returned below.
    if (result == ConversionUtils.ConversionResult.NO) {
      _locator.addDiagnostic(init, "java.types.inconvertible",
          initExprType.getDisplayName(),
          expType.getDisplayName());
    } else if (result == ConversionUtils.ConversionResult.UNCHECKED) {
      _locator.addDiagnostic(init, "java.warn.unchecked-conversion", Diagnostic.Severity.WARNING, new Object[0]);
    }

    if (constValue == null)
      return null;

    // convert the constant to the primitive target type
    if (!expType.equals(initExprType) && expType.isPrimitive()) {
      constValue = constValue.cast(expType.getTypeCode());
    }

    return constValue;
  }

  private void checkVariablesInInitializer(
      VariableInitializer init,
      StatementInfo si) {

    if (init == null)
      return;

    if (init.isArray()) {
      checkVariablesInArrayInitializer(init.getArrayInitializer(), si);
    } else {
      checkVariablesInExpression(init.getInitializerExpression(), si);
    }
  }

  private void checkArrayInitializer(
      IArrayInitializer init, ITypeInfo expType, StatementInfo si) {

    ITypeInfo varType;

    IClass expClass = resolveSuperTypes(expType);

    // If the expected type is not an array, the error is reported and the elements are still
    // checked against expType itself.
    if (expClass.isArray()) {
      varType = resolveSuperTypes(expClass.getElementType());
    } else {
      _locator.addDiagnostic(init, "java.intializer.not-array");
      varType = expType;
    }

    List initList = init.getInitializerList();

    // For an empty initializer list this stays null, and null is recorded for the initializer.
    ITypeInfo arrayInitType = null;
    int size = initList.size();
    for (int i = 0; i < size; i++) {
      IVariableInitializer varInit =
          (IVariableInitializer) initList.get(i);

      checkVariableInitializer(varInit, varType, si);

      arrayInitType = (ITypeInfo) _locator.getDeclaredEntity(varInit);
    }

    // the type of the last element is recorded for the initializer
    _locator.setDeclaredEntity(init, arrayInitType);
  }

  private void checkVariablesInArrayInitializer(
      IArrayInitializer init,
      StatementInfo si) {

    List list = init.getInitializerList();
    for (int i = 0; i < list.size(); i++) {
      VariableInitializer vi = (VariableInitializer) list.get(i);
      checkVariablesInInitializer(vi, si);
    }
  }

  // ==========================================
  // LABELED STATEMENT
  // ==========================================

  private void checkLabeledStatement(LabeledStatement stmt,
      StatementInfo si) {

    // A label that is already in use is reported, but the statement is still checked.
    if (isLabelInUse(stmt.getLabel())) {
      _locator.addDiagnostic(stmt.getLabelNode(), "java.label.name-in-use");
    }

    Statement target = stmt.getStatement();
    if (target == null) {
      return;
    }

    // loops and switches take the label themselves; any other
    // statement gets its own break scope
    switch (target.getNodeType()) {
      case 27:
        checkSwitchStatement((SwitchStatement) target, stmt.getLabel(), si);
        break;

      case 30:
        checkWhileStatement((WhileStatement) target, stmt.getLabel(), si);
        break;

      case 31:
        checkDoStatement((DoStatement) target, stmt.getLabel(), si);
        break;

      case 32:
        checkForStatement((ForStatement) target, stmt.getLabel(), si);
        break;

      case 108:
        checkEnhancedForStatement((EnhancedForStatement) target, stmt.getLabel(), si);
        break;

      default:

        // if the statement is not a loop statement, it is only
        // useful for breaking
        StatementInfo.DefAssign davBreak = si.getDefiniteAssignment().copy();
        davBreak.fill(true);
        JavaScope.BlockScope scope = new JavaScope.BlockScope(_scope, stmt,
            stmt.getLabel(), davBreak, null);

        _scope = scope;
        if (_markers.contains(stmt)) {
          _locator.setScope(_scope);
        }

        checkStatement(target, si, true);

        // The scope is popped before the merge, so breakHit reflects only breaks targeting this
        // label.
        _scope = _scope._outer;

        // stuff that got broken out of this labeled statement
        si.getDefiniteAssignment().and(davBreak);
        // A break to this label makes the next statement reachable even when the inner statement
        // cannot complete normally.
        if (scope.breakHit()) {
          si.setReachable(true);
        }

        break;
    }
  }

  // ==========================================
  // STATEMENT EXPRESSION
  // ==========================================

  private void checkStatementExpression(
          StatementExpression stmt, StatementInfo si) {

    if (stmt.getExpression() != null)
      checkExpression(stmt.getExpression(), si);
  }

  // ==========================================
  // IF - THEN - ELSE
  // ==========================================

  private void checkIfThenElseStatement(IfThenElseStatement stmt,
      StatementInfo si) {

    Expression condition = stmt.getCondition();
    if (condition == null) {
      // A missing condition is replaced by a literal so that the analysis of both branches can
      // continue.
      condition = new Literal(8, "true");
      _locator.addDiagnostic(stmt.getFirstToken(), "java.statement.no-condition");
    }

    // reachability before either branch
    boolean isReachable = si.isReachable();

    checkExpression(condition, si);
    IClass type = (IClass) _locator.getDeclaredEntity(condition);
    if (type != null && !type.isErrorType()
            && !TypeUtils.isBooleanType(type)) {
      _locator.addDiagnostic(stmt.getCondition(), "java.if-else.condition-not-boolean");
    }

    // keep the DA state for the false branch and continue with
    // the DA state for the true branch
    StatementInfo.DefAssign afterEFalse = si.getDaFalse();
    si.setDefiniteAssignment(si.getDaTrue());

    Statement trueStatement = stmt.getTrueStatement();

    if (trueStatement != null) {
      checkStatement(trueStatement, si, false);
    }

    StatementInfo.DefAssign afterS = si.getDefiniteAssignment();
    boolean sisReachable = si.isReachable();

    Statement falseStatement = stmt.getFalseStatement();

    if (falseStatement != null) {
      si.setReachable(isReachable);
      si.setDefiniteAssignment(afterEFalse);
      checkStatement(falseStatement, si, false);
    }

    // merge the reachability and DA state of both branches
    if (falseStatement == null) {
      si.setReachable(isReachable);
      si.getDefiniteAssignment().and(afterEFalse);
    } else {
      si.setReachable(si.isReachable() || sisReachable);
      si.getDefiniteAssignment().and(afterS);
    }
  }

  private void checkSwitchStatement(SwitchStatement stmt,
      String label, StatementInfo si) {

    IClass exprType;

    Expression switchExpression = (Expression) stmt.getSwitchExpression();

    checkExpression(switchExpression, si);
    exprType = (IClass) _locator.getDeclaredEntity(switchExpression);
    // A missing type becomes ERROR, so no further type diagnostics are reported for it.
    if (exprType == null)
      exprType = IClass.Types.ERROR;

    if (exprType.isEnum()) {
      // The enum is resolved further before its constants are looked up with getField in
      // checkSwitchBlockLabels.
      exprType = resolveToPhase(exprType, 5);
      _locator.setDeclaredEntity((IAstNode) switchExpression, (ITypeInfo) exprType);
    }

    // unbox wrapper types
    exprType = ConversionUtils.getUnboxedType(exprType);
    // After unboxing, only byte, char, short, int and enum types are accepted. Error types are not
    // reported again.
    if (!exprType.equals(IClass.Types.BYTE) &&
            !exprType.equals(IClass.Types.CHAR) &&
            !exprType.equals(IClass.Types.SHORT) &&
            !exprType.equals(IClass.Types.INT) &&
            !exprType.isEnum() && !exprType.isErrorType()) {
      _locator.addDiagnostic(switchExpression, "java.switch.expr.bad-type");
    }

    // we need a after-expression copy of the DA; this is
    // used as the start of each group of case statements
    StatementInfo.DefAssign afterE = si.getDefiniteAssignment().copy();

    // Without a default, a value matching no case jumps past the switch with the after-expression
    // state. With a default, only breaks and falling out of the last group reach the end, so the
    // state starts as all true.
    StatementInfo.DefAssign davBreak = afterE.copy();
    if (hasDefault(stmt)) {
      davBreak.fill(true);
    }

    JavaScope.BlockScope scope = new JavaScope.BlockScope(_scope, stmt,
        label, davBreak, null);

    _scope = scope;
    if (_markers.contains(stmt)) {
      _locator.setScope(_scope);
    }

    boolean seenDefault = false;

    Set seen = new HashSet();

    // Each group can be entered by a case jump (afterE) or by falling through, so the two states
    // are and-ed. The DA vector is then padded back to the size reached by the previous group, so
    // slots for locals declared in earlier groups stay present.
    int size = afterE.getSize();
    List switchBlocks = stmt.getSwitchBlocks();
    for (int i = 0; i < switchBlocks.size(); i++) {
      SwitchBlockStatementGroup group =
          (SwitchBlockStatementGroup) switchBlocks.get(i);

      // start each case statement group with the after-expression DA info
      si.getDefiniteAssignment().and(afterE);
      while (si.getDefiniteAssignment().getSize() < size) {
        si.getDefiniteAssignment().add();
      }

      seenDefault = checkSwitchBlockLabels(group, exprType, seenDefault, seen, si);
      // Every group is reachable through its labels, whatever the previous group did.
      si.setReachable(true);
      checkSwitchBlockStatementGroup(group, si);
      size = si.getDefiniteAssignment().getSize();
    }

    // A last group that completes normally has already left the state reachable. Otherwise the end
    // is reachable only without a default or through a break.
    if (!seenDefault || scope.breakHit()) {
      si.setReachable(true);
    }

    // Falling out of the last group counts like a break. With no groups, davBreak is the untouched
    // after-expression copy.
    if (switchBlocks.size() != 0) {
      davBreak.and(si.getDefiniteAssignment());
    }

    _scope = _scope._outer;
    // Shrinking to the size before the switch drops the locals declared inside it.
    si.shrink(davBreak.getSize());
    si.setDefiniteAssignment(davBreak);
  }

  /**
   * A label with a null case expression is the default label.
   */
  private boolean hasDefault(SwitchStatement stmt) {
    List switchBlocks = stmt.getSwitchBlocks();
    for (int i = 0; i < switchBlocks.size(); i++) {
      SwitchBlockStatementGroup g =
              (SwitchBlockStatementGroup) switchBlocks.get(i);
      List labels = g.getLabels();
      for (int j = 0; j < labels.size(); j++) {
        SwitchLabel l = (SwitchLabel) labels.get(j);
        if (l.getCaseExpression() == null) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns the updated seenDefault flag. The seen set holds enum fields for enum switches and
   * constant values otherwise. Only the second and later duplicates are reported.
   */
  private boolean checkSwitchBlockLabels(SwitchBlockStatementGroup group, IClass switchType, boolean seenDefault, Set seen, StatementInfo si) {
    List switchLabels = group.getLabels();
    for (int i = 0; i < switchLabels.size(); i++) {

      SwitchLabel l = (SwitchLabel) switchLabels.get(i);
      Expression expr = l.getCaseExpression();
      if (expr == null) {
        // default case
        if (seenDefault) {
          _locator.addDiagnostic(l, "java.switch.multiple-default");
        }
        seenDefault = true;
      } else {
        if (switchType.isEnum()) {

          // Only a NameExpression is accepted as an enum case label.
          if (expr.getNodeType() != 58) {
            // an enum case label must be a plain name
            _locator.addDiagnostic(expr, "java.switch.case.not-enum-constant");
            continue;
          }

          // resolve the enum constant against the switch type; the name
          // may only have one part
          NameExpression ne = (NameExpression) expr;
          IName name = ne.getName();

          IField f = switchType.getField(name.getID());
          // A qualified name such as A.B, a name not found, or a field that is not an enum
          // constant is rejected.
          if (name.getNext() != null || f == null || !f.isEnumConstant()) {
            _locator.addDiagnostic(expr, "java.switch.case.not-enum-constant");
            continue;
          }

          // record the resolved constant
          _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) switchType);
          _locator.setNameInfo((NameNode) name, JavaScope.toNameInfo(3,
              new JavaScope.Variable(f)));

          if (!seen.contains(f)) {
            seen.add(f);
          } else {
            _locator.addDiagnostic(expr, "java.switch.case.value-repeated", f.getID());
          }

          continue;
        }

        checkExpression(expr, si);
        IClass exprType = (IClass) _locator.getDeclaredEntity(expr);
        IConstant exprConstValue = _locator.getConstant(expr);

        switchType = resolveToPhase(switchType, 2);

        ConversionUtils.ConversionResult result = ConversionUtils.isAssignmentConvertible(exprType,
            switchType,
            exprConstValue, _cpl);
        // Checked in this order: convertibility first, then constantness, so that only constant
        // values reach the duplicate check.
        if (result == ConversionUtils.ConversionResult.NO) {
          _locator.addDiagnostic(expr,
              "java.switch.case.not-convertable");
        } else if (exprConstValue == null) {
          _locator.addDiagnostic(expr,
              "java.switch.case.not-constant");
        } else {
          // Duplicates are detected by equals on the constant's value object.
          Object value = exprConstValue.getValue();
          if (!seen.contains(value)) {
            seen.add(value);
          } else {
            _locator.addDiagnostic(expr,
                "java.switch.case.value-repeated",
                value.toString());
          }
        }
      }
    }

    return seenDefault;
  }

  private void checkSwitchBlockStatementGroup(SwitchBlockStatementGroup group, StatementInfo si) {
    List statements = group.getStatements();
    for (int i = 0; i < statements.size(); i++) {
      Statement s = (Statement) statements.get(i);
      checkStatement(s, si, false);
    }
  }

  // =============================================
  // WHILE LOOP
  // =============================================

  private void checkWhileStatement(WhileStatement stmt,
      String label, StatementInfo si) {

    // keep a copy of the DA state at the beginning of the while statement
    StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();

    // the condition is always evaluated when entering
    // the while statement
    Expression condition = stmt.getCondition();
    checkExpression(condition, si);

    IClass conditionType = (IClass) _locator.getDeclaredEntity(condition);
    if (conditionType == null)
      conditionType = IClass.Types.ERROR;

    if (!TypeUtils.isBooleanType(conditionType) && !conditionType.isErrorType()) {
      _locator.addDiagnostic(condition, "java.while.condition-not-boolean");
    }

    // the state after the loop starts from the state when the
    // condition is false; breaks are merged into it
    StatementInfo.DefAssign davBreak = si.getDaFalse();

    StatementInfo.DefAssign davContinue = davBefore.copy();
    JavaScope.BlockScope scope = new JavaScope.BlockScope(_scope, stmt,
        label, davBreak, davContinue);

    _scope = scope;
    if (_markers.contains(stmt)) {
      _locator.setScope(_scope);
    }

    // only if the condition is true do we enter the loop body
    si.setDefiniteAssignment(si.getDaTrue());

    // Captured before the body runs, because the body changes reachability.
    boolean whileIsReachable = si.isReachable();

    // the body is unreachable if the condition is constant false
    si.setReachable(!isFalse(condition));
    checkStatement(stmt.getStatement(), si, true);

    // the statement after the loop is reachable if the loop is
    // reachable and either the condition is not constant true
    // or a break leaves the loop
    if (whileIsReachable && (!isTrue(condition) || scope.breakHit())) {
      si.setReachable(true);
    } else {
      si.setReachable(false);
    }

    _scope = _scope._outer;

    davContinue.andun(si.getDefiniteAssignment());
    checkLoopAssumption(stmt, davBefore, davContinue, si);

    // the state after the while loop is the state when the condition
    // is false combined with the break branches
    si.setDefiniteAssignment(davBreak);
  }

  private void checkDoStatement(DoStatement stmt,
      String label, StatementInfo si) {

    // keep a copy of the DA state at the beginning of the do statement
    StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();

    // as with while loops, we need to set up a code block scope
    // for analyzing the body of the loop
    StatementInfo.DefAssign davBreak = si.getDefiniteAssignment().copy();
    // Filled with true because the loop can be left only through the condition or a break.
    // Continues are and-ed into davContinue, which starts the same way.
    davBreak.fill(true);
    StatementInfo.DefAssign davContinue = davBreak.copy();
    JavaScope.BlockScope scope = new JavaScope.BlockScope(_scope, stmt,
        label, davBreak, davContinue);

    _scope = scope;
    if (_markers.contains(stmt)) {
      _locator.setScope(_scope);
    }

    checkStatement(stmt.getStatement(), si, true);

    _scope = _scope._outer;

    // continues lead to the condition
    si.getDefiniteAssignment().and(davContinue);

    Expression cond = stmt.getCondition();

    // check condition
    checkExpression(cond, si);
    ITypeInfo type = (ITypeInfo) _locator.getDeclaredEntity(cond);
    if (type == null)
      type = IClass.Types.ERROR;

    if (!TypeUtils.isBooleanType(type) && !type.isErrorType()) {
      _locator.addDiagnostic(cond, "java.do-while.condition-not-boolean");
    }

    // the statement after the do loop is reachable if the condition
    // is not constant true and the condition can be reached (by the
    // body or a continue), or if a break leaves the loop
    if (!isTrue(cond) && (si.isReachable() || scope.continueHit())
        || scope.breakHit()) {
      si.setReachable(true);
    } else {
      si.setReachable(false);
    }

    // the outgoing DA is the false-condition state combined with the breaks
    si.setDefiniteAssignment(si.getDaFalse().and(davBreak));
    checkLoopAssumption(stmt, davBefore, davBefore.copy().andun(
                si.getDaTrue()), si);
  }
}
