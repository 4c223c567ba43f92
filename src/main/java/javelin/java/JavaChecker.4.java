package javelin.java;
import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IJavaAstNode;
import com.bea.languages.java.ast.IType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javelin.CPL;
import javelin.java.ast.AssertStatement;
import javelin.java.ast.BreakStatement;
import javelin.java.ast.Catch;
import javelin.java.ast.ContinueStatement;
import javelin.java.ast.EnhancedForStatement;
import javelin.java.ast.Expression;
import javelin.java.ast.Finally;
import javelin.java.ast.ForStatement;
import javelin.java.ast.LabeledStatement;
import javelin.java.ast.LocalVariableDeclaration;
import javelin.java.ast.ReturnStatement;
import javelin.java.ast.Statement;
import javelin.java.ast.SynchronizedStatement;
import javelin.java.ast.ThrowStatement;
import javelin.java.ast.TryStatement;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

public class JavaChecker
{
	private JavaLocator _locator;
	private CPL _cpl;

	private JavaScope _scope;
	private final Set _markers;

	private void checkForStatement(ForStatement stmt, String label, StatementInfo si)
	{
		// Variables declared in the init statements or the body lie above this size and are
		// dropped by shrink when the loop ends.
		int oldDavSize = si.getSize();

		// This outer scope holds the init variables. The body gets its own nested scope, which is
		// popped first, and this one is popped at the end.
		_scope = new JavaScope.BlockScope(_scope, stmt);
		if (_markers.contains(stmt))
			_locator.setScope(_scope);

		// Initial statement. Create a sub scope so we can declare variables.
		List initStmts = stmt.getInitStatements();
		for (int i = 0; i < initStmts.size(); i++)
			checkStatement((Statement)initStmts.get(i), si, true);

		// si now has after-initialization state
		StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();

		// Test expression.
		Expression e = stmt.getTestExpression();
		if (e != null)
		{
			checkExpression(e, si);

			ITypeInfo ti = (ITypeInfo)_locator.getDeclaredEntity(e);
			if (!TypeUtils.isBooleanType(ti) && !ti.isErrorType()) {
				_locator.addDiagnostic(e, "java.for.condition-not-boolean");
			}
		}

		if (stmt.getBody() != null) {
			// let the test condition reach the body only when it is not value "false"
			si.setReachable(si.isReachable() && (e == null || !isFalse(e)));
		}

		// si now has true/false states
		// separate true/false states, In the body use true state
		// after the loop use false state
		StatementInfo.DefAssign afterEFalse = (e != null) ? si.getDaFalse() : si.getDefiniteAssignment().copy().fill(true);
		StatementInfo.DefAssign afterETrue = (e != null) ? si.getDaTrue() :   davBefore.copy();

		si.setDefiniteAssignment(afterETrue);

		// data flow assumption for "infinite loop" for, fill all "unassigned"
		StatementInfo.DefAssign davInit = davBefore.copy().fill(true);

		// Body.
		JavaScope.BlockScope scope = new JavaScope.BlockScope(_scope, stmt, label, afterEFalse, davBefore.copy());
		_scope = scope;
		if (_markers.contains(stmt))
			_locator.setScope(_scope);
		scope.setDavInit(davInit);
		checkStatement(stmt.getBody(), si, true);
		_scope = _scope._outer;
		si.getDefiniteAssignment().and(davInit); // data flow is the least of the false and the "infinite loop assumptions"
		// The update statements are always checked as reachable, whatever the body ended with.
		si.setReachable(true);

		// update statements
		List update = stmt.getUpdateStatements();
		for (int i = 0; i < update.size(); i++)
			checkStatement((Statement)update.get(i), si, true);

		// Only true loops that didn't use break actually terminate
		if (scope.breakHit() || e != null && !isTrue(e)) {
			si.setReachable(true);
		}
		else {
			si.setReachable(false);
		}

		// Merge AND beforeCondition, afterBreak, with updates, and loop back
		// to condition for check again. If difference detected for final variable, 
		// loop is considered a real loop. 
		scope.getDavContinue().andun(si.getDefiniteAssignment());
		checkLoopAssumption(stmt, davBefore, scope.getDavContinue(), si);

		// After: AND falseBranch, afterBreak
		afterEFalse.and(scope.getDavBreak());
		si.setDefiniteAssignment(afterEFalse);
		_scope = _scope._outer;

		si.shrink(oldDavSize);
	}

	private void checkEnhancedForStatement(EnhancedForStatement stmt, String label, StatementInfo si)
	{
		boolean error = false;

		// Check the iterable expression.
		Expression e = stmt.getExpression();
		IClass eType = IClass.Types.ERROR;
		if (e != null) {
			checkExpression(e, si);
			// The type is resolved to phase 5 before the Iterable supertype lookup at the
			// element-type check, and stored back on the expression.
			eType = resolveToPhase((ITypeInfo)_locator.getDeclaredEntity(e), 5);
			_locator.setDeclaredEntity(e, eType);
			if (eType.isErrorType()) {
				error = true;
			} 
			else if (!(eType.isArray() || eType.isImplementorOf(Name.ITERABLE))) {
				_locator.addDiagnostic(e, "java.enhanced-for.condition-type");
				error = true;
			}
		}
		else {
			error = true;
		}

		// Create the scope for the body.
		int oldDavSize = si.getSize();
		StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();
		// The body may run zero times, so the state after the loop starts as the state before it
		// and is then ANDed with every break.
		StatementInfo.DefAssign davBreak = davBefore.copy();
		StatementInfo.DefAssign davContinue = davBefore.copy();
		_scope = new JavaScope.BlockScope(_scope, stmt, label, davBreak, davContinue);
		if (_markers.contains(stmt))
			_locator.setScope(_scope);

		boolean isReachable = si.isReachable();

		// Resolve the variable type
		LocalVariableDeclaration lvd = stmt.getLocalVariableDeclaration();
		IClass vType = resolveSuperTypes(_scope.resolveType(lvd.getVarType(), getStaticness()));
		_locator.setDeclaredEntity(lvd.getVarType(), vType);

		// Declare the loop variable and mark it assigned
		if (lvd.getName() != null) {
			declareVariable(lvd, true, lvd.getNameNode(), si, vType);
			// The loop variable is assigned on every iteration before the body runs.
			si.assign(lvd);
		}

		if (!error) {
			// Check that the expression element type is assignment convertable to the
			// loop variable type.
			IClass et;
			if (eType.isArray())
				et = resolveSuperTypes(eType.getElementType());
			else {
				IClass iterable = TypeUtils.getSuperTypeByName(eType, Name.ITERABLE);
				assert iterable != null && iterable.isParameterizedClass();
				// The first type argument of the Iterable supertype is the element type.
				ITypeInfo arg = (ITypeInfo)((IParamType)iterable).getTypeArguments().get(0);
				et = resolveSuperTypes(arg);
			}
			if (!ConversionUtils.isAssignmentConvertible(et, vType, null, _cpl).isOk())
				_locator.addDiagnostic(e, "java.foreach.not-convertable");
		}

		// Body.
		checkStatement(stmt.getBody(), si, true);
		_scope = _scope._outer;
		// Because the body may run zero times, the statement is reachable afterwards exactly when
		// it was reachable before.
		si.setReachable(isReachable);

		// Merge AND beforeCondition, afterBreak, with updates, and loop back
		// to condition for check again. If difference detected for final variable, 
		// loop is considered a real loop. 
		davContinue.andun(si.getDefiniteAssignment());
		checkLoopAssumption(stmt, davBefore, davContinue, si);

	    // Shrink runs before davBreak is installed. davBreak was copied before the loop variable
	    // was declared, so its size matches oldDavSize.
	    si.shrink(oldDavSize);
		si.setDefiniteAssignment(davBreak);
	}

	private void checkLoopAssumption(IJavaAstNode stmt, StatementInfo.DefAssign davBefore, StatementInfo.DefAssign davAfter, StatementInfo si) {
		int size = davBefore.getSize();
		// Only indices below davBefore's size are compared, so variables declared inside the loop
		// are never checked. One diagnostic is added per differing final variable, all on the
		// loop's first token.
		for (int i = 0; i < size; i++) {
			IAstNode n = si.getVariable(i);
			if (ConstantUtils.isFinal(n)
				&& (davBefore.isAssigned(i) != davAfter.isAssigned(i) || davBefore.isUnassigned(i) != davAfter.isUnassigned(i))) {
				_locator.addDiagnostic(stmt.getFirstToken(), "java.loop.final-assignment");
			}
		}
	}

	private void checkBreakStatement(BreakStatement stmt, StatementInfo si)
	{
		StatementInfo.DefAssign dav = si.getDefiniteAssignment(); 
		JavaScope.BlockScope b = findBreakTarget(stmt, dav);
		// An unreachable break does not count as a way out of the loop, so it does not make the
		// loop complete normally.
		if (b != null && si.isReachable()) {
			b.setBreakHit(true);
		}
		si.setReachable(false);
		// After a jump the state becomes everything-assigned. Code after it reports no unassigned
		// use, and later ANDs treat this state as neutral.
		si.getDefiniteAssignment().fill(true);
	}

	private void checkContinueStatement(ContinueStatement stmt, StatementInfo si)
	{
		JavaScope.BlockScope bs = findContinueTarget(stmt, si);
		IAstNode target = (bs == null)? null: bs._definingNode;

		if (target != null) {
			// labeled statement
			if (target.getNodeType() == 24) {
				LabeledStatement stm = (LabeledStatement)target;
		
				// only loop statements may be continued
				switch (stm.getStatement().getNodeType()) {
					case 30:
					case 31:
					case 32:
					case 108:
						break;
					default:
						_locator.addDiagnostic(stmt, "java.continue.illegal-statement");
						break;
				}
			}
			if (si.isReachable()) {
				bs.setContinueHit(true);
			}
		}
		si.setReachable(false);
		si.getDefiniteAssignment().fill(true);
	}

	private JavaScope.BlockScope findBreakTarget(BreakStatement stmt, StatementInfo.DefAssign dav) {
		JavaScope.BlockScope b = findLabelTarget(stmt.getLabel(), false);
		if (b == null) {
			if (stmt.getLabel() == null) {
				_locator.addDiagnostic(stmt, "java.break.illegal-context");
			} else {
				_locator.addDiagnostic(stmt, "java.label.not-found");
			}
			return null;
		}
		StatementInfo.DefAssign copy = b.getDavBreak(); 
		copy.and(dav);
		andBranches(b, dav);
		return b;
	}

	private boolean isLabelInUse(String label) {
		return findLabelTarget(label, false) != null;
	}

	private JavaScope.BlockScope findLabelTarget(String label, boolean forContinue) {
		// The walk stops at the first scope whose type is not 0, so no jump target is found beyond
		// it.
		for (JavaScope scope = _scope; scope.getScopeType() == 0; scope = scope._outer) {
			JavaScope.BlockScope b = (JavaScope.BlockScope)scope;
			if (b.isBreakable()) {
				if (label != null) {
					if (label.equals(b.getLabel()))
						return b;
				}
				else {
					// continue need go up until target is loop
					if (forContinue || b._definingNode.getNodeType() == 24)
						if (!b.isContinuable()) continue;
					return b;
				}				
			}
		}
		return null;
	}

	private JavaScope.BlockScope findContinueTarget(ContinueStatement stmt, StatementInfo si) {
		JavaScope.BlockScope b = findLabelTarget(stmt.getLabel(), true);

		if (b == null) {
			if (stmt.getLabel() == null) {
				_locator.addDiagnostic(stmt, "java.continue.illegal-context");
			} else {
				_locator.addDiagnostic(stmt, "java.label.not-found");
			}
			return null;
		}

		StatementInfo.DefAssign copy = b.getDavContinue();

		IAstNode target = b._definingNode;
		switch (target.getNodeType()) {
			case 32:
				copy.andun(si.getDefiniteAssignment());
				// For this node type the continue state also narrows the scope's davInit.
				b.getDavInit().and(si.getDefiniteAssignment());
				break;
			case 30:
				copy.andun(si.getDefiniteAssignment());
				break;
			case 31:
				copy.and(si.getDefiniteAssignment());
				break;
			case 108:
				copy.andun(si.getDefiniteAssignment());  
				break;
			default:
				_locator.addDiagnostic(stmt, "java.continue.illegal-statement"); 
				return null;
		}
		andBranches(b, si.getDefiniteAssignment());
		return b;
	}

	private void andBranches(JavaScope bottomMost, StatementInfo.DefAssign dav) {
		JavaScope scope = _scope;
		while (scope != bottomMost) {
			IAstNode node = scope._definingNode;
			
			// try and catch scopes collect the definite assignment of every jump out of them
			if (node != null && (node.getNodeType() == 39 || node.getNodeType() == 40)) {
				JavaScope.BlockScope b = (JavaScope.BlockScope)scope;
				b.getDavCatch().andun(dav);
			}
			
			scope = scope._outer;
		}
	}

	private IClass getAllowableReturnType()
	{
		JavaScope scope = _scope;
		while (scope.getScopeType() != 1)
		{
			IAstNode n = scope._definingNode;
			if (n.getNodeType() == 14)
				return IClass.Types.VOID;

			if (n.getNodeType() == 11)
			{
				IMethod m = (IMethod)_locator.getDeclaredEntity(n);
				return JavaScope.resolveToPhase(m.getReturnType(), 2);
			}

			scope = scope._outer;
		}

		return null;
	}

	private void checkReturnStatement(ReturnStatement stmt, StatementInfo si)
	{
		IClass methodReturnType = getAllowableReturnType();
		// A null return type means no enclosing scope accepts a return here.
		if (methodReturnType == null)
		{
			_locator.addDiagnostic(stmt, "java.return.unexpected");
		}
		else if (stmt.getExpression() != null)
		{
			// Void and error return types give no assignment context, so the expression is typed
			// without a target.
			IClass assignmentContext = (!methodReturnType.isVoidType() && !methodReturnType.isErrorType()) ? methodReturnType : null;
			checkExpression(stmt.getExpression(), 1, si, assignmentContext);
			IConstant constValue  = _locator.getConstant(stmt.getExpression());

			IClass expressionType = (IClass)_locator.getDeclaredEntity(stmt.getExpression());

			if (methodReturnType.equals(IClass.Types.VOID))
			{
				_locator.addDiagnostic(stmt, "java.return.argument.unexpected");
			}
			else
			{
				expressionType = JavaScope.resolveToPhase(expressionType, 2);

				// Check assignment conversion.
				ConversionUtils.ConversionResult result = ConversionUtils.isAssignmentConvertible(expressionType, methodReturnType, constValue, _cpl);
				if (result == ConversionUtils.ConversionResult.NO)
				{
					_locator.addDiagnostic(stmt, "java.return.argument.not-convertable");
				} else if (result == ConversionUtils.ConversionResult.UNCHECKED)
				{
					_locator.addDiagnostic(stmt.getExpression(), "java.warn.unchecked-conversion", Diagnostic.Severity.WARNING, new Object[0]);
				}
			}
		}
		else if (!methodReturnType.equals(IClass.Types.VOID) && !methodReturnType.isErrorType())
		{
			_locator.addDiagnostic(stmt, "java.return.argument.missing");
		}
		// A return leaves every enclosing scope, so its state is recorded in every try and catch
		// scope up to the outermost.
		andBranches(null, si.getDefiniteAssignment());
		si.setReachable(false);
		si.getDefiniteAssignment().fill(true);
	}

	private void checkThrowStatement(ThrowStatement stmt, StatementInfo si)
	{
		checkExpression(stmt.getExpression(), si);
		ITypeInfo exprType = (ITypeInfo)_locator.getDeclaredEntity(stmt.getExpression());
		if (exprType == null)
			exprType = IClass.Types.ERROR;

		// An error type was already reported, and throwing the null type is accepted here.
		if (exprType.isErrorType() || exprType.isNullType())
		{
			// Don't display an error.
		}
		else if (!exprType.isReferenceType())
		{
			_locator.addDiagnostic(stmt, "java.throw.not-reference-type");
		}
		else
		{
			IClass tmp = (IClass)exprType;
			IClass exceptionType = resolveToPhase(tmp, 2);
			if (!exceptionType.isSubclassOf(Name.THROWABLE))
				_locator.addDiagnostic(stmt.getExpression(), "java.throw.not-throwable");
			else
				handleException(stmt.getExpression(), exceptionType);
		}
		andBranches(null, si.getDefiniteAssignment());

		si.setReachable(false);
		si.getDefiniteAssignment().fill(true);
	}

	private void handleException(IAstNode node, IClass exceptionType)
	{
		// Unchecked exceptions and those handled by an enclosing scope need no report.
		if (!exceptionType.isSubclassOf(Name.RUNTIME_EXCEPTION) && !exceptionType.isSubclassOf(Name.ERROR) && !_scope.processThrownException(exceptionType))
		{
			_locator.addDiagnostic(node, "java.throw.not-handled", exceptionType.getDisplayName());
		}
	}

	private void checkSynchronizedStatement(SynchronizedStatement stmt, StatementInfo si, boolean createdScope)
	{
		// Check the expression type.
		Expression e = stmt.getExpression();
		checkExpression(e, si);
		IClass eType = (IClass)_locator.getDeclaredEntity(e);
		if (eType == null)
			eType = IClass.Types.ERROR;

		if (eType.isErrorType())
		{
			// Do not display an error.
		}
		else if (!eType.isReferenceType() || eType.isNullType())
		{
			_locator.addDiagnostic(e, "java.synchronized.not-reference-type");
		}

		// Check the body.
		checkBlock(stmt.getBody(), si, createdScope);
	}

	private void checkTryStatement(TryStatement stmt, StatementInfo si)
	{
		// Do some initial checking of the catch clauses.
		List acceptedExceptions = new ArrayList();
		List catchers = stmt.getCatchClause();
		int len = catchers.size();
		for (int i = 0; i < len; i++)
		{
			Catch c =(Catch)catchers.get(i);

			// Resolve the top class/type of the parameter. The type may be missing
			// for argument-less catches left by lexer/parser recovery.
			IType astType = c.getParameter().getParamType();
			ITypeInfo ti = (astType == null) ? null : _scope.resolveType(astType, getStaticness());

			if (ti == null || ti.isErrorType())
			{
				// If it is an ERROR, don't display an error.
				_locator.setDeclaredEntity((IAstNode)astType, (ITypeInfo)IClass.Types.ERROR);
			}
			else if (!ti.isReferenceType())
			{
				_locator.addDiagnostic(astType, "java.catch.not-reference-type");
				_locator.setDeclaredEntity((IAstNode)astType, (ITypeInfo)IClass.Types.ERROR);
			}
			else
			{
				IClass ei = JavaScope.resolveToPhase(ti, 2);
				if (!ei.isSubclassOf(Name.THROWABLE))
				{
					_locator.addDiagnostic(astType, "java.catch.not-throwable");
					_locator.setDeclaredEntity((IAstNode)astType, (ITypeInfo)IClass.Types.ERROR);
				}
				else
				{
					_locator.setDeclaredEntity((IAstNode)astType, (ITypeInfo)ei);

					// Ensure this is not a duplicate catch
					boolean dupe = false;
					int len2 = acceptedExceptions.size();
					for (int j = 0; j < len2; j++) {
						// A catch whose type is a subclass of an earlier accepted type can never
						// run. It is not added, so later clauses are compared only with accepted
						// types.
						if (ei.isSubclassOf(((IClass)acceptedExceptions.get(j)).getName())) {
							dupe = true;
							_locator.addDiagnostic(astType, "java.catch.not-reachable");
							break;
						}
					}
					
					if (!dupe) {
						acceptedExceptions.add(ei);
					}
				}
			}
		}

		// Check the try body.
		StatementInfo.DefAssign davCatch = si.getDefiniteAssignment().copy();
		JavaScope.BlockScope tryBody = new JavaScope.BlockScope(_scope, (IAstNode)stmt, acceptedExceptions);
		tryBody.setDavCatch(davCatch); 

		_scope = tryBody;
		if (_markers.contains(stmt))
			_locator.setScope(_scope);
		checkBlock(stmt.getBody(), si, true);
		_scope = _scope._outer;

		// Check each catch.
		boolean isReachable = si.isReachable(); 
		davCatch.andun(si.getDefiniteAssignment());  
		StatementInfo.DefAssign afterTry = si.getDefiniteAssignment().copy();
		StatementInfo.DefAssign davFinally = davCatch.copy();
		for (int i = 0; i < len; i++)
		{
			Catch c =(Catch)catchers.get(i);
			ITypeInfo ti = (ITypeInfo)_locator.getDeclaredEntity(c.getParameter().getParamType());

			if (ti != null)
			{
				if (!tryBody.catchUsed(ti))
					_locator.addDiagnostic(c.getBody().getFirstToken(), "java.catch.not-reachable");

				JavaScope.BlockScope catchBody = new JavaScope.BlockScope(_scope, c.getBody());
				catchBody.setDavFinally(davFinally);
				_scope = catchBody;
				if (_markers.contains(c.getBody()))
					_locator.setScope(_scope);

				declareVariable(c.getParameter(), true, c.getParameter().getNameNode(), si, ti);

				// Each catch starts from the merged try-body state and is assumed reachable.
				si.setDefiniteAssignment(davCatch.copy());
				si.setReachable(true);
				checkBlock(c.getBody(), si, true);
				afterTry.and(si.getDefiniteAssignment());
				davFinally.andun(si.getDefiniteAssignment());
				// The statement completes normally if the try body or any catch does.
				isReachable = isReachable || si.isReachable();

				_scope = _scope._outer;
			}
		}

		// Check the finally block.
		Finally f = (Finally)stmt.getFinallyClause();
		if (f != null)
		{
			// The finally block starts from the merge of the try body and every catch, and is
			// reachable on any path.
			si.setDefiniteAssignment(davFinally);
			si.setReachable(true);
			checkBlock(f.getBody(), si, false);

			// Variables the finally block assigns must count as assigned after the whole
			// statement, whichever path reached it.
			afterTry.oras(si.getDefiniteAssignment());
			afterTry.andun(si.getDefiniteAssignment());
			// The try statement completes normally only if the finally block does.
			isReachable = isReachable && si.isReachable();
		}

		si.setDefiniteAssignment(afterTry);
		si.setReachable(isReachable);
	}

	private void checkAssertStatement(AssertStatement stmt, StatementInfo si)
	{
		// Compute normal paths and start condition DA.
		StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();

		// Test expression.
		Expression cond = stmt.getCondition();
		checkExpression(cond, si);
		ITypeInfo condType = (ITypeInfo)_locator.getDeclaredEntity(cond);
		if (condType != null && !TypeUtils.isBooleanType(condType) && !condType.isErrorType())
			_locator.addDiagnostic(cond, "java.assert.condition-not-boolean");

		// Detail.
		StatementInfo.DefAssign davFailure = si.getDaFalse();
		StatementInfo.DefAssign afterETrue = si.getDefiniteAssignment().copy();

		Expression detail = stmt.getDetail();
		if (detail != null)
		{
			// The detail is evaluated only when the condition is false, so it starts from the
			// false state.
			si.setDefiniteAssignment(davFailure);
			checkExpression(detail, si);
			ITypeInfo detailType = (ITypeInfo)_locator.getDeclaredEntity(detail);
			davFailure = si.getDefiniteAssignment().copy();

			if (detailType.isVoidType())
				_locator.addDiagnostic(detail, "java.assert.detail-void");
		}

		// All failure paths end.
		if (!isTrue(cond)) {
			andBranches(null, davFailure);
		}
		
		// Normal path continues.
		si.setDefiniteAssignment(davBefore);
		si.getDefiniteAssignment().andun(afterETrue);
	}

	private void checkExpression(IExpression expression, StatementInfo statementInfo) {
		checkExpression(expression, 1, statementInfo, null);
	}

	private void checkExpression(IExpression expression, int usage, StatementInfo statementInfo) {
		checkExpression(expression, usage, statementInfo, null);
	}

}
