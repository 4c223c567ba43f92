package javelin.java.codegen;
import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IAssertStatement;
import com.bea.languages.java.ast.IBreakStatement;
import com.bea.languages.java.ast.ICatch;
import com.bea.languages.java.ast.IContinueStatement;
import com.bea.languages.java.ast.IEnhancedForStatement;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IForStatement;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.ILocalVariableDeclaration;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.IReturnStatement;
import com.bea.languages.java.ast.IStatement;
import com.bea.languages.java.ast.ISwitchBlockStatementGroup;
import com.bea.languages.java.ast.ISwitchLabel;
import com.bea.languages.java.ast.ISwitchStatement;
import com.bea.languages.java.ast.ISynchronizedStatement;
import com.bea.languages.java.ast.IThrowStatement;
import com.bea.languages.java.ast.ITryStatement;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import javelin.java.ConversionUtils;
import javelin.java.JavaScope;
import javelin.java.Utils;
import javelin.java.ast.NameExpression;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;

public class IRTranslator
{
    private IClass theClassType;
    private IMethodDeclaration theMethodDecl;
    private BeAst.Class theClass;
    private boolean hasAssertions;

    /**
     * Raised for source the translator cannot turn into code, such as an enum case constant of
     * error type.
     */
    public static class CodeGenerationException extends Exception
    {
        public CodeGenerationException(String msg)
        {
            super(msg);
        }
    }

    private BeAst.Stmt translateSwitchStatement(ISwitchStatement stmt) throws CodeGenerationException
    {
        // Boxed switch types are unboxed below, so non-enum switches work on the primitive value.
        IClass switchType = (IClass) getType(stmt.getSwitchExpression());
        boolean isEnum = switchType.isEnum();

        BeAst.Expr switchExpr = translateExpression(stmt.getSwitchExpression());

        if (!isEnum) {
            if (switchType.isReferenceType()) {
                ITypeInfo unboxedType = ConversionUtils.getUnboxedType(switchType);
                switchExpr = typeConvert(switchExpr, switchType, unboxedType);
            }
        }

        // Only the enum branch uses these; they stay null for other switches.
        String className = isEnum ? Utils.getName(switchType) : null;
        String classSig = isEnum ? Utils.makeSignature(switchType) : null;

        BeAst.SwitchStmt switchStmt = new BeAst.SwitchStmt(switchExpr, isEnum);

        // Translate switch blocks.
        List blocks = stmt.getSwitchBlocks();
        int size = blocks.size();

        // Labels and statements of every group go into one flat list in source order, so
        // fall-through between groups follows that order.
        for (int i = 0; i < size; i++) {
            ISwitchBlockStatementGroup g = (ISwitchBlockStatementGroup) blocks.get(i);

            // Translate labels.
            List labels = g.getLabels();
            int lsize = labels.size();

            for (int j = 0; j < lsize; j++) {
                ISwitchLabel l = (ISwitchLabel) labels.get(j);

                // A label with no case expression is the default label.
                if (l.getCaseExpression() == null) {
                    // Default label.
                    switchStmt.addStmt(new BeAst.CaseStmt());
                } else if (isEnum) {
                    // Translate case label as enum.
                    IName name = ((NameExpression) l.getCaseExpression()).getName();
                    IField f = getFieldFromName(name);

                    // A constant whose type could not be resolved aborts translation instead of
                    // emitting a field reference with a bad descriptor.
                    if (f.getType() == IClass.Types.ERROR) {
                        throw new CodeGenerationException("field " + f.getID() + " has <error> type.");
                    }

                    // The constant is referenced as a field of the switch type, with that same
                    // type as its descriptor.
                    BeAst.Expr caseExpr = new BeAst.FieldRefExpr(
                                              2,
                                              theClass.constantPool.addFieldRef(
                                                  className, f.getID(), classSig));

                    switchStmt.addStmt(new BeAst.CaseStmt(caseExpr));
                } else {
                    // Translate case label as integer constant.
                    BeAst.Expr caseExpr = translateExpression(l.getCaseExpression());

                    // Checked only when the JVM runs with assertions enabled; otherwise valueAsInt
                    // is called on whatever was produced.
                    assert caseExpr.kind == 87 : "case expression must be integer constant";

                    switchStmt.addStmt(new BeAst.CaseStmt(caseExpr.valueAsInt()));
                }
            }

            // Translate block statements.
            List stmts = g.getStatements();
            int ksize = stmts.size();

            for (int k = 0; k < ksize; k++) {
                IStatement s = (IStatement) stmts.get(k);
                switchStmt.addStmt(translateStatement(s));
            }
        }

        switchStmt.setLineNumber(computeLine(stmt));
        return switchStmt;
    }

    private BeAst.Stmt translateForStatement(IForStatement stmt) throws CodeGenerationException
    {
        IExpression test = stmt.getTestExpression();
        // getType runs even when the loop has no test; its result is used only when test is
        // non-null.
        ITypeInfo exprType = getType(test);

        // Empty init or update lists become an EmptyStmt.
        BeAst.Stmt initStmt = translateStatementList(stmt.getInitStatements());
        BeAst.Expr testExpr = (test != null)
                              ? typeConvert(translateExpression(test), exprType, IClass.Types.BOOLEAN)
                              : null;
        BeAst.Stmt updateStmt = translateStatementList(stmt.getUpdateStatements());
        BeAst.Stmt loopBody = translateStatement(stmt.getBody());

        BeAst.ForStmt forStmt = new BeAst.ForStmt(initStmt, testExpr, updateStmt, loopBody);

        forStmt.setLineNumber(computeLine(stmt));
        return forStmt;
    }

    /**
     * Lowers an enhanced for into a ForStmt: arrays go through arr$, len$ and i$ locals, other
     * types through an iterator held in i$.
     */
    private BeAst.Stmt translateEnhancedForStatement(IEnhancedForStatement stmt) throws CodeGenerationException
    {
        IClass exprType = (IClass) getType(stmt.getExpression());
        BeAst.Expr expr = translateExpression(stmt.getExpression());

        ILocalVariableDeclaration v = stmt.getLocalVariableDeclaration();
        ITypeInfo varType = getType(v.getVarType());
        int varKind = classifyType(varType);

        BeAst.LocalVariable localVar = new BeAst.LocalVariable(
            v.getName(), Utils.makeSignature(varType), getLocalVariableSize(varType));

        BeAst.LocalRefExpr localVarRef = new BeAst.LocalRefExpr(varKind, localVar);

        // Registered before the body is translated below, so names in the body resolve to this
        // local.
        addLocalVariable(v, localVar);

        BeAst.Block blockStmt = new BeAst.Block();
        blockStmt.setLineNumber(computeLine(stmt));

        BeAst.Stmt initStmt;
        BeAst.Expr testExpr;
        BeAst.Stmt updateStmt;

        BeAst.Expr assignExpr;

        if (exprType.isArray()) {
            // Filled by createArrayForEachInitializer: 0 holds the array, 1 its length, 2 the
            // index. The test and update below read slots 2 and 1, so they must be built after
            // that call.
            BeAst.LocalRefExpr[] locals = new BeAst.LocalRefExpr[3];  // arr$, len$, i$

            initStmt = createArrayForEachInitializer(stmt, exprType, expr, locals);
            // The index i$ is compared against len$ and stepped by the update. The array
            // expression is evaluated once into arr$, not on every pass.
            testExpr = new BeAst.BinaryExpr(42, 10, locals[2], locals[1]);
            updateStmt = new BeAst.ExprStmt(
                new BeAst.UnaryExpr(78, 10, locals[2]));

            ITypeInfo rhsType = exprType.getElementType();
            int rhsKind = classifyType(rhsType);
            
            BeAst.Expr rhsExpr = new BeAst.ArrayRefExpr(rhsKind, locals[0], locals[2]);

            // The element is converted from the array's element type to the declared variable type
            // before assignment.
            rhsExpr = typeConvert(rhsExpr, rhsType, varType);

            assignExpr = new BeAst.BinaryExpr(
                39, varKind, localVarRef, rhsExpr);
        } else {
            BeAst.LocalRefExpr iteratorRef = new BeAst.LocalRefExpr();
            // One-element out parameter filled by createIteratorForEachInitializer, which must run
            // before hasNext and next are looked up.
            IClass[] iteratorType = new IClass[1];

            initStmt = createIteratorForEachInitializer(
                stmt, exprType, expr, iteratorRef, iteratorType);

            IMethod hasNext = iteratorType[0].getMethod("hasNext", Collections.emptyList());
            testExpr = invokeExpr(
                iteratorType[0], hasNext, iteratorRef, new LinkedList());

            // No update step: the next() call at the head of each iteration advances the iterator.
            updateStmt = new BeAst.EmptyStmt();

            IMethod next = iteratorType[0].getMethod("next", Collections.emptyList());
            BeAst.Expr rhsExpr = invokeExpr(
                iteratorType[0], next, iteratorRef, new LinkedList());

            assignExpr = new BeAst.BinaryExpr(
                39, varKind, localVarRef, rhsExpr);
        }
                            
        // Initialize local variable to next element.
        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(localVar, assignExpr));

        // Insert translated loop body statement.
        BeAst.Stmt body = translateStatement(stmt.getBody());

        // The body follows the element assignment in the same block, so the variable holds the
        // current element before any body statement runs.
        blockStmt.addStmt(body);

        BeAst.ForStmt foreach = new BeAst.ForStmt(initStmt, testExpr, updateStmt, blockStmt);

        foreach.setLineNumber(computeLine(stmt));
        return foreach;
    }

    /**
     * locals needs three slots; each entry is replaced with a new reference.
     */
    private BeAst.Stmt createArrayForEachInitializer(
        IEnhancedForStatement stmt,
        ITypeInfo exprType,
        BeAst.Expr expr,
        BeAst.LocalRefExpr[] locals)
    {
        // Initialize arr$, len$ and i$.
        BeAst.DeclBlock blockStmt = new BeAst.DeclBlock();
        blockStmt.setLineNumber(computeLine(stmt));

        locals[0] = new BeAst.LocalRefExpr();
        blockStmt.addStmt(createLocalVariable("arr$", exprType, expr, locals[0]));

        BeAst.Expr lenExpr = new BeAst.UnaryExpr(57, 10, locals[0]);
        locals[1] = new BeAst.LocalRefExpr();
        blockStmt.addStmt(createLocalVariable("len$", IClass.Types.INT, lenExpr, locals[1]));

        // Initialize i$ to zero.
        locals[2] = new BeAst.LocalRefExpr();
        blockStmt.addStmt(createLocalVariable("i$", IClass.Types.INT, new BeAst.IntLiteral(0), locals[2]));

        return blockStmt;
    }

    /**
     * Slot 0 of iteratorType receives the resolved iterator type.
     */
    private BeAst.Stmt createIteratorForEachInitializer(
        IEnhancedForStatement stmt,
        IClass exprType,
        BeAst.Expr expr,
        BeAst.LocalRefExpr local,
        IClass[] iteratorType)
    {
        // Initialize i$.
        BeAst.DeclBlock blockStmt = new BeAst.DeclBlock();
        blockStmt.setLineNumber(computeLine(stmt));

        IMethod m = exprType.getMethod("iterator", Collections.emptyList());
        BeAst.Expr rhs = invokeExpr(exprType, m, expr, new LinkedList());
        // The return type of iterator() is resolved so hasNext and next can be looked up on it
        // afterwards.
        iteratorType[0] = JavaScope.resolveToPhase(m.getReturnType(), 5);

        blockStmt.addStmt(
            createLocalVariable("i$", iteratorType[0], rhs, local));

        return blockStmt;
    }

    /**
     * Builds "name = rhs" as a declaration and fills the caller's expr in place with the new
     * variable and its kind, so an empty LocalRefExpr handed in becomes a usable reference to the
     * new local.
     */
    private BeAst.Stmt createLocalVariable(
        String name, ITypeInfo type, BeAst.Expr rhsExpr, BeAst.LocalRefExpr expr)
    {
        BeAst.LocalVariable localVar = new BeAst.LocalVariable(
            name, Utils.makeSignature(type), getLocalVariableSize(type));

        int leftKind = classifyType(type);
        expr.type = leftKind;
        expr.variable = localVar;

        // The assignment target is a separate LocalRefExpr, not expr, though both name the same
        // variable and kind.
        BeAst.Expr assignExpr = new BeAst.BinaryExpr(
            39, leftKind, new BeAst.LocalRefExpr(leftKind, localVar), rhsExpr);

        return new BeAst.LocalVarDeclStmt(localVar, assignExpr);
    }

    /**
     * Zero statements give an EmptyStmt, one is returned unwrapped, and two or more go into a
     * Block in source order.
     */
    private BeAst.Stmt translateStatementList(List stmts) throws CodeGenerationException
    {
        int numStmts = stmts.size();

        if (numStmts == 0) {
            return new BeAst.EmptyStmt();
        } else if (numStmts == 1) {
            return translateStatement((IStatement) stmts.get(0));
        } else {
            BeAst.Block blockStmt = new BeAst.Block();

            for (int i = 0; i < numStmts; i++) {
                IStatement s = (IStatement) stmts.get(i);
                BeAst.Stmt stmt = translateStatement(s);

                blockStmt.addStmt(stmt);
            }

            return blockStmt;
        }
    }

    private BeAst.Stmt translateBreakStatement(IBreakStatement stmt)
    {
        BeAst.BreakStmt breakStmt = new BeAst.BreakStmt(stmt.getLabel());

        breakStmt.setLineNumber(computeLine(stmt));
        return breakStmt;
    }

    private BeAst.Stmt translateContinueStatement(IContinueStatement stmt)
    {
        BeAst.ContinueStmt continueStmt = new BeAst.ContinueStmt(stmt.getLabel());

        continueStmt.setLineNumber(computeLine(stmt));
        return continueStmt;
    }

    private BeAst.Stmt translateReturnStatement(IReturnStatement stmt) throws CodeGenerationException
    {
        IExpression expr = stmt.getExpression();
        // The type is looked up before the null check but is used only on the branch with an
        // expression.
        ITypeInfo exprType = getType(expr);

        // A bare return carries no value and needs no conversion.
        if (expr == null) {
            BeAst.ReturnStmt returnStmt = new BeAst.ReturnStmt();
            returnStmt.setLineNumber(computeLine(stmt));
            return returnStmt;
        } else {
            // Compute method return type.
            ITypeInfo returnType = getType(theMethodDecl.getReturnType());

            // Convert expr type to return type.
            BeAst.Expr returnExpr = typeConvert(translateExpression(expr), exprType, returnType);

            // The return kind comes from the declared return type, not the expression's type,
            // matching the conversion above.
            BeAst.ReturnStmt returnStmt = new BeAst.ReturnStmt(classifyType(returnType), returnExpr);
            returnStmt.setLineNumber(computeLine(stmt));
            return returnStmt;
        }
    }

    private BeAst.Stmt translateThrowStatement(IThrowStatement stmt) throws CodeGenerationException
    {
        BeAst.Expr expr = translateExpression(stmt.getExpression());
        BeAst.ThrowStmt throwStmt = new BeAst.ThrowStmt(expr);

        throwStmt.setLineNumber(computeLine(stmt));
        return throwStmt;
    }

    private BeAst.Stmt translateSynchronizedStatement(ISynchronizedStatement stmt) throws CodeGenerationException
    {
        BeAst.Expr synchExpr = translateExpression(stmt.getExpression());
        BeAst.Stmt synchedStmt = translateStatement(stmt.getBody());
        BeAst.SynchStmt synchStmt = new BeAst.SynchStmt(synchExpr, synchedStmt);

        synchStmt.setLineNumber(computeLine(stmt));
        return synchStmt;
    }

    private BeAst.Stmt translateTryStatement(ITryStatement stmt) throws CodeGenerationException
    {
        BeAst.TryStmt tryStmt = new BeAst.TryStmt(translateStatement(stmt.getBody()));

        // Generate catch blocks.
        List catches = stmt.getCatchClause();
        int size = catches.size();

        // Catch blocks are added in source order.
        for (int i = 0; i < size; i++) {
            ICatch c = (ICatch) catches.get(i);
            tryStmt.addCatchBlock(translateCatchBlock(c));
        }

        // Generate finally block.
        if (stmt.getFinallyClause() != null) {
            BeAst.Stmt finallyBlock = translateStatement(stmt.getFinallyClause().getBody());
            tryStmt.setFinally(new BeAst.FinallyBlock(finallyBlock));

            // Estimate complexity of finally block.
            int complexity = estimateComplexity(stmt.getFinallyClause().getBody(), 50);
            tryStmt.setInline(complexity <= 50);
        }

        tryStmt.setLineNumber(computeLine(stmt));
        return tryStmt;
    }

    /**
     * Returns a rough cost of the subtree at node. Counting stops once the running total passes
     * limit, so a result above limit means only "too large", not an exact total.
     */
    private int estimateComplexity(IAstNode node, int limit)
    {
        int count = 0;

        // Node type 19 costs nothing and its children are never visited. Types 34, 35 and 37 cost
        // 1 flat, skip their children and skip the expression bonus below.
        switch (node.getNodeType()) {
        case 19:
            // No cost.
            return count;

        case 26:
        case 30:
        case 31:
        case 32:
        case 36:
        case 40:
        case 42:
            count++;
            break;

        case 27:
        case 41:
            count += 5;
            break;

        case 34:
        case 35:
        case 37:
            // Children are not counted.
            count++;
            return count;

        case 38:
            count += 2;
            break;

        default:
            break;
        }

        // The expression bonus adds to the type cost, so an expression node of type 27 or 41 costs
        // 6 before its children.
        if (node instanceof IExpression) {
            // Nodes that represent expressions have low cost.
            count++;
        }

        if (node.isLeaf()) {
            // Nodes that have no children have trivial cost.
            return count;
        }

        // Reached only when this node's own cost already tops the limit; at most 6 per node, so
        // with a limit of 50 this matters only for small limits.
        if (count > limit) {
            return count;
        }

        // Count complexity of all children.
        List kids = node.getChildren();
        int size = kids.size();

        for (int i = 0; i < size; i++) {
            IAstNode kid = (IAstNode) kids.get(i);
            count += estimateComplexity(kid, limit);

            // Checked after each child so a large finally body is abandoned early instead of
            // walked in full.
            if (count > limit) {
                return count;
            }
        }

        return count;
    }

    /**
     * Builds a block that declares the exception variable without an initializer and then holds
     * the catch body.
     */
    private BeAst.CatchBlock translateCatchBlock(ICatch c) throws CodeGenerationException
    {
        // Block holding the exception variable declaration followed by the body.
        BeAst.Block blockStmt = new BeAst.Block();
        blockStmt.setLineNumber(computeLine(c));

        // Add local variable representing exception.
        IFormalParameter param = c.getParameter();
        String name = param.getName();
        ITypeInfo type = getType(param.getParamType());

        BeAst.LocalVariable localVar = new BeAst.LocalVariable(
            name, Utils.makeSignature(type), getLocalVariableSize(type));

        // Associate formal parameter with local variable.
        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(localVar));
        // Registered before the body is translated, so references to the parameter inside the body
        // resolve to this local.
        addLocalVariable(param, localVar);

        // Add body statements to the block.
        translateBlock(blockStmt, c.getBody());

        // The catch type enters the constant pool under the class name of the declared parameter
        // type.
        return new BeAst.CatchBlock(
                   localVar,
                   theClass.constantPool.addClass(Utils.getName(type)),
                   blockStmt);
    }

    /**
     * Becomes a nested test: on the class's $assertionsDisabled field, then on the condition.
     */
    private BeAst.Stmt translateAssertStatement(IAssertStatement stmt) throws CodeGenerationException
    {
        ITypeInfo conditionType = getType(stmt.getCondition());

        BeAst.Expr condition = translateExpression(stmt.getCondition());
        // Condition converted to boolean before it is tested.
        condition = typeConvert(condition, conditionType, IClass.Types.BOOLEAN);

        // if ($assertionsDisabled == 0) {
        //   if (condition == 0) {
        //      throw new AssertionError(detail);
        //   }
        // }

        BeAst.Stmt assertStmt =
            new BeAst.IfThenStmt(
                new BeAst.UnaryExpr(
                    73,
                    4,
                    new BeAst.FieldRefExpr(
                        4,
                        theClass.constantPool.addFieldRef(Utils.getName(theClassType), "$assertionsDisabled", "Z"))),
                new BeAst.IfThenStmt(
                    new BeAst.UnaryExpr(
                        73,
                        4,
                        condition),
                    new BeAst.ThrowStmt(
                        translateAssertionError(stmt.getDetail()))));

        assertStmt.setLineNumber(computeLine(stmt));
        // Records that this class now refers to $assertionsDisabled.
        hasAssertions = true;
        return assertStmt;
    }

    /**
     * Each call adds the synthetic $assertionsDisabled field to theClass and returns its
     * initializer, which this method does not place anywhere.
     */
    private BeAst.Stmt initializeAssertionsDisabledField()
    {
        // Create $assertionsDisabled field.
        BeAst.Field theField = new BeAst.Field(theClass, "$assertionsDisabled", "Z");

        theField.setAccessFlags(26);
        theField.markSynthetic();
        theClass.addField(theField);

        // Generate static initializer for $assertionsDisabled.
        BeAst.Stmt initStmt =
            new BeAst.ExprStmt(
                new BeAst.BinaryExpr(
                    39,
                    4,
                    new BeAst.FieldRefExpr(
                        4,
                        theClass.constantPool.addFieldRef(Utils.getName(theClassType), "$assertionsDisabled", "Z")),
                    new BeAst.UnaryExpr(
                        73,
                        4,
                        new BeAst.InvokeExpr(
                            82,
                            4,
                            theClass.constantPool.addMethodRef("java/lang/Class", "desiredAssertionStatus", "()Z"),
                            translateReferenceTypeLiteral(theClassType),
                            new LinkedList()))));

        // Stores the negation of desiredAssertionStatus() on this class's literal, the same
        // negation the assert guard applies.
        return initStmt;
    }

    /**
     * Generates bytecode for the enum's static values() and valueOf(String) directly; both read
     * the $VALUES field of theClassType. Planet in the comments is an example enum.
     */
    private void generateEnumMethods()
    {
        String classSig = Utils.makeSignature(theClassType);
        String className = Utils.getName(theClassType);
        // For a descriptor "Lp/Planet;" this gives "[Lp/Planet;".
        String classArraySig = "[" + classSig;

        // static Planet[] values() {
        //     return (Planet[]) $VALUES.clone();
        // }
        BeAst.Method values = new BeAst.Method(theClass, "values", "()" + classArraySig);

        values.setAccessFlags(25);
        theClass.addMethod(values);

        BeAst.Block blockStmt = new BeAst.Block();

        BeAst.Constant valuesFieldConstant =
            theClass.constantPool.addFieldRef(className, "$VALUES", classArraySig);
        BeAst.Expr valuesRef = new BeAst.FieldRefExpr(2, valuesFieldConstant);

        // clone returns Object, hence the cast below. Returning a copy keeps callers from changing
        // $VALUES.
        BeAst.Expr invokeClone =
            new BeAst.InvokeExpr(
                82,
                2,
                theClass.constantPool.addMethodRef("java/lang/Object", "clone", "()Ljava/lang/Object;"),
                valuesRef,
                Collections.EMPTY_LIST);

        // Array classes are named by their descriptor in the constant pool, so the array signature
        // doubles as the class name for the cast.
        BeAst.Constant classRef = theClass.constantPool.addClass(classArraySig);
        BeAst.Expr castExpr = new BeAst.UnaryTypeExpr(
            95, classRef, invokeClone);

        BeAst.ReturnStmt returnStmt = new BeAst.ReturnStmt(2, castExpr);

        blockStmt.addStmt(returnStmt);
        values.setTree(blockStmt);
        // The tree is attached only while bytecode is generated, then dropped from the method.
        values.setCode(new BytecodeGenerator().generateBytecodesForMethod(values));
        values.setTree(null);
        
        // static Planet valueOf(String name) {
        //     Planet[] values = $VALUES;
        //     int length = values.length;
        //     for (int i = 0; i < length; i++) {
        //         if (values[i].name().equals(name)) {
        //             return values[i];
        //         }
        //     }
        //     throw new IllegalArgumentException(name);
        // }
        BeAst.Method valueOf = new BeAst.Method(theClass, "valueOf", "(Ljava/lang/String;)" + classSig);
        valueOf.setAccessFlags(25);
        theClass.addMethod(valueOf);
        blockStmt = new BeAst.Block();

        // Parameter
        int paramSlot = 0;
        BeAst.LocalVariable localVar = new BeAst.LocalVariable(
            "name", "Ljava/lang/String;", 1, paramSlot++);

        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(localVar));

        BeAst.Expr nameRef = new BeAst.LocalRefExpr(2, localVar);

        // Planet[] values = $VALUES;
        BeAst.LocalVariable valuesVar = new BeAst.LocalVariable(
            "values", classArraySig, 1, paramSlot++);
        BeAst.Expr valuesInit = new BeAst.FieldRefExpr(
            2, valuesFieldConstant);
        BeAst.LocalRefExpr valuesLocalRef = new BeAst.LocalRefExpr(2, valuesVar);
        BeAst.Expr valuesAssign = new BeAst.BinaryExpr(
            39, 2, valuesLocalRef, valuesInit);

        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(valuesVar, valuesAssign));

        // int length = values.length;
        BeAst.LocalVariable lengthVar = new BeAst.LocalVariable(
            "length", "I", 1, paramSlot++);
        BeAst.Expr lengthInit = new BeAst.UnaryExpr(
                57, 10, valuesLocalRef);
        BeAst.LocalRefExpr lengthRef = new BeAst.LocalRefExpr(10, lengthVar);
        BeAst.Expr lengthAssign = new BeAst.BinaryExpr(
            39, 10, lengthRef, lengthInit);

        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(lengthVar, lengthAssign));

        // for (int i = 0; i < length; i++) {
        //    if (values[i].name().equals(name))
        //        return values[i];
        // }
        BeAst.LocalVariable iVar = new BeAst.LocalVariable(
            "i", "I", 1, paramSlot++);
        BeAst.Expr initExpr = new BeAst.IntLiteral(0);
        BeAst.Expr iRef = new BeAst.LocalRefExpr(10, iVar);
        BeAst.Expr iAssign = new BeAst.BinaryExpr(
            39, 10, iRef, initExpr);

        BeAst.Stmt initStmt = new BeAst.LocalVarDeclStmt(iVar, iAssign);
        
        BeAst.Expr testExpr = new BeAst.BinaryExpr(
            42, 10, iRef, lengthRef);
        
        BeAst.Stmt updateStmt = new BeAst.ExprStmt(
            new BeAst.UnaryExpr(78, 10, iRef));
        
        // The same arrayRef node serves both the comparison and the return, so values[i] is loaded
        // again on a match.
        BeAst.Expr arrayRef = new BeAst.ArrayRefExpr(2, valuesLocalRef, iRef);
        BeAst.Constant nameMethod = theClass.constantPool.addMethodRef(className, "name", "()Ljava/lang/String;");
        BeAst.Expr nameInvoke = new BeAst.InvokeExpr(
            82, 2,
            nameMethod, arrayRef, Collections.EMPTY_LIST);

        BeAst.Constant equalsMethod = theClass.constantPool.addMethodRef(
            "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
        // A null argument never matches, so it reaches the throw with a null message.
        BeAst.Expr equalsInvoke = new BeAst.InvokeExpr(
            82, 4,
            equalsMethod, nameInvoke, Collections.singletonList(nameRef));

        BeAst.Stmt retStmt = new BeAst.ReturnStmt(2, arrayRef);
        BeAst.Stmt loopBody = new BeAst.IfThenStmt(equalsInvoke, retStmt);
        BeAst.ForStmt forStmt = new BeAst.ForStmt(initStmt, testExpr, updateStmt, loopBody);

        // An empty $VALUES skips the loop and goes straight to the throw.
        blockStmt.addStmt(forStmt);

        // throw new IllegalArgumentException(name);
        BeAst.Expr instance = new BeAst.NewExpr(
            theClass.constantPool.addClass("java/lang/IllegalArgumentException"));
        BeAst.Constant ctrConstant = theClass.constantPool.addMethodRef(
            "java/lang/IllegalArgumentException", "<init>", "(Ljava/lang/String;)V");
        // The constructor receives the same name argument as the comparison.
        BeAst.Expr ctr = new BeAst.InvokeExpr(
            100, 2,
            ctrConstant, instance, Collections.singletonList(nameRef));

        BeAst.Stmt throwStmt = new BeAst.ThrowStmt(ctr);
        blockStmt.addStmt(throwStmt);

        valueOf.setTree(blockStmt);
        valueOf.setCode(new BytecodeGenerator().generateBytecodesForMethod(valueOf));
        valueOf.setTree(null);
    }
}
